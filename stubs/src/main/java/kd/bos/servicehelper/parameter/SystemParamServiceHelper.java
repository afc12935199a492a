// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {
    /** An app parameter of the org, from the stand-in's table bos_appparam; null when not set. */
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_appparam", "value", new QFilter[] {
            new QFilter("appid", "=", param.getAppId()), new QFilter("org", "=", param.getOrgId()), new QFilter("key", "=", key)});
        return row == null ? null : row.get("value");
    }
}
