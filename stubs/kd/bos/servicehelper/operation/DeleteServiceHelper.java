// Stand-in for the kd.bos platform: deletes records of the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DataEntityType;
import kd.bos.dataentity.entity.InMemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** Deletes the records passing the filters; null filters delete all. */
    public static int delete(String entity, QFilter[] filters) {
        return InMemoryStore.delete(entity, filters);
    }

    /** Deletes by pks, or by the records themselves. */
    public static int delete(DataEntityType type, Object[] pks) {
        return InMemoryStore.delete(type.getName(), pks);
    }
}
