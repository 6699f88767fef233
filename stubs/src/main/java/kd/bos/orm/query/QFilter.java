// Stand-in for the platform's query filter: conditions over property paths, joined by and/or, evaluated in memory.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * The stub evaluates conditions in memory against data entities, while the platform's filter is
 * turned into the condition of the database query.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final Expr expr;
    private final String exprText;
    /** Each item: {"and" or "or", QFilter}; applied left to right. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
        this.expr = null;
        this.exprText = null;
    }

    private QFilter(String text, Expr expr) {
        this.property = null;
        this.cp = null;
        this.value = null;
        this.expr = expr;
        this.exprText = text;
    }

    /** A filter from a text such as "1 = 2" or "billstatus = 'C' and amount > ?" ('?' takes the next param). */
    public static QFilter of(String text, Object... params) {
        return new QFilter(text, Expr.parse(text, params));
    }

    public QFilter and(QFilter f) {
        if (f != null) {
            nests.add(new Object[]{"and", f});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        if (f != null) {
            nests.add(new Object[]{"or", f});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    /** Stand-in extra: whether a data entity satisfies the filter (a multi-valued path matches when any value does). */
    public boolean test(DynamicObject obj) {
        return test(obj, Collections.<String, DynamicObject>emptyMap());
    }

    /** As test(obj), with entry / multi-basedata rows fixed by path prefix (one query row). */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> bindings) {
        boolean r = testSelf(obj, bindings);
        for (Object[] n : nests) {
            QFilter f = (QFilter) n[1];
            r = "and".equals(n[0]) ? r && f.test(obj, bindings) : r || f.test(obj, bindings);
        }
        return r;
    }

    private boolean testSelf(DynamicObject obj, Map<String, DynamicObject> bindings) {
        if (expr != null) {
            return Expr.truth(expr.eval(name -> Query.resolve(obj, name, bindings)));
        }
        List<Object> vals = Query.resolve(obj, property, bindings);
        String op = cp;
        if (value == null && "=".equals(op)) {
            op = "is null";
        } else if (value == null && ("!=".equals(op) || "<>".equals(op))) {
            op = "is not null";
        }
        for (Object v : vals) {
            if (testValue(op, v)) {
                return true;
            }
        }
        return false;
    }

    private boolean testValue(String op, Object v) {
        switch (op) {
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            case "in":
                return Expr.in(v, Expr.flatten(value));
            case "not in":
                return Expr.notIn(v, Expr.flatten(value));
            case "<>":
                return Expr.test("!=", v, value);
            default:
                return Expr.test(op, v, value);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(expr != null ? exprText : property + " " + cp + (value == null ? "" : " " + valueText()));
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }

    private String valueText() {
        List<Object> vals = Expr.flatten(value);
        if (vals.size() == 1 && !("in".equals(cp) || "not in".equals(cp))) {
            return String.valueOf(vals.get(0));
        }
        return vals.toString().replace('[', '(').replace(']', ')');
    }
}
