package kd.drp.mdr.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ItemUtil {

    /**
     * The first mdr_item_info row that passes the filter, with the given fields, or null.
     */
    public static DynamicObject getInfoByQFilter(QFilter filter, String fields) {
        return QueryServiceHelper.queryOne("mdr_item_info", fields, filter.toArray());
    }

    /**
     * The ids of the units of the item's material: its base unit and its multi-measure units.
     */
    public static Set<Object> queryAllUnit(Object itemid) {
        Set<Object> unitids = new HashSet<>();
        DynamicObject item = getInfoByQFilter(new QFilter("id", "=", itemid), "material");
        if (item == null) {
            return unitids;
        }
        Object materialid = item.get("material");
        DynamicObject material = QueryServiceHelper.queryOne("bd_material", "baseunit",
                new QFilter("id", "=", materialid).toArray());
        if (material != null && material.get("baseunit") != null) {
            unitids.add(material.get("baseunit"));
        }
        unitids.addAll(QueryUtil.querySingleCol("bd_multimeasureunit", "measureunitid",
                new QFilter("materialid", "=", materialid).toArray()));
        return unitids;
    }
}
