/*
 * Looks up sellable item ids for one owner by adding an owner match to the shared
 * audited-and-enabled filter and reading the id column of mdr_item_info.
 */
package kd.drp.mdr.common.itemcontrol;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.drp.mdr.common.f7.F7Utils;
import kd.drp.mdr.common.util.QueryUtil;

public class ItemSaleControlUtil {

    /**
     * The ids of the owner's audited, enabled items.
     */
    public static Set<Object> getAllCanSaleItemIdsByDefaultFilter(Object ownerid) {
        QFilter filter = F7Utils.getCommonStatusFilter();
        filter.and(new QFilter("owner", "=", ownerid));
        return QueryUtil.querySingleCol("mdr_item_info", "id", filter.toArray());
    }
}
