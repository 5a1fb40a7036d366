package kd.drp.mdr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Auxiliary attribute values (mdr_item_attrvalue) of items.
 */
public class ItemAttrUtil {

    public static boolean hasAssistAttr(Object itemid) {
        DynamicObject iteminfo = ItemUtil.getInfoByQFilter(new QFilter("id", "=", itemid), "hasattr");
        return iteminfo != null && iteminfo.getBoolean("hasattr");
    }

    /**
     * The id of the item's default attribute value, or null when it has none.
     */
    public static Object getDefaultAttrId(Object itemid) {
        QFilter filter = getAttrFilter(itemid);
        filter.and(new QFilter("isdefault", "=", Boolean.TRUE));
        DynamicObject attr = QueryServiceHelper.queryOne("mdr_item_attrvalue", "id", filter.toArray());
        return attr == null ? null : attr.get("id");
    }

    /**
     * Keeps the attribute values of this item.
     */
    public static QFilter getAttrFilter(Object itemid) {
        return new QFilter("item", "=", itemid);
    }
}
