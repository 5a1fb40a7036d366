// Stand-in for the kd.bos platform: DataSet queries by entity and fields, or by SQL.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.InMemoryStore;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters) {
        return new DataSet(InMemoryStore.query(entity, fields, filters, null));
    }

    public DataSet queryDataSet(String algoKey, String sql, Object[] params) {
        return new DataSet(InMemoryStore.sqlQuery(sql, params));
    }
}
