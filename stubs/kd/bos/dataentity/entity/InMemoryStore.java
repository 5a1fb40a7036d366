// Stand-in for the kd.bos platform: the one in-memory store that the ORM calls and the SQL calls both see.
package kd.bos.dataentity.entity;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.orm.query.QFilter;

/**
 * Records are kept per entity by id. References are kept as {@link Ref} and read back as they are
 * now. At start and after {@link #reset()} the store reads the project's metadata file
 * (dpm-metadata.json: tables of the SQL, references set by bare id and the ids that new records or
 * entry rows start with) and runs its preset-data script (dpm-preset-data.sql).
 */
public final class InMemoryStore {

    /** A reference to a record, kept by entity and id. */
    public static final class Ref {
        final String entity;
        final Object id;

        public Ref(String entity, Object id) {
            this.entity = entity.toLowerCase();
            this.id = key(id);
        }
    }

    /** How a table of the SQL maps to an entity, or to one entry of it. */
    static final class TableMap {
        String entity;
        String entry;
        Map<String, String> columns = new HashMap<>();
    }

    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000L);

    private static Map<String, LinkedHashMap<Object, DynamicObject>> tables = new HashMap<>();
    static final Map<String, TableMap> TABLE_MAPS = new HashMap<>();
    private static final Map<String, String> REFERENCES = new HashMap<>();
    private static final Map<String, Map<String, Object>> DEFAULTS = new HashMap<>();

    static {
        // The store lives in static memory of this JVM, so its data lasts only as long as the
        // process, unlike the platform's database.
        reset();
    }

    private InMemoryStore() {
    }

    /**
     * Empties the store, then reads the metadata file and runs the preset-data script again.
     */
    public static synchronized void reset() {
        tables = new HashMap<>();
        TABLE_MAPS.clear();
        REFERENCES.clear();
        DEFAULTS.clear();
        try {
            JsonNode metadata = new ObjectMapper().readTree(resource("dpm-metadata.json"));
            metadata.path("tables").fields().forEachRemaining(t -> {
                TableMap map = new TableMap();
                map.entity = t.getValue().path("entity").asText().toLowerCase();
                map.entry = t.getValue().has("entry") ? t.getValue().path("entry").asText().toLowerCase() : null;
                t.getValue().path("columns").fields()
                    .forEachRemaining(c -> map.columns.put(c.getKey().toLowerCase(), c.getValue().asText()));
                TABLE_MAPS.put(t.getKey().toLowerCase(), map);
            });
            metadata.path("references").fields()
                .forEachRemaining(r -> REFERENCES.put(r.getKey().toLowerCase(), r.getValue().asText().toLowerCase()));
            metadata.path("defaults").fields().forEachRemaining(d -> {
                Map<String, Object> values = new HashMap<>();
                d.getValue().fields().forEachRemaining(v -> values.put(v.getKey().toLowerCase(), v.getValue().asLong()));
                DEFAULTS.put(d.getKey().toLowerCase(), values);
            });
            for (String statement : resource("dpm-preset-data.sql").split(";\\s*(\\n|$)")) {
                if (!statement.isBlank()) {
                    SqlEngine.update(statement, new Object[0]);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the store's metadata", e);
        }
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = InMemoryStore.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("missing resource " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static synchronized List<Map<String, Object>> sqlQuery(String sql, Object[] params) {
        return SqlEngine.query(sql, params);
    }

    public static synchronized int sqlUpdate(String sql, Object[] params) {
        return SqlEngine.update(sql, params);
    }

    public static long genId() {
        return IDS.incrementAndGet();
    }

    static String referenceOf(String path) {
        return REFERENCES.get(path.toLowerCase());
    }

    /** The ids a new record or entry row of the type starts with. */
    static Map<String, Object> defaultsOf(String type) {
        return DEFAULTS.getOrDefault(type, Map.of());
    }

    /** One key for a pk given as Integer, Long, numeric String or record. */
    static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).values.get("id");
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).trim().matches("-?\\d+")) {
            return Long.parseLong(((String) pk).trim());
        }
        return pk;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity.toLowerCase(), k -> new LinkedHashMap<>());
    }

    static DynamicObject stored(Ref ref) {
        return table(ref.entity).get(ref.id);
    }

    static DynamicObject loadCopy(Ref ref) {
        DynamicObject record = stored(ref);
        return record == null ? null : copy(record);
    }

    public static synchronized DynamicObject loadCopy(String entity, Object pk) {
        DynamicObject record = table(entity).get(key(pk));
        return record == null ? null : copy(record);
    }

    /** A copy of the stored record with this pk, whatever its entity; null when there is none. */
    public static synchronized DynamicObject loadCopy(Object pk) {
        for (Map<Object, DynamicObject> records : tables.values()) {
            if (records.containsKey(key(pk))) {
                return copy(records.get(key(pk)));
            }
        }
        return null;
    }

    private static DynamicObject copy(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> e : source.values.entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getRowType());
                rows.forEach(row -> copied.add(copy(row)));
                value = copied;
            } else if (value instanceof DynamicObject) {
                value = copy((DynamicObject) value);
            }
            target.values.put(e.getKey(), value);
        }
        return target;
    }

    /**
     * Gives records and entry rows without an id a new one, numbers entry rows' unset seq 1..n and
     * stores the records; references to saved records are kept by id.
     */
    public static synchronized DynamicObject[] save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            prepare(record);
            DynamicObject stored = toStored(record);
            table(record.getDataEntityType().getName()).put(key(record.values.get("id")), stored);
        }
        return records;
    }

    private static void prepare(DynamicObject record) {
        Object id = record.values.get("id");
        if (id == null || key(id).equals(0L)) {
            record.values.put("id", genId());
        }
        for (Object value : record.values.values()) {
            if (value instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row.getInt("seq") == 0) {
                        row.values.put("seq", seq);
                    }
                    seq++;
                    prepare(row);
                }
            }
        }
    }

    private static DynamicObject toStored(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> e : source.values.entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection stored = new DynamicObjectCollection(rows.getRowType());
                rows.forEach(row -> stored.add(toStored(row)));
                value = stored;
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                Object id = ref.values.get("id");
                value = id == null ? toStored(ref) : new Ref(ref.getDataEntityType().getName(), id);
            } else if ("id".equals(e.getKey())) {
                value = key(value);
            }
            target.values.put(e.getKey(), value);
        }
        return target;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> found = find(entity, filters, null);
        found.forEach(record -> table(entity).remove(record.values.get("id")));
        return found.size();
    }

    public static synchronized int delete(String entity, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            count += table(entity).remove(key(pk)) == null ? 0 : 1;
        }
        return count;
    }

    /** Copies of the records with at least one row passing the filters, in order. */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> copies = new ArrayList<>();
        find(entity, filters, orderBy).forEach(record -> copies.add(copy(record)));
        return copies;
    }

    private static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        Set<String> paths = new HashSet<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            filter.collectProperties(paths);
        }
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : table(entity).values()) {
            if (scopes(record, paths).stream().anyMatch(scope -> passes(record, scope, filters))) {
                found.add(record);
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            List<Object[]> keyed = new ArrayList<>();
            found.forEach(record -> keyed.add(new Object[] {record, record, new HashMap<String, DynamicObject>()}));
            sort(keyed, orderBy);
            found.clear();
            keyed.forEach(k -> found.add((DynamicObject) k[0]));
        }
        return found;
    }

    /**
     * Flat rows of the selected fields ("path", "path as alias", "path alias"); fields and filters
     * that name an entry give one row per entry row.
     */
    public static synchronized List<Map<String, Object>> query(String entity, String fields, QFilter[] filters,
        String orderBy) {
        List<String[]> selected = parseFields(fields);
        Set<String> paths = new HashSet<>();
        selected.forEach(f -> paths.add(f[0]));
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            filter.collectProperties(paths);
        }
        if (orderBy != null) {
            for (String order : orderBy.split(",")) {
                paths.add(order.trim().split("\\s+")[0].toLowerCase());
            }
        }
        List<Object[]> keyed = new ArrayList<>();
        for (DynamicObject record : table(entity).values()) {
            for (Map<String, DynamicObject> scope : scopes(record, paths)) {
                if (passes(record, scope, filters)) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    selected.forEach(f -> row.put(f[1], read(record, scope, f[0])));
                    keyed.add(new Object[] {row, record, scope});
                }
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            sort(keyed, orderBy);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        keyed.forEach(k -> rows.add((Map<String, Object>) k[0]));
        return rows;
    }

    /** A query row holding the values as they are. */
    public static DynamicObject flatRow(DataEntityType type, Map<String, Object> values) {
        DynamicObject row = new DynamicObject(type);
        row.values.putAll(values);
        return row;
    }

    static List<String[]> parseFields(String fields) {
        List<String[]> selected = new ArrayList<>();
        for (String field : fields.split(",")) {
            String[] words = field.trim().toLowerCase().split("\\s+(as\\s+)?");
            selected.add(new String[] {words[0], words[words.length - 1]});
        }
        return selected;
    }

    /** Sorts {row or record, record, scope} triples by "path [desc]" keys. */
    @SuppressWarnings("unchecked")
    private static void sort(List<Object[]> keyed, String orderBy) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String item : orderBy.split(",")) {
            String[] words = item.trim().toLowerCase().split("\\s+");
            Comparator<Object[]> one = Comparator.comparing(k -> k[0] instanceof Map
                && ((Map<String, Object>) k[0]).containsKey(words[0]) ? ((Map<String, Object>) k[0]).get(words[0])
                    : read((DynamicObject) k[1], (Map<String, DynamicObject>) k[2], words[0]),
                Comparator.nullsFirst(InMemoryStore::compare));
            order = order.thenComparing(words.length > 1 && "desc".equals(words[1]) ? one.reversed() : one);
        }
        keyed.sort(order);
    }

    private static boolean passes(DynamicObject record, Map<String, DynamicObject> scope, QFilter[] filters) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.test(path -> read(record, scope, path))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every combination of one row per entry that the paths name; an empty entry gives a null row.
     */
    static List<Map<String, DynamicObject>> scopes(DynamicObject record, Collection<String> paths) {
        List<Map<String, DynamicObject>> scopes = new ArrayList<>();
        scopes.add(new HashMap<>());
        Set<String> entries = new HashSet<>();
        for (String path : paths) {
            String head = path.toLowerCase().split("\\.")[0];
            if (record.values.get(head) instanceof DynamicObjectCollection && entries.add(head)) {
                List<DynamicObject> rows = new ArrayList<>((DynamicObjectCollection) record.values.get(head));
                if (rows.isEmpty()) {
                    rows.add(null);
                }
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                for (Map<String, DynamicObject> scope : scopes) {
                    for (DynamicObject row : rows) {
                        Map<String, DynamicObject> grown = new HashMap<>(scope);
                        grown.put(head, row);
                        next.add(grown);
                    }
                }
                scopes = next;
            }
        }
        return scopes;
    }

    /**
     * Reads a path of a stored record within a scope of entry rows; a reference read bare gives its
     * id.
     */
    static Object read(DynamicObject record, Map<String, DynamicObject> scope, String path) {
        String[] parts = path.toLowerCase().split("\\.");
        Object current = record;
        int i = 0;
        if (scope.containsKey(parts[0])) {
            current = scope.get(parts[0]);
            i = 1;
        }
        for (; i < parts.length; i++) {
            if (current == null) {
                return null;
            }
            if (current instanceof Ref) {
                if ("id".equals(parts[i])) {
                    current = ((Ref) current).id;
                    continue;
                }
                current = stored((Ref) current);
            }
            if (current instanceof DynamicObject) {
                current = ((DynamicObject) current).values.get(parts[i]);
            } else if (!"id".equals(parts[i])) {
                return null;
            }
        }
        if (current instanceof Ref) {
            return ((Ref) current).id;
        }
        if (current instanceof DynamicObject) {
            return ((DynamicObject) current).values.get("id");
        }
        return current instanceof DynamicObjectCollection ? null : current;
    }

    /** Writes a path of a stored record within a scope: the first part may name an entry row. */
    static void write(DynamicObject record, Map<String, DynamicObject> scope, String path, Object value) {
        String[] parts = path.toLowerCase().split("\\.", 2);
        if (parts.length == 2 && scope.get(parts[0]) != null) {
            scope.get(parts[0]).values.put(parts[1], value);
        } else {
            record.values.put(path.toLowerCase(), value);
        }
    }

    static Collection<DynamicObject> records(String entity) {
        return table(entity).values();
    }

    /** A copy of every table, for a transaction to restore. */
    public static synchronized Object snapshot() {
        Map<String, LinkedHashMap<Object, DynamicObject>> copy = new HashMap<>();
        tables.forEach((name, records) -> {
            LinkedHashMap<Object, DynamicObject> copied = new LinkedHashMap<>();
            records.forEach((id, record) -> copied.put(id, copy(record)));
            copy.put(name, copied);
        });
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, LinkedHashMap<Object, DynamicObject>>) snapshot;
    }

    /**
     * Compares two values: Boolean true/false equal "1"/"0", numbers by value, a Date with a
     * "yyyy-MM-dd HH:mm:ss" text, a record by its pk; null equals only null.
     */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = a instanceof Date ? (Date) a : parseDate(a.toString());
            Date y = b instanceof Date ? (Date) b : parseDate(b.toString());
            return x == null || y == null ? text(a).compareTo(text(b)) : x.compareTo(y);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return text(a).compareTo(text(b));
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).values.get("id");
        }
        if (value instanceof Ref) {
            return ((Ref) value).id;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value instanceof Character ? value.toString() : value;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number || value instanceof String && value.toString().trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(value.toString().trim());
        }
        return null;
    }

    public static String text(Object value) {
        Object plain = plain(value);
        return plain == null ? null : plain.toString();
    }

    /** Reads "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; other text gives null. */
    public static Date parseDate(String text) {
        for (String pattern : Arrays.asList("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                return format.parse(text.trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
