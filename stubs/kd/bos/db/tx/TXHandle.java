// Stand-in for the kd.bos platform: an open transaction; marked for rollback, it undoes its writes on close.
package kd.bos.db.tx;

import kd.bos.dataentity.entity.InMemoryStore;

public class TXHandle implements AutoCloseable {

    private final Object snapshot = InMemoryStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            InMemoryStore.restore(snapshot);
        }
    }
}
