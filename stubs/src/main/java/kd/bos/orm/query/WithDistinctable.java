// Stand-in for the platform's distinct flag of a query.
package kd.bos.orm.query;

public class WithDistinctable {

    private static final WithDistinctable DISTINCT = new WithDistinctable();

    public static WithDistinctable get() {
        return DISTINCT;
    }
}
