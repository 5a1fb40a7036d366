// Stand-in for the kd.bos platform: a form data model kept in plain maps.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.InMemoryStore;

/**
 * Data model backed by maps: one for header fields and one per entry row index. Fields never set
 * read as null. An id (Long) set on a field reads back as the stored record with that id, as on the
 * platform; any other value as it is.
 */
public class MapDataModel implements IDataModel {

    private final Map<String, Object> header = new HashMap<>();

    private final Map<Integer, Map<String, Object>> rows = new HashMap<>();

    @Override
    public Object getValue(String key) {
        return header.get(key);
    }

    @Override
    public Object getValue(String key, int index) {
        Map<String, Object> row = rows.get(index);
        return row == null ? null : row.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        header.put(key, record(value));
    }

    @Override
    public void setValue(String key, Object value, int index) {
        rows.computeIfAbsent(index, k -> new HashMap<>()).put(key, record(value));
    }

    private static Object record(Object value) {
        DynamicObject record = value instanceof Long ? InMemoryStore.loadCopy(value) : null;
        return record == null ? value : record;
    }
}
