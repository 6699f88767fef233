// Stand-in for the platform's join builder: leftJoin(ds).on(a, b).select(...).finish().
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftItems;
    private String[] rightItems;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    /** Items read from either side; a name both sides have is taken from the matched right row (but a right key from the left). */
    public JoinDataSet select(String[] items) {
        this.leftItems = items;
        this.rightItems = null;
        return this;
    }

    /** Items of the left side, then items of the right side (null when no right row matched). */
    public JoinDataSet select(String[] leftItems, String[] rightItems) {
        this.leftItems = leftItems;
        this.rightItems = rightItems;
        return this;
    }

    public DataSet finish() {
        List<String> names = new ArrayList<>();
        List<Expr> lexprs = new ArrayList<>();
        List<Expr> rexprs = new ArrayList<>();
        String[] lItems = leftItems != null ? leftItems : left.names.toArray(new String[0]);
        String[] rItems = rightItems != null ? rightItems : (leftItems == null ? right.names.toArray(new String[0]) : new String[0]);
        for (String item : lItems) {
            String[] p = DataSet.splitAlias(item);
            names.add(p[1]);
            lexprs.add(Expr.parse(p[0]));
        }
        for (String item : rItems) {
            String[] p = DataSet.splitAlias(item);
            names.add(p[1]);
            rexprs.add(Expr.parse(p[0]));
        }
        boolean combined = leftItems != null && rightItems == null;
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.rows) {
            List<Object[]> matched = new ArrayList<>();
            for (Object[] r : right.rows) {
                if (match(l, r)) {
                    matched.add(r);
                }
            }
            if (matched.isEmpty()) {
                matched.add(null);
            }
            for (Object[] r : matched) {
                Object[] row = new Object[names.size()];
                Expr.Resolver lres = combined ? combinedResolver(l, r) : left.resolver(l);
                Expr.Resolver rres = r == null ? name -> Collections.singletonList(null) : right.resolver(r);
                for (int i = 0; i < lexprs.size(); i++) {
                    row[i] = lexprs.get(i).eval(lres);
                }
                for (int i = 0; i < rexprs.size(); i++) {
                    row[lexprs.size() + i] = rexprs.get(i).eval(rres);
                }
                out.add(row);
            }
        }
        return new DataSet(names, out);
    }

    private boolean match(Object[] l, Object[] r) {
        for (String[] k : keys) {
            Integer c = Expr.compare(l[Row.indexOf(left.names, k[0])], r[Row.indexOf(right.names, k[1])]);
            if (c == null || c != 0) {
                return false;
            }
        }
        return true;
    }

    private Expr.Resolver combinedResolver(final Object[] l, final Object[] r) {
        return name -> {
            int li = Row.indexOf(left.names, name);
            int ri = Row.indexOf(right.names, name);
            boolean rightKey = false;
            for (String[] k : keys) {
                rightKey |= k[1].equalsIgnoreCase(name);
            }
            if (ri >= 0 && (li < 0 || (r != null && !rightKey))) {
                return Collections.singletonList(r == null ? null : r[ri]);
            }
            if (li >= 0) {
                return Collections.singletonList(l[li]);
            }
            throw new IllegalArgumentException("no column " + name + " in " + left.names + " or " + right.names);
        };
    }
}
