// Stand-in for the kd.bos platform: one record (or entry row) as a map of case-insensitive properties.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values are plain values, other records (references), entry collections, or references kept by id
 * ({@link InMemoryStore.Ref}) that are read back as a fresh copy of the referenced record.
 */
public class DynamicObject {

    private final DataEntityType type;

    final Map<String, Object> values = new LinkedHashMap<>();

    /** References already read through this object, so repeated reads give the same record. */
    private final Map<String, DynamicObject> resolved = new HashMap<>();

    /** A new record or entry row starts with the ids that the metadata file gives its type. */
    public DynamicObject(DataEntityType type) {
        this.type = type;
        values.putAll(InMemoryStore.defaultsOf(type.getName()));
    }

    public DataEntityType getDataEntityType() {
        return type;
    }

    /**
     * A name that is not a property itself is walked through references: "customerrange.id",
     * "resulttype.metadata.number". "x.id" on a property holding a bare id gives that id.
     */
    public Object get(String name) {
        String key = name.toLowerCase();
        if (values.containsKey(key)) {
            return read(key);
        }
        int dot = key.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String head = key.substring(0, dot);
        String rest = key.substring(dot + 1);
        Object raw = values.get(head);
        if (raw instanceof InMemoryStore.Ref && "id".equals(rest)) {
            return ((InMemoryStore.Ref) raw).id;
        }
        Object value = read(head);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).get(rest);
        }
        return value != null && !(value instanceof DynamicObjectCollection) && "id".equals(rest) ? value : null;
    }

    private Object read(String key) {
        Object value = values.get(key);
        if (!(value instanceof InMemoryStore.Ref)) {
            return value;
        }
        DynamicObject target = resolved.get(key);
        if (target == null) {
            target = InMemoryStore.loadCopy((InMemoryStore.Ref) value);
            resolved.put(key, target);
        }
        return target;
    }

    /**
     * A bare id set on a property that the metadata file names as a reference is kept as that
     * reference.
     */
    public void set(String name, Object value) {
        String key = name.toLowerCase();
        String refEntity = InMemoryStore.referenceOf(type.getName() + "." + key);
        if (refEntity != null && value != null && !(value instanceof DynamicObject)) {
            value = new InMemoryStore.Ref(refEntity, value);
        }
        values.put(key, value);
        resolved.remove(key);
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public ILocaleString getLocaleString(String name) {
        return () -> getString(name);
    }

    public int getInt(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return value == null ? 0 : toDecimal(value).intValue();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? 0L : toDecimal(value).longValue();
    }

    /** Boolean true, "1" and "true" read as true. */
    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    /** An unset value reads as ZERO. */
    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || "".equals(value) ? BigDecimal.ZERO : toDecimal(value);
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        return InMemoryStore.parseDate(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /**
     * An entry that was never set reads as a new empty collection, kept on this record.
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String key = name.toLowerCase();
        Object value = values.get(key);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DataEntityType(type.getName() + "." + key));
        values.put(key, rows);
        return rows;
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }

    @Override
    public String toString() {
        return type.getName() + "#" + values.get("id");
    }
}
