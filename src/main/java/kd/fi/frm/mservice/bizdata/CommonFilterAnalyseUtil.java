package kd.fi.frm.mservice.bizdata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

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
                "CommonFilterAnalyseUtil_0", "fi-frm-common"));
        descs.put("getassistantdataid", ResManager.loadKDString("辅助资料取数", "CommonFilterAnalyseUtil_1",
                "fi-frm-common"));
        descs.put("getbasedataid", ResManager.loadKDString("基础资料取数", "CommonFilterAnalyseUtil_2",
                "fi-frm-common"));
        descs.put("balanceperiod", ResManager.loadKDString("存货期初余额分段取数", "CommonFilterAnalyseUtil_3",
                "fi-frm-common"));
        descs.put("leafid", ResManager.loadKDString("获取下级数据", "CommonFilterAnalyseUtil_4", "fi-frm-common"));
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

    private static String alternation(List<String> names) {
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
