// Stand-in for the platform's transaction handle: on close, a transaction marked for rollback restores the store.
package kd.bos.db.tx;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.DataStore;

public class TXHandle implements AutoCloseable {

    private final Map<String, List<DynamicObject>> snapshot;
    private boolean rollback;

    TXHandle() {
        snapshot = DataStore.get().snapshot();
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            DataStore.get().restore(snapshot);
        }
    }
}
