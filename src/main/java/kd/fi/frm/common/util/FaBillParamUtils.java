package kd.fi.frm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 对账参数（fa_billparam：org、paramkey、paramvalue），组织的参数优先，没有时取不分组织（org 为空）的参数
 */
public class FaBillParamUtils {
    private static final String PARAM = "fa_billparam";

    /** True when the parameter of the org is "true" or "1"; false when it is not set. */
    public static boolean getBooleanValue(Long orgId, String paramKey) {
        String value = getValue(orgId, paramKey);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /** The parameter of the org as a whole number, or the default when it is not set or not a number. */
    public static int getIntegerValue(Long orgId, String paramKey, int defaultValue) {
        String value = getValue(orgId, paramKey);
        try {
            return StringUtils.isEmpty(value) ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static String getValue(Long orgId, String paramKey) {
        DynamicObjectCollection rows = QueryServiceHelper.query(PARAM, "org,paramvalue",
                new QFilter("paramkey", QCP.equals, paramKey).toArray());
        String common = null;
        for (DynamicObject row : rows) {
            long org = row.get("org") == null ? 0L : row.getLong("org");
            if (orgId != null && org == orgId) {
                return row.getString("paramvalue");
            }
            if (org == 0L && common == null) {
                common = row.getString("paramvalue");
            }
        }
        return common;
    }
}
