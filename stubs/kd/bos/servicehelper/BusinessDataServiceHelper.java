// Stand-in for the kd.bos platform: whole records of the in-memory store, as copies.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.InMemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Loads return copies, so a loaded record changes nothing until it is saved; the field lists are
 * not needed to read any field.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(new DataEntityType(entity));
    }

    /** The records with at least one row passing the filters. */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return InMemoryStore.load(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** The records of these pks that exist, in the order given. */
    public static DynamicObject[] load(Object[] pks, DataEntityType type) {
        List<DynamicObject> records = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject record = loadSingle(pk, type.getName());
            if (record != null) {
                records.add(record);
            }
        }
        return records.toArray(new DynamicObject[0]);
    }

    /** Null when absent. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return InMemoryStore.loadCopy(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    /** pk -> record. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        for (DynamicObject record : load(entity, fields, filters)) {
            records.put(record.getPkValue(), record);
        }
        return records;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters);
    }

    public static void delete(DataEntityType type, Object[] pks) {
        InMemoryStore.delete(type.getName(), pks);
    }
}
