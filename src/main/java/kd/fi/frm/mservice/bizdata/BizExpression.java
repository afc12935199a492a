/*
 * Parses a text condition or amount formula once and evaluates it many times against field values
 * supplied by a caller's lookup function. Parsing runs in two steps: tokenize splits the text into
 * tokens, then the inner Parser turns them into a tree of Node lambdas by recursive descent. The
 * precedence climbs from or, to and, to not, to comparison, to + and -, to * and /, to unary sign,
 * to primary. While parsing, every field name met is recorded in variables, so callers can read
 * getVariables before evaluating. A syntax error throws IllegalArgumentException whose message
 * carries the whole text.
 */
package kd.fi.frm.mservice.bizdata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

/**
 * 取数规则的条件与金额公式：字段（可带路径，如 entryentity.e_amount）、数字、文本、DATE('yyyy-MM-dd')、
 * + - * /、比较（= == <> != < <= > >=）、like、in (...)、is [not] null、and/or/not 与括号。
 * 比较时空值为假（is null 除外）；金额计算时空值为 0。
 */
public final class BizExpression {
    /**
     * The trimmed source text, returned by toString and quoted in every error message.
     */
    private final String text;
    /**
     * Null only when the text has no tokens; evaluate, test and evaluateAmount each treat that
     * case on their own.
     */
    private final Node root;
    /**
     * Filled by the Parser, an inner class, as a side effect of parsing; the linked set drops
     * repeated names and keeps the order of first use.
     */
    private final Set<String> variables = new LinkedHashSet<>();

    private BizExpression(String text) {
        this.text = text;
        Parser parser = new Parser(tokenize(text));
        this.root = parser.parseOr();
        // parseOr stops at the first token it cannot use, so leftovers are rejected here: "a = 1
        // b" fails at "b", and "a = b = c" fails at the second "=" because a comparison takes only
        // one operator.
        if (parser.pos < parser.tokens.size()) {
            throw error(ResManager.loadKDString("表达式“%1$s”在“%2$s”处有多余内容。", "BizExpression_0", "fi-frm-mservice"),
                    text, parser.tokens.get(parser.pos).text);
        }
    }

    /** The expression parsed; a syntax error throws IllegalArgumentException with the text. */
    public static BizExpression parse(String text) {
        // A null text is parsed as an empty one, which gives a null root.
        return new BizExpression(text == null ? "" : text.trim());
    }

    /** The field paths the expression reads, each once, in order of first use. */
    public Set<String> getVariables() {
        return variables;
    }

    /** The value for the field values; null when the expression is empty. */
    public Object evaluate(Function<String, Object> values) {
        return root == null ? null : root.eval(values);
    }

    /** The condition holds; an empty condition always does. */
    public boolean test(Function<String, Object> values) {
        // Only a Boolean true passes; a number, text or null result counts as false.
        return root == null || Boolean.TRUE.equals(root.eval(values));
    }

    /** The amount; an empty formula or a null result gives 0. */
    public BigDecimal evaluateAmount(Function<String, Object> values) {
        // A text result that does not parse as a number also gives 0, through toNumber returning
        // null.
        BigDecimal amount = toNumber(evaluate(values));
        return amount == null ? BigDecimal.ZERO : amount;
    }

    @Override
    public String toString() {
        return text;
    }

    private static IllegalArgumentException error(String format, Object... args) {
        return new IllegalArgumentException(String.format(format, args));
    }

    // ---------- tokens ----------

    private enum Kind { NUMBER, TEXT, NAME, OP, END }

    private static final class Token {
        final Kind kind;
        final String text;

        Token(Kind kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        /**
         * Keywords and operators match case-insensitively, so AND, And and and all work. TEXT
         * tokens never match, so a quoted 'and' stays plain text.
         */
        boolean is(String op) {
            return (kind == Kind.OP || kind == Kind.NAME) && text.equalsIgnoreCase(op);
        }
    }

