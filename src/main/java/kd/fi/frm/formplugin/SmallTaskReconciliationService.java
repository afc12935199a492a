package kd.fi.frm.formplugin;

/**
 * 小任务对账服务
 */
public class SmallTaskReconciliationService extends ReconciliationService {
}
