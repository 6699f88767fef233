// Stand-in for the platform's object-relational query access, over the in-memory store.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.Query;
import kd.bos.orm.query.WithDistinctable;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /**
     * algoKey is ignored here, and any non-null distinct argument means distinct rows.
     */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top, WithDistinctable distinct) {
        Query.Result r = Query.query(entityName, selectFields, filters, orderBy, top, distinct != null);
        return new DataSet(r.names, r.rows);
    }
}
