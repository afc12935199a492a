// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Turns the rows of a filter grid into a filter script and a readable text. The script is
 * written the way conditions are (field = 'A' and amount > 0, DATE('2021-03-01') for dates,
 * in (...) for lists); the text uses the fields' display names. A wrong row throws
 * IllegalArgumentException with a message for the user.
 */
public class FilterBuilder {
    private static final String PROJECT = "bos-entity-core";

    private enum Kind { NUMBER, BOOLEAN, DATE, TEXT, UNKNOWN }

    private final MainEntityType type;
    private final FilterCondition condition;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    /** {script, readable text}; both empty when there are no rows. */
    public String[] buildFilterScript() {
        StringBuilder script = new StringBuilder();
        StringBuilder text = new StringBuilder();
        List<SimpleFilterRow> rows = condition == null ? Collections.<SimpleFilterRow>emptyList() : condition.getFilterRow();
        String logic = null;
        int depth = 0;
        int index = 0;
        for (SimpleFilterRow row : rows) {
            index++;
            if (row == null) {
                continue;
            }
            if (logic != null) {
                script.append(' ').append(logic).append(' ');
                text.append(' ').append("or".equals(logic) ? ResManager.loadKDString("或者", "FilterBuilder_1", PROJECT)
                        : ResManager.loadKDString("并且", "FilterBuilder_0", PROJECT)).append(' ');
            }
            String left = bracket(row.getLeftBracket(), '(');
            String right = bracket(row.getRightBracket(), ')');
            depth += left.length();
            script.append(left);
            text.append(left);
            row(row, index, script, text);
            script.append(right);
            text.append(right);
            depth -= right.length();
            if (depth < 0) {
                throw new IllegalArgumentException(ResManager.loadKDString("过滤条件的括号不匹配。", "FilterBuilder_11", PROJECT));
            }
            logic = row.getLogic() == null || row.getLogic().trim().isEmpty() ? "and" : row.getLogic().trim().toLowerCase();
            if (!"and".equals(logic) && !"or".equals(logic)) {
                throw new IllegalArgumentException(ResManager.loadKDString("不支持的逻辑符：%s", "FilterBuilder_12", PROJECT, row.getLogic()));
            }
        }
        if (depth != 0) {
            throw new IllegalArgumentException(ResManager.loadKDString("过滤条件的括号不匹配。", "FilterBuilder_11", PROJECT));
        }
        return new String[] {script.toString(), text.toString()};
    }

