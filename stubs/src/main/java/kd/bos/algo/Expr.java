// Stand-in for the platform's expression parser (a helper, not a platform type): the small expression language of filters and computed columns
// (comparisons, in / not in, is [not] null, like, and / or / not, + - * /, case when ... then ... else ... end).
package kd.bos.algo;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class Expr implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /** Gives the values of a name (a column or a property path; a multi-valued path gives several). */
    public interface Resolver {
        List<Object> values(String name);
    }

    private final String kind;
    private final Object value;
    private final List<Expr> args;

    private Expr(String kind, Object value, List<Expr> args) {
        this.kind = kind;
        this.value = value;
        this.args = args;
    }

    private static Expr node(String kind, Object value, Expr... args) {
        List<Expr> list = new ArrayList<>();
        Collections.addAll(list, args);
        return new Expr(kind, value, list);
    }

    // ---------------------------------------------------------------- evaluation

    public Object eval(Resolver r) {
        switch (kind) {
            case "lit":
                return value;
            case "name": {
                List<Object> v = r.values((String) value);
                return v.isEmpty() ? null : v.get(0);
            }
            case "and":
                return truth(args.get(0).eval(r)) && truth(args.get(1).eval(r));
            case "or":
                return truth(args.get(0).eval(r)) || truth(args.get(1).eval(r));
            case "not":
                return !truth(args.get(0).eval(r));
            case "case": {
                int n = args.size();
                for (int i = 0; i + 1 < n; i += 2) {
                    if (truth(args.get(i).eval(r))) {
                        return args.get(i + 1).eval(r);
                    }
                }
                return n % 2 == 1 ? args.get(n - 1).eval(r) : null;
            }
            case "arith":
                return arith((String) value, args.get(0).eval(r), args.get(1).eval(r));
            case "neg": {
                BigDecimal d = DynamicProperty.toDecimal(args.get(0).eval(r));
                return d == null ? null : d.negate();
            }
            case "isnull":
                for (Object v : args.get(0).vals(r)) {
                    if (v == null) {
                        return true;
                    }
                }
                return false;
            case "isnotnull":
                for (Object v : args.get(0).vals(r)) {
                    if (v != null) {
                        return true;
                    }
                }
                return false;
            case "in":
            case "notin": {
                List<Object> set = new ArrayList<>();
                for (int i = 1; i < args.size(); i++) {
                    for (Object v : args.get(i).vals(r)) {
                        set.addAll(flatten(v));
                    }
                }
                for (Object v : args.get(0).vals(r)) {
                    if ("in".equals(kind) ? in(v, set) : notIn(v, set)) {
                        return true;
                    }
                }
                return false;
            }
            default: // comparison: value holds the operator
                return compareAny((String) value, args.get(0), args.get(1), r);
        }
    }

    private List<Object> vals(Resolver r) {
        if ("name".equals(kind)) {
            return r.values((String) value);
        }
        return Collections.singletonList(eval(r));
    }

    private static boolean compareAny(String op, Expr left, Expr right, Resolver r) {
        boolean nullLit = "lit".equals(right.kind) && right.value == null;
        for (Object a : left.vals(r)) {
            if (nullLit) {
                if ("=".equals(op) ? a == null : a != null) {
                    return true;
                }
                continue;
            }
            for (Object b : right.vals(r)) {
                if (test(op, a, b)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A comparison as a database does it: false when either side is null. */
    public static boolean test(String op, Object a, Object b) {
        if ("like".equals(op) || "not like".equals(op)) {
            if (a == null || b == null) {
                return false;
            }
            boolean m = like(String.valueOf(norm(a)), String.valueOf(b));
            return "like".equals(op) == m;
        }
        Integer c = compare(a, b);
        if (c == null) {
            return false;
        }
        switch (op) {
            case "=":
                return c == 0;
            case "!=":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("unknown operator " + op);
        }
    }

    public static boolean in(Object v, Collection<?> set) {
        for (Object s : set) {
            Integer c = compare(v, s);
            if (c != null && c == 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean notIn(Object v, Collection<?> set) {
        return v != null && !in(v, set);
    }

    private static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '%') {
                re.append(".*");
            } else if (ch == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
    }

    /** Values of a collection, an array or a single value, as a list. */
    public static List<Object> flatten(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                out.add(Array.get(v, i));
            }
        } else {
            out.add(v);
        }
        return out;
    }

    public static boolean truth(Object v) {
        Boolean b = DynamicProperty.toBoolean(v);
        return b != null && b;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return norm(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return DynamicProperty.toDecimal(v);
        }
        return v;
    }

    /** Compares two values across types (numbers, "0"/"1" and booleans, dates and date strings, objects by id); null when either is null. */
    public static Integer compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = DynamicProperty.toBoolean(a);
            Boolean y = DynamicProperty.toBoolean(b);
            return Boolean.compare(x, y);
        }
        if (a instanceof Date || b instanceof Date) {
            try {
                return DynamicProperty.toDate(a).compareTo(DynamicProperty.toDate(b));
            } catch (RuntimeException e) {
                return String.valueOf(a).compareTo(String.valueOf(b));
            }
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            try {
                return DynamicProperty.toDecimal(a).compareTo(DynamicProperty.toDecimal(b));
            } catch (RuntimeException e) {
                return String.valueOf(a).compareTo(String.valueOf(b));
            }
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Object arith(String op, Object a, Object b) {
        if ("+".equals(op) && (a instanceof String || b instanceof String)) {
            return String.valueOf(a) + b;
        }
        BigDecimal x = DynamicProperty.toDecimal(norm(a));
        BigDecimal y = DynamicProperty.toDecimal(norm(b));
        if (x == null || y == null) {
            return null;
        }
        switch (op) {
            case "+":
                return x.add(y);
            case "-":
                return x.subtract(y);
            case "*":
                return x.multiply(y);
            default:
                return y.signum() == 0 ? null : x.divide(y, MathContext.DECIMAL64);
        }
    }

    // ---------------------------------------------------------------- parsing

    /** Parses an expression; each '?' takes the next of params. */
    public static Expr parse(String text, Object... params) {
        Parser p = new Parser(text, params);
        Expr e = p.or();
        if (p.pos < p.toks.size()) {
            throw new IllegalArgumentException("cannot parse '" + text + "' at " + p.toks.get(p.pos));
        }
        return e;
    }

    private static final class Parser {
        final List<String> toks = new ArrayList<>();
        final Object[] params;
        int pos;
        int nextParam;
        final String text;

        Parser(String text, Object[] params) {
            this.text = text;
            this.params = params == null ? new Object[0] : params;
            tokenize(text);
        }

        private void tokenize(String s) {
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'' || c == '"') {
                    int j = i + 1;
                    StringBuilder sb = new StringBuilder();
                    while (j < s.length()) {
                        if (s.charAt(j) == c) {
                            if (j + 1 < s.length() && s.charAt(j + 1) == c) {
                                sb.append(c);
                                j += 2;
                                continue;
                            }
                            break;
                        }
                        sb.append(s.charAt(j++));
                    }
                    toks.add("'" + sb);
                    i = j + 1;
                } else if (Character.isDigit(c)) {
                    int j = i;
                    while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                        j++;
                    }
                    toks.add("#" + s.substring(i, j));
                    i = j;
                } else if (Character.isLetter(c) || c == '_') {
                    int j = i;
                    while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
                        j++;
                    }
                    toks.add(s.substring(i, j));
                    i = j;
                } else if (s.startsWith("!=", i) || s.startsWith("<>", i) || s.startsWith(">=", i)
                        || s.startsWith("<=", i) || s.startsWith("==", i)) {
                    String op = s.substring(i, i + 2);
                    toks.add("<>".equals(op) ? "!=" : "==".equals(op) ? "=" : op);
                    i += 2;
                } else if ("=<>(),?+-*/".indexOf(c) >= 0) {
                    toks.add(String.valueOf(c));
                    i++;
                } else {
                    throw new IllegalArgumentException("cannot parse '" + s + "' at " + c);
                }
            }
        }

        private String peek() {
            return pos < toks.size() ? toks.get(pos) : null;
        }

        private boolean kw(String word) {
            String t = peek();
            if (t != null && t.equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        private boolean kw2(String w1, String w2) {
            if (pos + 1 < toks.size() && toks.get(pos).equalsIgnoreCase(w1) && toks.get(pos + 1).equalsIgnoreCase(w2)) {
                pos += 2;
                return true;
            }
            return false;
        }

        private void expect(String t) {
            if (!kw(t)) {
                throw new IllegalArgumentException("expected " + t + " in '" + text + "' at " + peek());
            }
        }

        Expr or() {
            Expr e = and();
            while (kw("or")) {
                e = node("or", null, e, and());
            }
            return e;
        }

        Expr and() {
            Expr e = not();
            while (kw("and")) {
                e = node("and", null, e, not());
            }
            return e;
        }

        Expr not() {
            if (kw("not")) {
                return node("not", null, not());
            }
            return cmp();
        }

        Expr cmp() {
            Expr l = add();
            String t = peek();
            if (t == null) {
                return l;
            }
            if (kw2("is", "null")) {
                return node("isnull", null, l);
            }
            if (pos + 2 < toks.size() && toks.get(pos).equalsIgnoreCase("is") && toks.get(pos + 1).equalsIgnoreCase("not")
                    && toks.get(pos + 2).equalsIgnoreCase("null")) {
                pos += 3;
                return node("isnotnull", null, l);
            }
            if (kw("in")) {
                return inList("in", l);
            }
            if (kw2("not", "in")) {
                return inList("notin", l);
            }
            if (kw("like")) {
                return node("cmp", "like", l, add());
            }
            if (kw2("not", "like")) {
                return node("cmp", "not like", l, add());
            }
            if ("=".equals(t) || "!=".equals(t) || ">".equals(t) || ">=".equals(t) || "<".equals(t) || "<=".equals(t)) {
                pos++;
                return node("cmp", t, l, add());
            }
            return l;
        }

        Expr inList(String kind, Expr l) {
            List<Expr> list = new ArrayList<>();
            list.add(l);
            if ("(".equals(peek())) {
                pos++;
                if (!")".equals(peek())) {
                    list.add(add());
                    while (kw(",")) {
                        list.add(add());
                    }
                }
                expect(")");
            } else {
                list.add(primary());
            }
            return new Expr(kind, null, list);
        }

        Expr add() {
            Expr e = mul();
            while ("+".equals(peek()) || "-".equals(peek())) {
                String op = toks.get(pos++);
                e = node("arith", op, e, mul());
            }
            return e;
        }

        Expr mul() {
            Expr e = primary();
            while ("*".equals(peek()) || "/".equals(peek())) {
                String op = toks.get(pos++);
                e = node("arith", op, e, primary());
            }
            return e;
        }

        Expr primary() {
            String t = peek();
            if (t == null) {
                throw new IllegalArgumentException("unexpected end of '" + text + "'");
            }
            pos++;
            if ("(".equals(t)) {
                Expr e = or();
                expect(")");
                return e;
            }
            if ("-".equals(t)) {
                return node("neg", null, primary());
            }
            if ("?".equals(t)) {
                return node("lit", nextParam < params.length ? params[nextParam++] : null);
            }
            if (t.startsWith("'")) {
                return node("lit", t.substring(1));
            }
            if (t.startsWith("#")) {
                return node("lit", new BigDecimal(t.substring(1)));
            }
            if ("null".equalsIgnoreCase(t)) {
                return node("lit", null);
            }
            if ("true".equalsIgnoreCase(t)) {
                return node("lit", Boolean.TRUE);
            }
            if ("false".equalsIgnoreCase(t)) {
                return node("lit", Boolean.FALSE);
            }
            if ("case".equalsIgnoreCase(t)) {
                List<Expr> parts = new ArrayList<>();
                while (kw("when")) {
                    parts.add(or());
                    expect("then");
                    parts.add(or());
                }
                if (kw("else")) {
                    parts.add(or());
                }
                expect("end");
                return new Expr("case", null, parts);
            }
            return node("name", t);
        }
    }
}
