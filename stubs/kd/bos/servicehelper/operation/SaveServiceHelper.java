// Stand-in for the kd.bos platform: stores records in the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.InMemoryStore;

public class SaveServiceHelper {

    /** Gives new records and entry rows their ids and stores them. */
    public static DynamicObject[] save(DynamicObject[] records) {
        return InMemoryStore.save(records);
    }
}
