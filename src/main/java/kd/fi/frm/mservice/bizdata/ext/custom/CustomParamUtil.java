/*
 * Finds which period parameters a data rule's condition and amount texts mention, and builds the
 * service that replaces them with values for the model's period. setCustomParam or addCustomParam
 * must run first to fill the model's parameter set. paramConversion then reads that set, loads the
 * period from bd_period with one query, and returns an AbstractCustomParamService whose convert
 * rewrites expressions. When no parameter is used, or there is no period, it returns null, so
 * callers must handle null.
 */
package kd.fi.frm.mservice.bizdata.ext.custom;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.util.DateUtil;

/**
 * 取数规则的自定义参数：对账期间的参数（对账期间、开始日期、结束日期、会计年度、期间数、上一期间最后一天），
 * 规则的条件或金额公式用到哪些，取数时按对账期间换成值
 */
public class CustomParamUtil {
    /**
     * These are the names scanned for. paramConversion fills its values map under these same keys,
     * so a name added here also needs a matching put there.
     */
    private static final String[] PERIOD_PARAMS = {"con_period", "con_startdate", "con_enddata", "con_period_year",
        "con_period_number", "con_preperiod_enddate"};
    /**
     * These are the entry fields whose text may hold parameters: the two filter tags and the two
     * amount fields.
     */
    private static final String[] RULE_TEXTS = {"datafilter_tag", "entryfilter_tag", "amount_tag", "amount"};

    /** Keeps in the model the parameters that the conditions and formulas of the rule's entries use. */
    public static void setCustomParam(ReconciliationParamModel paramModel, DynamicObject dataRule) {
        // Insertion order is kept and duplicates are dropped, so a parameter used in several
        // entries or fields is kept once.
        Set<String> used = new LinkedHashSet<>();
        for (DynamicObject entry : dataRule.getDynamicObjectCollection("entryentity")) {
            for (String field : RULE_TEXTS) {
                addUsed(used, entry.getString(field));
            }
        }
        // This replaces the model's whole set, while addCustomParam merges into it.
        paramModel.setCustomParams(used);
    }

    /** Adds to the model's parameters those that the text uses, such as a condition run instead of the rule's. */
    public static void addCustomParam(ReconciliationParamModel paramModel, String text) {
        // The current set is copied so that new names are added after those already held.
        Set<String> used = new LinkedHashSet<>(paramModel.getCustomParams());
        addUsed(used, text);
        paramModel.setCustomParams(used);
    }

    private static void addUsed(Set<String> used, String text) {
        for (String param : PERIOD_PARAMS) {
            // The lookbehind rejects a word character or a dot before the name, and the lookahead
            // rejects a word character after it, which are the same bounds convert uses. So
            // con_period matches in "x = con_period", but not inside con_period_year or
            // t.con_period. (?s) lets the text span lines. A null text adds nothing.
            if (text != null && text.matches("(?s).*(?<![\\w.])" + param + "(?!\\w).*")) {
                used.add(param);
            }
        }
    }

    /** The values of the model's parameters for its period; null when the rule uses none. */
    public static AbstractCustomParamService paramConversion(ReconciliationParamModel paramModel, BizReconPlanDetailModel detail,
                                                             Long orgId) {
        // Returning null means the rule's expressions are not converted at all.
        if (paramModel.getCustomParams().isEmpty() || paramModel.getPeriodId() == null) {
            return null;
        }
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,periodyear,periodnumber,begindate,enddate",
                new QFilter("id", QCP.equals, paramModel.getPeriodId()).toArray());
        // A period id that bd_period does not hold also gives no service.
        if (period == null) {
            return null;
        }
        Map<String, String> all = new LinkedHashMap<>();
        // The period id is written as a bare number, and the other values are DATE('...') literals
        // or plain numbers.
        all.put("con_period", period.getString("id"));
        all.put("con_startdate", date(period.getDate("begindate")));
        all.put("con_enddata", date(period.getDate("enddate")));
        all.put("con_period_year", period.getString("periodyear"));
        all.put("con_period_number", period.getString("periodnumber"));
        // This is the begin date moved by -1 day through DateUtil.addDay, formatted like the other
        // dates.
        all.put("con_preperiod_enddate", date(DateUtil.addDay(period.getDate("begindate"), -1)));
        Map<String, String> values = new LinkedHashMap<>();
        // Only the used names are kept, in the model's order; convert orders them longer first on
        // its own.
        for (String param : paramModel.getCustomParams()) {
            values.put(param, all.get(param));
        }
        // The anonymous service closes over values, so each call to paramConversion gives a
        // service fixed to one period.
        return new AbstractCustomParamService() {
            @Override
            protected Map<String, String> getValues() {
                return values;
            }
        };
    }

    private static String date(Date date) {
        // The result is a literal of the form DATE('yyyy-MM-dd'), the form convert writes into
        // expressions.
        return "DATE('" + new SimpleDateFormat("yyyy-MM-dd").format(date) + "')";
    }
}