    private void row(SimpleFilterRow row, int index, StringBuilder script, StringBuilder text) {
        String path = row.getFieldName() == null ? "" : row.getFieldName().trim();
        if (path.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("过滤条件第%s行没有字段。", "FilterBuilder_13", PROJECT, index));
        }
        List<String> names = new ArrayList<>();
        Kind kind = resolve(path, names);
        String display = String.join(".", names);
        String op = row.getCompareType() == null ? "" : row.getCompareType().trim().toLowerCase().replaceAll("\\s+", " ");
        op = "==".equals(op) ? "=" : "!=".equals(op) ? "<>" : op;
        List<String> values = new ArrayList<>();
        for (String v : row.getValue()) {
            values.add(v == null ? "" : v.trim());
        }
        switch (op) {
            case "=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=":
                single(display, op, values);
                script.append(path).append(' ').append(op).append(' ').append(literal(kind, display, values.get(0)));
                text.append(display).append(' ').append(op).append(' ').append(values.get(0));
                break;
            case "like":
                single(display, op, values);
                String pattern = values.get(0).contains("%") ? values.get(0) : "%" + values.get(0) + "%";
                script.append(path).append(" like ").append(literal(Kind.TEXT, display, pattern));
                text.append(display).append(' ').append(ResManager.loadKDString("包含", "FilterBuilder_2", PROJECT))
                        .append(' ').append(values.get(0));
                break;
            case "in":
            case "not in":
                if (values.isEmpty()) {
                    throw new IllegalArgumentException(ResManager.loadKDString("%s：比较符 %s 至少需要一个值。", "FilterBuilder_7",
                            PROJECT, display, op));
                }
                List<String> literals = new ArrayList<>();
                for (String v : values) {
                    literals.add(literal(kind, display, v));
                }
                script.append(path).append(' ').append(op).append(" (").append(String.join(",", literals)).append(')');
                text.append(display).append(' ').append("in".equals(op) ? ResManager.loadKDString("属于", "FilterBuilder_3", PROJECT)
                        : ResManager.loadKDString("不属于", "FilterBuilder_4", PROJECT)).append(" (").append(String.join(",", values)).append(')');
                break;
            default:
                throw new IllegalArgumentException(ResManager.loadKDString("不支持的比较符：%s", "FilterBuilder_5", PROJECT, row.getCompareType()));
        }
    }

    private static void single(String display, String op, List<String> values) {
        if (values.size() != 1) {
            throw new IllegalArgumentException(ResManager.loadKDString("%s：比较符 %s 需要一个值。", "FilterBuilder_6", PROJECT, display, op));
        }
    }

    /**
     * Walks the path through entries and base data; fills the display names (entries left out)
     * and gives the kind of value the last field holds.
     */
    private Kind resolve(String path, List<String> names) {
        String[] segments = path.split("\\.");
        DynamicObjectType current = type;
        DynamicProperty p = null;
        for (int i = 0; i < segments.length; i++) {
            DynamicProperty found = current == null ? null : current.getProperty(segments[i]);
            if (found == null && current instanceof MainEntityType) {
                found = ((MainEntityType) current).findProperty(segments[i]);
            }
            if (found == null) {
                for (int k = i; k < segments.length; k++) {
                    names.add(segments[k]);
                }
                return Kind.UNKNOWN;
            }
            p = found;
            if (!(p instanceof EntryProp) || p instanceof MulBasedataProp) {
                names.add(p.getDisplayName() == null ? segments[i] : p.getDisplayName().toString());
            }
            current = p instanceof EntryProp ? ((EntryProp) p).getDynamicCollectionItemPropertyType()
                    : p instanceof BasedataProp ? referenced(((BasedataProp) p).getBaseEntityId()) : null;
        }
        if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
            // the value of a base data field is the key of the row it references
            String entity = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : ((MulBasedataProp) p).getBaseEntityId();
            MainEntityType ref = referenced(entity);
            return ref == null || ref.getProperty("id") == null ? Kind.UNKNOWN : kind(ref.getProperty("id").getPropertyType());
        }
        return p instanceof EntryProp ? Kind.NUMBER : kind(p.getPropertyType());
    }

    private static MainEntityType referenced(String entity) {
        return entity != null && kd.bos.stub.Meta.exists(entity) ? EntityMetadataCache.getDataEntityType(entity) : null;
    }

    private static Kind kind(Class<?> type) {
        return Number.class.isAssignableFrom(type) ? Kind.NUMBER : type == Boolean.class ? Kind.BOOLEAN
                : Date.class.isAssignableFrom(type) ? Kind.DATE : type == String.class ? Kind.TEXT : Kind.UNKNOWN;
    }

    private static String literal(Kind kind, String display, String v) {
        switch (kind) {
            case NUMBER:
                if (!isNumber(v)) {
                    throw new IllegalArgumentException(ResManager.loadKDString("%s：“%s”不是数字。", "FilterBuilder_8", PROJECT, display, v));
                }
                return v;
            case BOOLEAN:
                if ("true".equalsIgnoreCase(v) || "1".equals(v)) {
                    return "1";
                }
                if ("false".equalsIgnoreCase(v) || "0".equals(v)) {
                    return "0";
                }
                throw new IllegalArgumentException(ResManager.loadKDString("%s：“%s”不是是否值（true、false、1 或 0）。", "FilterBuilder_10",
                        PROJECT, display, v));
            case DATE:
                if (!isDate(v)) {
                    throw new IllegalArgumentException(ResManager.loadKDString("%s：“%s”不是日期（yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss）。",
                            "FilterBuilder_9", PROJECT, display, v));
                }
                return "DATE('" + v + "')";
            case UNKNOWN:
                if (isNumber(v)) {
                    return v;
                }
                return quote(v);
            default:
                return quote(v);
        }
    }

    /** A quoted text; a quote inside is doubled, as in SQL. */
    private static String quote(String v) {
        return "'" + v.replace("'", "''") + "'";
    }

    private static boolean isNumber(String v) {
        try {
            new BigDecimal(v);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean isDate(String v) {
        SimpleDateFormat format = new SimpleDateFormat(v.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
        format.setLenient(false);
        try {
            return format.format(format.parse(v)).equals(v);
        } catch (ParseException e) {
            return false;
        }
    }

    private static String bracket(String text, char c) {
        String b = text == null ? "" : text.replaceAll("\\s+", "");
        for (int i = 0; i < b.length(); i++) {
            if (b.charAt(i) != c) {
                throw new IllegalArgumentException(ResManager.loadKDString("过滤条件的括号不匹配。", "FilterBuilder_11", PROJECT));
            }
        }
        return b;
    }
}
