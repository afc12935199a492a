// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.formula;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlFeatures;
import org.apache.commons.jexl3.JexlInfo;

import kd.bos.formula.excel.FormulaException;

/**
 * Formulas and conditions: field names, numbers, quoted texts, + - * /, comparisons (= or ==,
 * <> or !=, < <= > >=, like, in (...)), and/or/not in any case, brackets and function calls. The
 * text is turned into JEXL syntax, which does the parsing.
 */
public final class FormulaEngine {
    // parsing only: no assignments, local variables, loops or lambdas
    private static final JexlEngine JEXL = new JexlBuilder()
            .features(new JexlFeatures().localVar(false).lambda(false).loops(false).sideEffect(false)
                    .sideEffectGlobal(false).newInstance(false).annotation(false).pragma(false))
            .create();

    private FormulaEngine() {
    }

    /**
     * The variables of the expression, each once, in the order they first appear; a dotted path
     * such as entryentity.amount is one variable. Function names and quoted texts are none.
     */
    public static String[] extractVariables(String expression) {
        if (expression == null || expression.trim().isEmpty()) {
            return new String[0];
        }
        Set<List<String>> found;
        String jexl = toJexl(expression);
        try {
            // one expression, no statements; the script form is the one that lists variables
            JEXL.createExpression(new JexlInfo("formula", 1, 1), jexl);
            found = JEXL.createScript(new JexlInfo("formula", 1, 1), jexl).getVariables();
        } catch (JexlException e) {
            throw new FormulaException(expression + ": " + e.getMessage(), e);
        }
        Set<String> names = new LinkedHashSet<>();
        for (List<String> path : found) {
            names.add(String.join(".", path));
        }
        return names.toArray(new String[0]);
    }

    /** The expression in JEXL syntax; quoted texts and names after a dot are copied as they are. */
    static String toJexl(String text) {
        StringBuilder out = new StringBuilder();
        // one entry per open bracket: true where "in (" became "["
        Deque<Boolean> brackets = new ArrayDeque<>();
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (c == '\'' || c == '"') {
                out.append(c);
                int end = i + 1;
                while (true) {
                    if (end >= n) {
                        throw new FormulaException(text + ": unterminated text from position " + (i + 1));
                    }
                    char d = text.charAt(end);
                    if (d == '\\' && end + 1 < n) {
                        out.append(d).append(text.charAt(end + 1));
                        end += 2;
                    } else if (d == c && end + 1 < n && text.charAt(end + 1) == c) {
                        // a doubled quote inside, as SQL writes it
                        out.append('\\').append(c);
                        end += 2;
                    } else {
                        out.append(d);
                        end++;
                        if (d == c) {
                            break;
                        }
                    }
                }
                i = end;
            } else if (Character.isDigit(c)) {
                int end = i;
                while (end < n && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '.')) {
                    end++;
                }
                out.append(text, i, end);
                i = end;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int end = wordEnd(text, i);
                String word = text.substring(i, end);
                i = end;
                if (afterDot(out)) {
                    out.append(word);
                    continue;
                }
                String lower = word.toLowerCase();
                String next = nextWord(text, i);
                switch (lower) {
                    case "and":
                    case "or":
                    case "null":
                    case "true":
                    case "false":
                        out.append(lower);
                        break;
                    case "not":
                        if ("in".equals(next) || "like".equals(next)) {
                            i = wordEnd(text, skipSpace(text, i));
                            out.append("!~");
                            i = openList(text, i, "in".equals(next), out, brackets);
                        } else {
                            out.append("not");
                        }
                        break;
                    case "in":
                    case "like":
                        out.append("=~");
                        i = openList(text, i, "in".equals(lower), out, brackets);
                        break;
                    case "is":
                        // is null, is not null
                        if ("not".equals(next)) {
                            i = wordEnd(text, skipSpace(text, i));
                            out.append("!=");
                        } else {
                            out.append("==");
                        }
                        break;
                    default:
                        out.append(word);
                        break;
                }
            } else if (c == '=' || c == '<' || c == '>' || c == '!' || c == '~') {
                int end = i;
                while (end < n && "=<>!~".indexOf(text.charAt(end)) >= 0) {
                    end++;
                }
                String op = text.substring(i, end);
                out.append("=".equals(op) ? "==" : "<>".equals(op) ? "!=" : op);
                i = end;
            } else if (c == '(') {
                brackets.push(Boolean.FALSE);
                out.append(c);
                i++;
            } else if (c == ')') {
                out.append(!brackets.isEmpty() && brackets.pop() ? ']' : ')');
                i++;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /** After "in", the bracket that opens the list becomes a JEXL array. */
    private static int openList(String text, int i, boolean in, StringBuilder out, Deque<Boolean> brackets) {
        int at = skipSpace(text, i);
        if (in && at < text.length() && text.charAt(at) == '(') {
            out.append(" [");
            brackets.push(Boolean.TRUE);
            return at + 1;
        }
        return i;
    }

    private static int wordEnd(String text, int i) {
        while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '$')) {
            i++;
        }
        return i;
    }

    private static int skipSpace(String text, int i) {
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        return i;
    }

    /** The next word in lower case, or null when something else follows. */
    private static String nextWord(String text, int i) {
        int at = skipSpace(text, i);
        int end = wordEnd(text, at);
        return end > at && Character.isLetter(text.charAt(at)) ? text.substring(at, end).toLowerCase() : null;
    }

    private static boolean afterDot(StringBuilder out) {
        for (int k = out.length() - 1; k >= 0; k--) {
            if (!Character.isWhitespace(out.charAt(k))) {
                return out.charAt(k) == '.';
            }
        }
        return false;
    }
}
