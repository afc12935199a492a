package kd.fi.frm.mservice.rpt;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 对账报告适配应用（frm_rpt_reconapp）的读取
 */
public class RptBizAppConfigServiceHelper {
    private static final String LOCAL_SYSTEM = "LOCAL";

    /**
     * The app's configuration that takes its ledger side from a general ledger of another system
     * (a row of the app whose source system is not this one), with id, bizapp, originsys, applytype
     * and vchidtype ("2": that ledger's voucher ids are texts); null when the app has none.
     */
    public static DynamicObject getBizAppRefGlConfig(String appId) {
        if (StringUtils.isEmpty(appId)) {
            return null;
        }
        QFilter filter = new QFilter("bizapp", QCP.equals, appId);
        for (DynamicObject config : QueryServiceHelper.query("frm_rpt_reconapp",
                "id,bizapp,originsys,originsys.number originsysnumber,applytype,vchidtype", filter.toArray(), "id")) {
            String system = config.getString("originsysnumber");
            if (StringUtils.isNotEmpty(system) && !LOCAL_SYSTEM.equalsIgnoreCase(system)) {
                return config;
            }
        }
        return null;
    }
}
