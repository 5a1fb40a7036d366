// Stand-in for the kd.bos platform: the few SQL shapes the library sends, run over the in-memory store.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;

/**
 * SELECT fields [AS alias] and SUM(field) FROM t [WHERE c AND c ...] [GROUP BY ...] [ORDER BY ...];
 * UPDATE t SET col = ? | col = col + ? | col = literal, ... [WHERE ...]; INSERT INTO t (cols)
 * VALUES (...). A table is an entity, or a table of the metadata file mapped to an entity or one of
 * its entries; by default a column drops its leading F and is lower case, FID is the record's id and
 * FEntryId the entry row's id.
 */
final class SqlEngine {

    private static final Pattern TOKEN =
        Pattern.compile("\\s*('(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.]*|<=|>=|<>|!=|[=<>?(),+*])");

    private final List<String> tokens = new ArrayList<>();
    private final Object[] params;
    private int pos;
    private int param;
    private String entity;
    private String entry;
    private Map<String, String> columns;
    private boolean mapped;

    private SqlEngine(String sql, Object[] params) {
        Matcher m = TOKEN.matcher(sql);
        while (m.lookingAt()) {
            tokens.add(m.group(1));
            m.region(m.end(), sql.length());
        }
        // Text that the tokenizer cannot read makes the statement fail with
        // IllegalArgumentException, whereas a database parses full SQL.
        if (!sql.substring(m.regionStart()).isBlank()) {
            throw new IllegalArgumentException("unsupported SQL near: " + sql.substring(m.regionStart()));
        }
        this.params = params == null ? new Object[0] : params;
    }

    static List<Map<String, Object>> query(String sql, Object[] params) {
        return new SqlEngine(sql, params).select();
    }

    /**
     * Only INSERT and UPDATE are run here; a DELETE or any other statement fails at
     * expect("update") with IllegalArgumentException, where a database would execute it.
     */
    static int update(String sql, Object[] params) {
        SqlEngine engine = new SqlEngine(sql, params);
        if (engine.accept("insert")) {
            return engine.insert();
        }
        engine.expect("update");
        return engine.updateRows();
    }

    private List<Map<String, Object>> select() {
        expect("select");
        List<String[]> fields = new ArrayList<>();
        Set<String> sums = new HashSet<>();
        do {
            // SUM is the only aggregate read; COUNT, MAX or any other function leaves "(" where
            // FROM is expected, and the parse fails, unlike standard SQL.
            boolean sum = accept("sum");
            if (sum) {
                expect("(");
            }
            String column = next();
            if (sum) {
                expect(")");
            }
            accept("as");
            String alias = isAlias() ? next().toLowerCase() : column.toLowerCase();
            if (sum) {
                sums.add(alias);
            }
            fields.add(new String[] {column, alias});
        } while (accept(","));
        expect("from");
        table(next());
        fields.forEach(f -> f[0] = path(f[0]));
        QFilter[] filters = where();
        List<String> groups = new ArrayList<>();
        if (accept("group")) {
            expect("by");
            do {
                String path = path(next());
                fields.stream().filter(f -> f[0].equals(path)).forEach(f -> groups.add(f[1]));
            } while (accept(","));
        }
        StringBuilder order = new StringBuilder();
        if (accept("order")) {
            expect("by");
            do {
                order.append(order.length() > 0 ? "," : "").append(path(next()));
                if (accept("desc")) {
                    order.append(" desc");
                } else {
                    accept("asc");
                }
            } while (accept(","));
        }
        StringBuilder spec = new StringBuilder();
        fields.forEach(f -> spec.append(spec.length() > 0 ? "," : "").append(f[0]).append(' ').append(f[1]));
        List<Map<String, Object>> rows =
            InMemoryStore.query(entity, spec.toString(), filters, order.length() > 0 ? order.toString() : null);
        return sums.isEmpty() && groups.isEmpty() ? rows : aggregate(rows, groups, sums);
    }

