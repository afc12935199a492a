package kd.fi.frm.common.constant;

/**
 * 对账页面常量
 */
public interface ReconciliationFormConstant {
}
