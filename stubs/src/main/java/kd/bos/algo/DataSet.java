// Stand-in for the platform's data set: named columns and rows in memory; filter / join / select build new ones.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {

    final List<String> names;
    final List<Object[]> rows;

    public DataSet(List<String> names, List<Object[]> rows) {
        this.names = new ArrayList<>(names);
        this.rows = rows;
    }

    /**
     * Iteration here can be repeated over the same rows, while the platform's DataSet can be read
     * only once, which is why it offers copy.
     */
    @Override
    public Iterator<Row> iterator() {
        final Iterator<Object[]> it = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new Row(names, it.next());
            }
        };
    }

    public DataSet copy() {
        List<Object[]> copy = new ArrayList<>();
        for (Object[] r : rows) {
            copy.add(r.clone());
        }
        return new DataSet(names, copy);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    Expr.Resolver resolver(final Object[] row) {
        return name -> {
            int i = Row.indexOf(names, name);
            if (i < 0) {
                throw new IllegalArgumentException("no column " + name + " in " + names);
            }
            return Collections.singletonList(row[i]);
        };
    }

    /** Rows for which the expression holds, e.g. "a=(true) and b!=0", "c in (1,2)", "d not in (3)". */
    public DataSet filter(String expression) {
        Expr e = Expr.parse(expression);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (Expr.truth(e.eval(resolver(r)))) {
                out.add(r);
            }
        }
        return new DataSet(names, out);
    }

    /** Adds a column computed by the expression; an existing column of that name is overwritten. */
    public DataSet addField(String expression, String alias) {
        Expr e = Expr.parse(expression);
        List<String> newNames = new ArrayList<>(names);
        int at = Row.indexOf(names, alias);
        if (at < 0) {
            newNames.add(alias);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            Object v = e.eval(resolver(r));
            Object[] nr = at < 0 ? Arrays.copyOf(r, r.length + 1) : r.clone();
            nr[at < 0 ? r.length : at] = v;
            out.add(nr);
        }
        return new DataSet(newNames, out);
    }

    public DataSet removeFields(String... fields) {
        List<Integer> keep = new ArrayList<>();
        List<String> newNames = new ArrayList<>();
        List<String> drop = Arrays.asList(fields);
        for (int i = 0; i < names.size(); i++) {
            if (!drop.contains(names.get(i))) {
                keep.add(i);
                newNames.add(names.get(i));
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            Object[] nr = new Object[keep.size()];
            for (int i = 0; i < nr.length; i++) {
                nr[i] = r[keep.get(i)];
            }
            out.add(nr);
        }
        return new DataSet(newNames, out);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    /**
     * close does nothing in this stub, while the platform's DataSet frees what it holds when
     * closed.
     */
    @Override
    public void close() {
    }

    /** {expression, name} of a select item: a trailing plain word after an expression is its alias. */
    static String[] splitAlias(String item) {
        String s = item.trim();
        String[] words = s.split("\\s+");
        if (words.length >= 2) {
            String last = words[words.length - 1];
            String prev = words[words.length - 2];
            if (isWord(last) && !isKeyword(last) && (isWord(prev) && !isKeyword(prev) || "end".equalsIgnoreCase(prev)
                    || "as".equalsIgnoreCase(prev) || prev.endsWith(")") || prev.endsWith("'"))) {
                String expr = s.substring(0, s.length() - last.length()).trim();
                if (expr.toLowerCase().endsWith(" as")) {
                    expr = expr.substring(0, expr.length() - 3).trim();
                }
                return new String[]{expr, last};
            }
        }
        return new String[]{s, s};
    }

    private static boolean isWord(String w) {
        return w.matches("[A-Za-z_][A-Za-z0-9_.]*");
    }

    private static boolean isKeyword(String w) {
        return Arrays.asList("and", "or", "not", "is", "in", "like", "null", "true", "false", "case", "when", "then",
                "else", "end", "as").contains(w.toLowerCase());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(names.toString());
        for (Object[] r : rows) {
            sb.append('\n').append(Arrays.toString(r));
        }
        return sb.toString();
    }
}
