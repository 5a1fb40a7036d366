// Stand-in for the kd.bos platform: flat query rows keyed by the selected names or their aliases.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.InMemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        DataEntityType type = new DataEntityType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(type);
        for (Map<String, Object> values : InMemoryStore.query(entity, fields, filters, orderBy)) {
            rows.add(InMemoryStore.flatRow(type, values));
        }
        return rows;
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
