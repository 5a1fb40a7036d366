package kd.drp.mdr.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class QueryUtil {

    /**
     * The distinct values of one field over the rows that pass the filters.
     */
    public static Set<Object> querySingleCol(String entity, String field, QFilter[] filters) {
        Set<Object> values = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, field, filters)) {
            values.add(row.get(field));
        }
        return values;
    }
}
