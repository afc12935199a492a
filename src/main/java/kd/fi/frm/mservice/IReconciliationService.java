/*
 * Runs one reconciliation task through a single call that takes no arguments and returns nothing.
 */
package kd.fi.frm.mservice;

/**
 * 对账服务：执行一个对账任务
 */
public interface IReconciliationService {

    void execute();
}
