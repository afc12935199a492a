// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;

/**
 * An expression over a data set's row: field names (dotted ones too, in any case), numbers, quoted
 * texts, + - * / %, = or ==, <> or !=, < <= > >=, is [not] null, and/or/not, brackets. The text is
 * turned into JEXL, which evaluates it.
 */
final class RowExpr {
    // lenient, so null counts as 0; decimals stay BigDecimal where JEXL would turn 2.00 into 2
    private static final JexlEngine JEXL = new JexlBuilder().strict(false).silent(false).cache(256)
            .arithmetic(new JexlArithmetic(false) {
                @Override
                protected Number narrowBigDecimal(Object lhs, Object rhs, BigDecimal result) {
                    return result;
                }
            }).create();

    private final String text;
    // the field's position when the expression is just a field, else -1
    private final int field;
    private final Set<Integer> used = new LinkedHashSet<>();
    private final JexlExpression jexl;

    RowExpr(String text, List<String> fields) {
        this.text = text.trim();
        field = Rows.indexOf(fields, this.text);
        try {
            jexl = field >= 0 ? null : JEXL.createExpression(toJexl(fields));
        } catch (JexlException e) {
            throw new IllegalArgumentException("bad expression " + text + ": " + e.getMessage(), e);
        }
    }

    int field() {
        return field;
    }

    Object eval(Object[] row) {
        if (field >= 0) {
            return row[field];
        }
        MapContext context = new MapContext();
        for (int i : used) {
            context.set("_f" + i, row[i]);
        }
        try {
            return jexl.evaluate(context);
        } catch (JexlException e) {
            throw new IllegalArgumentException("cannot evaluate " + text + ": " + e.getMessage(), e);
        }
    }

    /** Fields become the variables _f0, _f1 ... by position, so any field name is safe. */
    private String toJexl(List<String> fields) {
        StringBuilder out = new StringBuilder();
        int n = text.length();
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            int end = i + 1;
            if (c == '\'' || c == '"') {
                out.append(c);
                while (true) {
                    if (end >= n) {
                        throw new IllegalArgumentException("unterminated text in " + text);
                    }
                    char d = text.charAt(end++);
                    if (d == c && end < n && text.charAt(end) == c) {
                        // a doubled quote inside, as SQL writes it
                        out.append('\\').append(c);
                        end++;
                    } else if (d == c) {
                        out.append(c);
                        break;
                    } else {
                        out.append(d == '\\' ? "\\\\" : String.valueOf(d));
                    }
                }
            } else if (Character.isDigit(c)) {
                while (end < n && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '.')) {
                    end++;
                }
                String number = text.substring(i, end);
                // decimals as BigDecimal, as amounts are
                out.append(number).append(number.contains(".") && Character.isDigit(text.charAt(end - 1)) ? "B" : "");
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                end = wordEnd(i);
                String word = text.substring(i, end);
                int f = Rows.indexOf(fields, word);
                String lower = word.toLowerCase();
                if (f >= 0) {
                    used.add(f);
                    out.append("_f").append(f);
                } else if ("and".equals(lower) || "or".equals(lower) || "not".equals(lower)
                        || "null".equals(lower) || "true".equals(lower) || "false".equals(lower)) {
                    out.append(lower);
                } else if ("is".equals(lower)) {
                    int at = end;
                    while (at < n && Character.isWhitespace(text.charAt(at))) {
                        at++;
                    }
                    boolean not = text.substring(at, wordEnd(at)).equalsIgnoreCase("not");
                    out.append(not ? "!=" : "==");
                    end = not ? wordEnd(at) : end;
                } else {
                    throw new IllegalArgumentException("no field " + word + " in " + fields + " for " + text);
                }
            } else if ("=<>!".indexOf(c) >= 0) {
                while (end < n && "=<>!".indexOf(text.charAt(end)) >= 0) {
                    end++;
                }
                String op = text.substring(i, end);
                out.append("=".equals(op) ? "==" : "<>".equals(op) ? "!=" : op);
            } else {
                out.append(c);
            }
            i = end;
        }
        return out.toString();
    }

    private int wordEnd(int i) {
        while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || "_$.".indexOf(text.charAt(i)) >= 0)) {
            i++;
        }
        return i;
    }
}
