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
     * comparisons joined by "and"; a value is a number, a quoted text, or ? taken from params.
     */
    public static QFilter of(String expression, Object... params) {
        QFilter result = null;
        int next = 0;
        for (String part : expression.split("(?i)\\s+and\\s+")) {
            java.util.regex.Matcher m = COMPARISON.matcher(part);
            if (!m.matches()) {
                throw new IllegalArgumentException("not a filter: " + part);
            }
            String text = m.group(3);
            Object value = "?".equals(text) ? params[next++] : text.startsWith("'") ? text.substring(1, text.length() - 1)
                    : text.matches("-?\\d+") ? (Object) Long.valueOf(text) : new java.math.BigDecimal(text);
            QFilter filter = new QFilter(m.group(1), m.group(2).toLowerCase().replaceAll("\\s+", " ").replace("!=", "<>"), value);
            result = result == null ? filter : result.and(filter);
        }
        return result;
    }

    /** The filter as text, to be read back by fromSerializedString. */
    public String toSerializedString() {
        return kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(this);
    }

    public static QFilter fromSerializedString(String text) {
        return (QFilter) kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(text);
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
        return value instanceof String ? "'" + value + "'" : String.valueOf(value);
    }
}