    private static List<Token> tokenize(String text) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                StringBuilder value = new StringBuilder();
                int end = i + 1;
                while (true) {
                    if (end >= n) {
                        throw error(ResManager.loadKDString("表达式“%s”中的文本没有结束引号。", "BizExpression_1", "fi-frm-mservice"), text);
                    }
                    char d = text.charAt(end);
                    // A doubled quote stands for one quote sign: 'it''s' gives the text it's.
                    if (d == c && end + 1 < n && text.charAt(end + 1) == c) {
                        value.append(c);
                        end += 2;
                    } else if (d == c) {
                        end++;
                        break;
                    } else {
                        value.append(d);
                        end++;
                    }
                }
                tokens.add(new Token(Kind.TEXT, value.toString()));
                i = end;
            } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1))) {
                int end = i;
                while (end < n && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '.')) {
                    end++;
                }
                tokens.add(new Token(Kind.NUMBER, text.substring(i, end)));
                i = end;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int end = i;
                while (end < n && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_'
                        || text.charAt(end) == '$' || text.charAt(end) == '.')) {
                    end++;
                }
                tokens.add(new Token(Kind.NAME, text.substring(i, end)));
                i = end;
            } else {
                String two = i + 1 < n ? text.substring(i, i + 2) : "";
                // Two-character operators are tried first, so "<=" is not split into "<" and "=".
                if ("<=".equals(two) || ">=".equals(two) || "<>".equals(two) || "!=".equals(two) || "==".equals(two)) {
                    tokens.add(new Token(Kind.OP, two));
                    i += 2;
                } else if ("()+-*/=<>,".indexOf(c) >= 0) {
                    tokens.add(new Token(Kind.OP, String.valueOf(c)));
                    i++;
                } else {
                    // Any other character is rejected, for example "&", or a "!" that is not
                    // followed by "=".
                    throw error(ResManager.loadKDString("表达式“%1$s”中有不认识的字符“%2$s”。", "BizExpression_2", "fi-frm-mservice"),
                            text, String.valueOf(c));
                }
            }
        }
        return tokens;
    }

    // ---------- parser ----------

    private interface Node {
        Object eval(Function<String, Object> values);
    }

    /**
     * Not static, so parsing can fill the outer variables set and use text in error messages.
     */
    private final class Parser {
        private final List<Token> tokens;
        private int pos;

        Parser(List<Token> tokens) {
            this.tokens = tokens;
        }

        private Token peek() {
            // Past the last token an END token with empty text comes back, so a lookahead never
            // runs off the list.
            return pos < tokens.size() ? tokens.get(pos) : new Token(Kind.END, "");
        }

        private boolean accept(String op) {
            if (peek().is(op)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String op) {
            if (!accept(op)) {
                throw error(ResManager.loadKDString("表达式“%1$s”缺少“%2$s”。", "BizExpression_3", "fi-frm-mservice"), text, op);
            }
        }

        Node parseOr() {
            if (tokens.isEmpty()) {
                // An empty token list gives a null root.
                return null;
            }
            Node left = parseAnd();
            while (accept("or")) {
                Node l = left;
                Node r = parseAnd();
                // The operands are copied into l and r because the lambda needs fixed values.
                // Java's || short-circuits, so r is not evaluated when l is true.
                left = v -> Boolean.TRUE.equals(l.eval(v)) || Boolean.TRUE.equals(r.eval(v));
            }
            return left;
        }

        private Node parseAnd() {
            Node left = parseNot();
            while (accept("and")) {
                Node l = left;
                Node r = parseNot();
                left = v -> Boolean.TRUE.equals(l.eval(v)) && Boolean.TRUE.equals(r.eval(v));
            }
            return left;
        }

        private Node parseNot() {
            if (accept("not")) {
                Node inner = parseNot();
                // A null result also counts as not true, so not (a = 1) holds when a is null,
                // because that comparison gives false.
                return v -> !Boolean.TRUE.equals(inner.eval(v));
            }
            return parseCompare();
        }

        private Node parseCompare() {
            Node left = parseAdd();
            Token t = peek();
            // The form is "x is null" or "x is not null"; anything else after "is" throws the
            // missing "null" error.
            if (t.is("is")) {
                pos++;
                boolean not = accept("not");
                expect("null");
                return v -> (left.eval(v) == null) != not;
            }
            boolean not = false;
            if (t.is("not")) {
                pos++;
                not = true;
                t = peek();
            }
            final boolean negate = not;
            if (t.is("in")) {
                pos++;
                expect("(");
                List<Node> items = new ArrayList<>();
                do {
                    items.add(parseAdd());
                } while (accept(","));
                expect(")");
                return v -> {
                    Object value = left.eval(v);
                    // A null value gives false even for "not in", so both "a in (1)" and "a not in
                    // (1)" fail when a is null.
                    if (value == null) {
                        return false;
                    }
                    boolean found = false;
                    for (Node item : items) {
                        // Items are matched with compare, so a number compared with numeric text
                        // counts as equal: the field text "5" is found in (5).
                        if (compare(value, item.eval(v)) == 0) {
                            found = true;
                            break;
                        }
                    }
                    return found != negate;
                };
            }
            if (t.is("like")) {
                pos++;
                Node pattern = parseAdd();
                return v -> {
                    Object value = left.eval(v);
                    Object p = pattern.eval(v);
                    if (value == null || p == null) {
                        return false;
                    }
                    // The pattern must match the whole value: 'A%' matches "AB01", and '_1'
                    // matches "x1" but not "x12". A null value or pattern gives false even under
                    // not.
                    return likeRegex(p.toString()).matcher(value.toString()).matches() != negate;
                };
            }
            if (negate) {
                throw error(ResManager.loadKDString("表达式“%s”中 not 后应为 in 或 like。", "BizExpression_4", "fi-frm-mservice"), text);
            }
            if (t.kind == Kind.OP && ("=".equals(t.text) || "==".equals(t.text) || "<>".equals(t.text) || "!=".equals(t.text)
                    || "<".equals(t.text) || "<=".equals(t.text) || ">".equals(t.text) || ">=".equals(t.text))) {
                pos++;
                String op = t.text;
                Node right = parseAdd();
                return v -> {
                    // When either side is null, or a Date side cannot be read, compare returns
                    // null and every operator gives false, "<>" included.
                    Integer c = compare(left.eval(v), right.eval(v));
                    if (c == null) {
                        return false;
                    }
                    switch (op) {
                        case "=":
                        case "==":
                            return c == 0;
                        case "<>":
                        case "!=":
                            return c != 0;
                        case "<":
                            return c < 0;
                        case "<=":
                            return c <= 0;
                        case ">":
                            return c > 0;
                        default:
                            return c >= 0;
                    }
                };
            }
            return left;
        }

        private Node parseAdd() {
            Node left = parseMul();
            while (peek().is("+") || peek().is("-")) {
                boolean plus = tokens.get(pos++).is("+");
                Node l = left;
                Node r = parseMul();
                left = v -> {
                    Object a = l.eval(v);
                    Object b = r.eval(v);
                    // Plus joins text only when a side is a String and the left side does not
                    // parse as a number. So 'ab' + 1 gives "ab1", and null + 'x' gives "x".
                    // However, '12' + 3 gives the number 15.
                    if (plus && (a instanceof String || b instanceof String) && toNumber(a) == null) {
                        return String.valueOf(a == null ? "" : a) + (b == null ? "" : b);
                    }
                    BigDecimal x = zeroIfNull(a);
                    BigDecimal y = zeroIfNull(b);
                    return plus ? x.add(y) : x.subtract(y);
                };
            }
            return left;
        }

        private Node parseMul() {
            Node left = parseUnary();
            while (peek().is("*") || peek().is("/")) {
                boolean times = tokens.get(pos++).is("*");
                Node l = left;
                Node r = parseUnary();
                left = v -> {
                    BigDecimal x = zeroIfNull(l.eval(v));
                    BigDecimal y = zeroIfNull(r.eval(v));
                    if (times) {
                        return x.multiply(y);
                    }
                    // Division by zero gives 0 instead of throwing. Other quotients keep ten
                    // decimals, rounded half up: 1 / 3 gives 0.3333333333.
                    return y.signum() == 0 ? BigDecimal.ZERO : x.divide(y, 10, RoundingMode.HALF_UP);
                };
            }
            return left;
        }

        private Node parseUnary() {
            if (accept("-")) {
                Node inner = parseUnary();
                // A null operand is treated as 0, so -null gives 0.
                return v -> zeroIfNull(inner.eval(v)).negate();
            }
            if (accept("+")) {
                // A unary plus changes nothing and is dropped from the tree.
                return parseUnary();
            }
            return parsePrimary();
        }

        private Node parsePrimary() {
            Token t = peek();
            switch (t.kind) {
                case NUMBER:
                    pos++;
                    // The literal is converted once while parsing, and the lambda returns that
                    // same BigDecimal on every evaluation.
                    BigDecimal number = new BigDecimal(t.text);
                    return v -> number;
                case TEXT:
                    pos++;
                    return v -> t.text;
                case NAME:
                    pos++;
                    if (t.is("null")) {
                        return v -> null;
                    }
                    if (t.is("true") || t.is("false")) {
                        Boolean b = Boolean.valueOf(t.text.toLowerCase());
                        return v -> b;
                    }
                    // A name directly followed by "(" is a function call, which function() checks
                    // against the one supported name.
                    if (accept("(")) {
                        return function(t.text);
                    }
                    variables.add(t.text);
                    // Each evaluation asks the caller's function for the full path text; what a
                    // missing field yields depends on that function.
                    return v -> v.apply(t.text);
                default:
                    // A parenthesised group restarts at parseOr, so it may hold and/or. Anything
                    // else here, such as ")" or the end of the text, gives the
                    // incomplete-expression error.
                    if (accept("(")) {
                        Node inner = parseOr();
                        expect(")");
                        return inner;
                    }
                    throw error(ResManager.loadKDString("表达式“%1$s”在“%2$s”处不完整。", "BizExpression_5", "fi-frm-mservice"),
                            text, t.text);
            }
        }

        private Node function(String name) {
            // DATE is the only function accepted, in any case; its argument is read as an
            // arithmetic expression and converted by toDate.
            if (!"date".equalsIgnoreCase(name)) {
                throw error(ResManager.loadKDString("表达式“%1$s”中的函数%2$s不能用于取数。", "BizExpression_6", "fi-frm-mservice"),
                        text, name);
            }
            Node arg = parseAdd();
            expect(")");
            return v -> toDate(arg.eval(v));
        }
    }

    // ---------- values ----------

    private static BigDecimal zeroIfNull(Object value) {
        BigDecimal number = toNumber(value);
        return number == null ? BigDecimal.ZERO : number;
    }

    private static BigDecimal toNumber(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // Other Number types go through their decimal text, so a Double 0.1 becomes exactly
            // 0.1 and not its binary expansion.
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            // Any other object is read from its trimmed text; text that does not parse gives null,
            // which callers treat as 0 or as "not a number".
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString().trim();
        try {
            // More than ten characters selects the date-time pattern: "2024-01-31" is read as a
            // date, and "2024-01-31 08:00:00" as a date and time. Text that cannot be parsed gives
            // null.
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** -1, 0 or 1; null when either side is null or they cannot be compared. */
    private static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        // A Date on either side makes both sides dates; for example, the text '2024-01-31' can be
        // compared with a Date field.
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a);
            Date y = toDate(b);
            return x == null || y == null ? null : Integer.valueOf(Integer.signum(x.compareTo(y)));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            // Booleans support only equality: unequal values give 1, whichever side is true.
            return toBoolean(a) == toBoolean(b) ? 0 : 1;
        }
        BigDecimal x = toNumber(a);
        BigDecimal y = toNumber(b);
        // Numbers are compared by value only when both sides parse and at least one is a Number
        // object. A text field "10" against the literal 9 compares as 10 > 9, but two texts "10"
        // and "9" compare as text, with "10" first. BigDecimal comparison ignores scale, so 1.0
        // equals 1.
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return Integer.signum(x.compareTo(y));
        }
        return Integer.signum(a.toString().compareTo(b.toString()));
    }

    private static boolean toBoolean(Object value) {
        // Besides a real Boolean, only the text "1" or "true" (in any case) counts as true.
        return value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    private static Pattern likeRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        // Only % and _ are wildcards, and every other character is quoted; so in 'a.b%', the dot
        // matches only a dot.
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // DOTALL lets % and _ match line breaks too.
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}
