package kd.fi.frm.mservice.bizdata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.model.bizdata.BizDataParam;

/**
 * 通用过滤条件中的对账函数：leafid、balanceperiod、getbasedataid、getassistantdataid、
 * getbasedataidbyassistant。条件里写作 ('leafid[参数,参数]') 或 balanceperiod(参数,参数)
 */
public class CommonFilterAnalyseUtil {

    /**
     * The product functions by name with their readable names; the longer names first, so that
     * one name is never taken for the start of another.
     */
    private static Map<String, String> functionDescs() {
        Map<String, String> descs = new LinkedHashMap<>(8);
        descs.put("getbasedataidbyassistant", ResManager.loadKDString("基础资料中的辅助资料取数",
                "CommonFilterAnalyseUtil_0", "fi-frm-mservice"));
        descs.put("getassistantdataid", ResManager.loadKDString("辅助资料取数", "CommonFilterAnalyseUtil_1",
                "fi-frm-mservice"));
        descs.put("getbasedataid", ResManager.loadKDString("基础资料取数", "CommonFilterAnalyseUtil_2",
                "fi-frm-mservice"));
        descs.put("balanceperiod", ResManager.loadKDString("存货期初余额分段取数", "CommonFilterAnalyseUtil_3",
                "fi-frm-mservice"));
        descs.put("leafid", ResManager.loadKDString("获取下级数据", "CommonFilterAnalyseUtil_4", "fi-frm-mservice"));
        return descs;
    }

    /**
     * Puts the readable name in place of each product function name that is called, with "[" or
     * "(" after it: "account in ('leafid[bd_accountview,1001]')" gives
     * "account in ('获取下级数据[bd_accountview,1001]')". A field named like a function stays.
     */
    public static String replaceFrmFunctionDesc(String expression) {
        if (StringUtils.isBlank(expression)) {
            return expression;
        }
        Map<String, String> descs = functionDescs();
        Pattern call = Pattern.compile("(?<![\\w.])(" + alternation(new ArrayList<>(descs.keySet())) + ")(?=\\s*[\\[(])",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = call.matcher(expression);
        StringBuffer text = new StringBuffer(expression.length());
        while (matcher.find()) {
            matcher.appendReplacement(text, Matcher.quoteReplacement(descs.get(matcher.group(1).toLowerCase())));
        }
        matcher.appendTail(text);
        return text.toString();
    }

    /**
     * Writes each call of a product function, by name or by readable name, as a plain call: the
     * quoted form ('leafid[a,b]') becomes leafid(a, b), and the arguments of a call are set apart
     * by ", ".
     */
    public static String dealFrmFunctionFormula(String expression) {
        if (StringUtils.isBlank(expression)) {
            return expression;
        }
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, String> desc : functionDescs().entrySet()) {
            names.add(desc.getValue());
            names.add(desc.getKey());
        }
        String functions = alternation(names);
        String text = rewriteCalls(expression, Pattern.compile(
                "\\(\\s*'\\s*(" + functions + ")\\s*\\[([^\\]']*)\\]\\s*'\\s*\\)", Pattern.CASE_INSENSITIVE));
        text = rewriteCalls(text, Pattern.compile("'\\s*(" + functions + ")\\s*\\[([^\\]']*)\\]\\s*'",
                Pattern.CASE_INSENSITIVE));
        return rewriteCalls(text, Pattern.compile("(?<![\\w.])(" + functions + ")\\s*\\(([^()']*)\\)",
                Pattern.CASE_INSENSITIVE));
    }

