// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A condition on a property path; and/or add nested conditions, read with SQL precedence. */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The nested conditions, each as {"AND" or "OR", QFilter}. */
    public List<Object[]> getNests() {
        return nests;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"AND", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"OR", filter});
        return this;
    }

    private static final java.util.regex.Pattern COMPARISON = java.util.regex.Pattern.compile(
            "(?is)\\s*([\\w.]+)\\s*(<>|!=|>=|<=|=|>|<|not\\s+in|in|like)\\s*(.+?)\\s*");

    /**
     * A filter from a comparison, "field op value" (op: = <> != > >= < <= like in), or such
     * comparisons joined by "and" and "or", in parentheses or not; a value is a number, a quoted
     * text, or ? taken from params in order, or such values in parentheses (a list for in).
     */
    public static QFilter of(String expression, Object... params) {
        return parse(expression, params, new int[1]);
    }

    private static QFilter parse(String text, Object[] params, int[] next) {
        text = text.trim();
        List<String> ors = splitTop(text, "or");
        if (ors.size() > 1) {
            QFilter result = parse(ors.get(0), params, next);
            for (int i = 1; i < ors.size(); i++) {
                result.or(parse(ors.get(i), params, next));
            }
            return result;
        }
        List<String> ands = splitTop(text, "and");
        if (ands.size() > 1) {
            List<QFilter> parts = new ArrayList<>();
            for (String part : ands) {
                parts.add(parse(part, params, next));
            }
            // a head without nests of its own, so that the ANDs do not join an OR inside it
            QFilter head = parts.stream().filter(part -> part.nests.isEmpty()).findFirst().orElse(parts.get(0));
            for (QFilter part : parts) {
                if (part != head) {
                    head.and(part);
                }
            }
            return head;
        }
        if (text.startsWith("(") && text.endsWith(")") && splitTop(text.substring(1, text.length() - 1), "").size() == 1) {
            return parse(text.substring(1, text.length() - 1), params, next);
        }
        java.util.regex.Matcher m = COMPARISON.matcher(text);
        if (!m.matches()) {
            throw new IllegalArgumentException("not a filter: " + text);
        }
        String value = m.group(3);
        String op = m.group(2).toLowerCase().replaceAll("\\s+", " ").replace("!=", "<>");
        // a value in parentheses is a list, for in, or one value
        boolean list = value.startsWith("(") && value.endsWith(")");
        List<Object> items = new ArrayList<>();
        for (String item : list ? value.substring(1, value.length() - 1).split(",") : new String[] {value}) {
            item = item.trim();
            items.add("?".equals(item) ? params[next[0]++] : item.startsWith("'") ? item.substring(1, item.length() - 1)
                    : item.matches("-?\\d+") ? (Object) Long.valueOf(item) : new java.math.BigDecimal(item));
        }
        return new QFilter(m.group(1), op, list && op.endsWith("in") ? items : items.get(0));
    }

    /**
     * The parts of the text between the word (and, or) outside parentheses and quotes; with an
     * empty word, one part when the parentheses close only at the end, else two.
     */
    private static List<String> splitTop(String text, String word) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int from = 0;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            quoted ^= c == '\'';
            if (quoted) {
                continue;
            }
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (word.isEmpty() && depth < 0) {
                parts.add(text);
                parts.add("");
                return parts;
            }
            if (!word.isEmpty() && depth == 0 && text.regionMatches(true, i, " " + word + " ", 0, word.length() + 2)) {
                parts.add(text.substring(from, i));
                from = i + word.length() + 2;
                i = from - 1;
            }
        }
        parts.add(text.substring(from));
        return parts;
    }

    /** The filter as text, to be read back by fromSerializedString. */
    public String toSerializedString() {
        return kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(this);
    }

    public static QFilter fromSerializedString(String text) {
        return (QFilter) kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(text);
    }

    /** A copy with copies of its nested filters, which and/or on the copy leave this one as it is. */
    public QFilter copy() {
        return fromSerializedString(toSerializedString());
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property).append(' ').append(cp).append(' ').append(valueText(value));
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }

    private static String valueText(Object value) {
        if (value instanceof Collection || value != null && value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            if (value instanceof Collection) {
                items.addAll((Collection<?>) value);
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    items.add(Array.get(value, i));
                }
            }
            StringBuilder text = new StringBuilder("(");
            for (Object item : items) {
                text.append(text.length() > 1 ? "," : "").append(valueText(item));
            }
            return text.append(')').toString();
        }
        return value instanceof String ? "'" + value + "'" : value instanceof java.util.Date
                ? "'" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value) + "'" : String.valueOf(value);
    }
}
