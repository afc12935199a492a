package kd.fi.frm.formplugin.importhandler;

/**
 * 对账配置导入公共类
 */
public class ReconciliationPlanImportHandler {
}
