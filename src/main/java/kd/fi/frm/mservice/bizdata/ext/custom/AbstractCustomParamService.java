package kd.fi.frm.mservice.bizdata.ext.custom;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.fi.frm.mservice.bizdata.CommonFilterAnalyseUtil;

/**
 * 自定义参数：取数规则的条件与金额公式里的参数名，取数时换成本次取数的值
 */
public abstract class AbstractCustomParamService {

    /** Parameter name -> the literal written in its place, such as 3 or DATE('2026-03-01'). */
    protected abstract Map<String, String> getValues();

    /** The expression with each parameter that stands as a whole name replaced by its value. */
    public String convert(String expression) {
        Map<String, String> values = getValues();
        if (expression == null || values.isEmpty()) {
            return expression;
        }
        // longer first, so that con_period is never taken for the start of con_period_year
        String alternation = CommonFilterAnalyseUtil.alternation(new ArrayList<>(values.keySet()));
        Matcher matcher = Pattern.compile("(?<![\\w.])(" + alternation + ")(?!\\w)").matcher(expression);
        StringBuffer text = new StringBuffer(expression.length());
        while (matcher.find()) {
            matcher.appendReplacement(text, Matcher.quoteReplacement(values.get(matcher.group(1))));
        }
        matcher.appendTail(text);
        return text.toString();
    }
}
