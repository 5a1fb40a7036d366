// Stand-in for the kd.bos platform: SQL statements run over the in-memory store.
package kd.bos.db;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.InMemoryStore;
import kd.bos.exception.KDException;

public class DB {

    /**
     * The route is ignored here, and every statement runs against the single in-memory store
     * rather than the database the route names.
     */
    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        Object[] values = new Object[params == null ? 0 : params.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = params[i].getValue();
        }
        try {
            return handler.handle(resultSet(InMemoryStore.sqlQuery(sql, values)));
        } catch (Exception e) {
            throw new KDException(e.getMessage());
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return InMemoryStore.sqlUpdate(sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = InMemoryStore.sqlUpdate(sql, paramsList.get(i));
        }
        return counts;
    }

    /**
     * A forward-only java.sql.ResultSet over the rows: next, close, wasNull and the getters by
     * column label or 1-based index.
     */
    private static ResultSet resultSet(List<Map<String, Object>> rows) {
        int[] cursor = {-1};
        Object[] last = {null};
        return (ResultSet) Proxy.newProxyInstance(DB.class.getClassLoader(), new Class<?>[] {ResultSet.class},
            (proxy, method, args) -> {
                String name = method.getName();
                if ("next".equals(name)) {
                    return ++cursor[0] < rows.size();
                }
                if ("close".equals(name)) {
                    return null;
                }
                if ("wasNull".equals(name)) {
                    return last[0] == null;
                }
                // Only next, close, wasNull and one-argument getters are answered here, and any
                // other ResultSet method, such as getMetaData or a two-argument getObject, throws
                // UnsupportedOperationException, where a JDBC result set supports it.
                if (!name.startsWith("get") || args == null || args.length != 1) {
                    throw new UnsupportedOperationException("ResultSet." + name);
                }
                Map<String, Object> row = rows.get(cursor[0]);
                Object value = args[0] instanceof Integer ? new ArrayList<>(row.values()).get((Integer) args[0] - 1)
                    : row.get(args[0].toString().toLowerCase());
                last[0] = value;
                switch (name) {
                    case "getString":
                        return value == null ? null : value.toString();
                    case "getLong":
                        return value == null ? 0L : new BigDecimal(value.toString()).longValue();
                    case "getInt":
                        return value == null ? 0 : new BigDecimal(value.toString()).intValue();
                    case "getBigDecimal":
                        return value == null ? null : new BigDecimal(value.toString());
                    default:
                        return value;
                }
            });
    }
}