    /**
     * The condition with its product functions resolved to plain values, their arguments as the
     * function tree writes them: leafid(entity, id or number) to the ids of the record and of all
     * below it (by its parent), getbasedataid(entity, field, value) to the ids of the records whose
     * field holds the value, getassistantdataid(group number, field, value) the same among the
     * group's assistant data, getbasedataidbyassistant(entity, assistant field, group number,
     * number) to the ids of the records whose assistant field holds the group's data of that
     * number. Other functions stay as written. When an id list is longer than maxInSize, the
     * condition is given once per part of the list.
     */
    public static List<String> dealLeafFormular(Object context, String expression, BizDataParam param, boolean init,
                                                String beginPeriod, String endPeriod, int maxInSize, boolean desc) {
        List<String> expressions = new ArrayList<>();
        if (StringUtils.isBlank(expression)) {
            expressions.add(expression);
            return expressions;
        }
        String plain = dealFrmFunctionFormula(expression);
        Matcher matcher = Pattern.compile("(?<![\\w.])(leafid|getbasedataidbyassistant|getbasedataid|getassistantdataid)"
                + "\\s*\\(([^()']*)\\)", Pattern.CASE_INSENSITIVE).matcher(plain);
        StringBuffer text = new StringBuffer(expression.length());
        List<Long> longList = null;
        while (matcher.find()) {
            // the arguments as dealFrmFunctionFormula sets them apart, the missing ones empty
            String[] args = (matcher.group(2) + ",,,").split(",\\s*", -1);
            String function = matcher.group(1).toLowerCase();
            List<Long> ids = "leafid".equals(function) ? leafIds(args[0], args[1])
                    : "getbasedataid".equals(function) ? idOf(args[0], new QFilter(args[1], QCP.equals, args[2]))
                    : "getassistantdataid".equals(function) ? assistantIds(args[0], args[1], args[2])
                    : idOf(args[0], new QFilter(args[1], QCP.in, assistantIds(args[2], "number", args[3])));
            // a list stands in parentheses, as "in" wants it, unless the call already does
            boolean enclosed = plain.substring(0, matcher.start()).trim().endsWith("(");
            String open = enclosed ? "" : "(";
            String close = enclosed ? "" : ")";
            if (ids.size() > maxInSize && longList == null) {
                // the parts of the first long list are put in one at a time below
                longList = ids;
                matcher.appendReplacement(text, open + "#IDS#" + close);
            } else {
                matcher.appendReplacement(text, open + (ids.isEmpty() ? "0" : joinIds(ids)) + close);
            }
        }
        matcher.appendTail(text);
        if (longList == null) {
            expressions.add(text.toString());
        } else {
            for (int from = 0; from < longList.size(); from += maxInSize) {
                expressions.add(text.toString().replace("#IDS#", joinIds(longList.subList(from, Math.min(longList.size(), from + maxInSize)))));
            }
        }
        return expressions;
    }

    /** The record of the id or number and every record below it, by the entity's parent field. */
    private static List<Long> leafIds(String entity, String idOrNumber) {
        boolean hasParent = EntityMetadataCache.getDataEntityType(entity).findProperty("parent") != null;
        Map<Long, List<Long>> children = new LinkedHashMap<>();
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, hasParent ? "id,number,parent" : "id,number", null, "id")) {
            long id = row.getLong("id");
            if (idOrNumber.equals(row.getString("number")) || idOrNumber.equals(String.valueOf(id))) {
                ids.add(id);
            }
            if (hasParent) {
                children.computeIfAbsent(row.getLong("parent"), k -> new ArrayList<>()).add(id);
            }
        }
        for (int i = 0; i < ids.size(); i++) {
            for (Long child : children.getOrDefault(ids.get(i), new ArrayList<>())) {
                if (!ids.contains(child)) {
                    ids.add(child);
                }
            }
        }
        return ids;
    }

    /** The ids of the assistant data of the group of the number whose field holds the value. */
    private static List<Long> assistantIds(String groupNumber, String field, String value) {
        return idOf("bos_assistantdata_detail", new QFilter(field, QCP.equals, value)
                .and(new QFilter("group.number", QCP.equals, groupNumber)));
    }

    private static List<Long> idOf(String entity, QFilter filter) {
        List<Long> ids = new ArrayList<>(1);
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filter.toArray(), "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    private static String joinIds(List<Long> ids) {
        StringBuilder text = new StringBuilder();
        for (Long id : ids) {
            text.append(text.length() == 0 ? "" : ", ").append(id);
        }
        return text.toString();
    }

    private static String rewriteCalls(String expression, Pattern call) {
        Matcher matcher = call.matcher(expression);
        StringBuffer text = new StringBuffer(expression.length());
        while (matcher.find()) {
            List<String> args = new ArrayList<>();
            for (String arg : matcher.group(2).split(",")) {
                if (StringUtils.isNotBlank(arg)) {
                    args.add(arg.trim());
                }
            }
            matcher.appendReplacement(text, Matcher.quoteReplacement(matcher.group(1) + "(" + String.join(", ", args)
                    + ")"));
        }
        matcher.appendTail(text);
        return text.toString();
    }

    /** The names as one regex alternation, each quoted, the longer first (the list is sorted so). */
    public static String alternation(List<String> names) {
        // longer first, so that the regex never stops at a shorter name inside a longer one
        names.sort((a, b) -> b.length() - a.length());
        StringBuilder text = new StringBuilder();
        for (String name : names) {
            if (text.length() > 0) {
                text.append('|');
            }
            text.append(Pattern.quote(name));
        }
        return text.toString();
    }
}