    /**
     * Without GROUP BY, every row falls under one empty key, so no input rows give an empty list;
     * a standard SQL SUM with no GROUP BY over no rows gives one row holding NULL.
     */
    private static List<Map<String, Object>> aggregate(List<Map<String, Object>> rows, List<String> groups,
        Set<String> sums) {
        Map<List<Object>, Map<String, Object>> grouped = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            List<Object> key = new ArrayList<>();
            groups.forEach(g -> key.add(row.get(g)));
            Map<String, Object> total = grouped.get(key);
            if (total == null) {
                total = new LinkedHashMap<>(row);
                for (String sum : sums) {
                    total.put(sum, decimal(row.get(sum)));
                }
                grouped.put(key, total);
            } else {
                for (String sum : sums) {
                    total.put(sum, ((BigDecimal) total.get(sum)).add(decimal(row.get(sum))));
                }
            }
        }
        return new ArrayList<>(grouped.values());
    }

    private int updateRows() {
        table(next());
        expect("set");
        List<Object[]> assigns = new ArrayList<>();
        do {
            String path = path(next());
            expect("=");
            boolean add = false;
            if (isColumn()) {
                next();
                expect("+");
                add = true;
            }
            assigns.add(new Object[] {path, add, value()});
        } while (accept(","));
        QFilter[] filters = where();
        Set<String> paths = new HashSet<>();
        assigns.forEach(a -> paths.add((String) a[0]));
        for (QFilter filter : filters) {
            filter.collectProperties(paths);
        }
        int count = 0;
        for (DynamicObject record : InMemoryStore.records(entity)) {
            for (Map<String, DynamicObject> scope : InMemoryStore.scopes(record, paths)) {
                boolean passes = true;
                for (QFilter filter : filters) {
                    passes &= filter.test(p -> InMemoryStore.read(record, scope, p));
                }
                if (!passes || entry != null && scope.get(entry) == null) {
                    continue;
                }
                for (Object[] assign : assigns) {
                    String path = (String) assign[0];
                    Object value = (Boolean) assign[1]
                        ? decimal(InMemoryStore.read(record, scope, path)).add(decimal(assign[2])) : assign[2];
                    InMemoryStore.write(record, scope, path, value);
                }
                count++;
            }
        }
        return count;
    }

    private int insert() {
        expect("into");
        table(next());
        List<String> paths = new ArrayList<>();
        expect("(");
        do {
            paths.add(path(next()));
        } while (accept(","));
        expect(")");
        expect("values");
        expect("(");
        // Only one VALUES tuple is read, and saving gives the record a new id when no FID is
        // supplied, which a plain SQL INSERT does not do by itself.
        DynamicObject record = new DynamicObject(new DataEntityType(entity));
        for (String path : paths) {
            record.values.put(path, value());
            accept(",");
        }
        expect(")");
        InMemoryStore.save(new DynamicObject[] {record});
        return 1;
    }

    private QFilter[] where() {
        List<QFilter> filters = new ArrayList<>();
        if (accept("where")) {
            do {
                String path = path(next());
                String op = next().toLowerCase();
                Object value;
                if ("in".equals(op)) {
                    List<Object> values = new ArrayList<>();
                    expect("(");
                    do {
                        values.add(value());
                    } while (accept(","));
                    expect(")");
                    value = values;
                } else {
                    value = value();
                }
                filters.add(new QFilter(path, op, value));
            } while (accept("and"));
        }
        if (pos < tokens.size() && !tokens.get(pos).matches("(?i)group|order")) {
            throw new IllegalArgumentException("unsupported SQL at: " + tokens.get(pos));
        }
        return filters.toArray(new QFilter[0]);
    }

    private void table(String name) {
        InMemoryStore.TableMap map = InMemoryStore.TABLE_MAPS.get(name.toLowerCase());
        mapped = map != null;
        entity = mapped ? map.entity : name.toLowerCase();
        entry = mapped ? map.entry : null;
        columns = mapped ? map.columns : Map.of();
    }

    /** The property path of a column of the current table. */
    private String path(String column) {
        String c = column.toLowerCase();
        if (!mapped) {
            return c;
        }
        String target = columns.get(c);
        if (target == null) {
            target = "fid".equals(c) || "fentryid".equals(c) ? c : c.startsWith("f") ? c.substring(1) : c;
        }
        target = target.toLowerCase();
        if ("fid".equals(target)) {
            return "id";
        }
        if ("fentryid".equals(target)) {
            return entry + ".id";
        }
        return entry == null ? target : entry + "." + target;
    }

    private Object value() {
        String token = next();
        if ("?".equals(token)) {
            return params[param++];
        }
        if (token.startsWith("'")) {
            return token.substring(1, token.length() - 1).replace("''", "'");
        }
        return token.contains(".") ? new BigDecimal(token) : (Object) Long.valueOf(token);
    }

    private static BigDecimal decimal(Object value) {
        // A null operand reads as zero here, so "col = col + ?" on an unset value stores the
        // parameter; in standard SQL, NULL plus a number gives NULL.
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    private boolean isColumn() {
        return pos + 1 < tokens.size() && "+".equals(tokens.get(pos + 1));
    }

    private boolean isAlias() {
        return pos < tokens.size() && tokens.get(pos).matches("[A-Za-z_]\\w*")
            && !tokens.get(pos).matches("(?i)from");
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("SQL ends too early");
        }
        return tokens.get(pos++);
    }

    private boolean accept(String word) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException("SQL expects " + word + " at " + (pos < tokens.size() ? tokens.get(pos) : "end"));
        }
    }
}
