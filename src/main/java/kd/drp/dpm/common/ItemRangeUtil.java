/*
 * Turns a promotion item range, a record whose entry rows each name an item class, a brand or a
 * single item (with an optional unit and attribute, and a removed flag), into a set of
 * DetailItemInfo item/unit/attribute triples. parseItemRange takes the explicit item rows itself
 * and calls genFromClassAndBrand to expand class and brand rows through item, unit and attribute
 * queries. It then applies the removed rows. isItemInRange reparses the range on every call.
 * isItemRangeEfective and copyAndCreateNewItemRange read the same entry rows without querying, and
 * a missing unit or attribute is written as 0L throughout.
 */
package kd.drp.dpm.common;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.mdr.common.model.dpm.DetailItemInfo;

public class ItemRangeUtil {
    private static final DBRoute MDR_DBROUTE = new DBRoute("mdr");
    // 只要有一行有效即有效
    public static boolean isItemRangeEfective(DynamicObject itemrange){
        // A row counts when any one of class, brand or item is set; unit, attribute and the
        // removed flag are not looked at, so a range whose only rows are removed rows still
        // returns true, and an empty entry collection returns false.
        DynamicObjectCollection entrys = itemrange.getDynamicObjectCollection("entryentity");
        for(DynamicObject entry : entrys){
            if((entry.get("itemclass") == null && entry.get("itembrand") == null && entry.get("item") == null))
                continue;
            return true;
        }
        return false;
    }

    public static Set parseItemRange(Object rangeid){
        // The field list names exactly the entry fields the overload below reads, so a field added
        // to parsing must also be added here.
        DynamicObject itemrange = BusinessDataServiceHelper.loadSingle(rangeid,"dpm_itemrange",
                "entryentity.itembrand,entryentity.itemclass,entryentity.item," +
                        "entryentity.unit,entryentity.attr,entryentity.isremoved");
        return parseItemRange(itemrange);
    }

    /**
     * The result is built in three steps: rows by class or brand first, then rows that name an
     * item are added, then removed item rows are taken out. Because removals come last, a removed
     * item row wins over every other row. A removed row without a unit or attribute takes out
     * every unit or attribute of its item.
     */
    public static Set<DetailItemInfo> parseItemRange(DynamicObject itemrange){
        DynamicObjectCollection rangeentrys = itemrange.getDynamicObjectCollection("entryentity");
        Set<DetailItemInfo> addDetail = new HashSet<>();
        Set<DetailItemInfo> removeDetail = new HashSet<>();
        for(DynamicObject entry : rangeentrys){
            boolean isremoved = entry.getBoolean("isremoved");
            // Rows naming an item go to the explicit sets; if the same row also has a class or
            // brand, genFromClassAndBrand expands it as well.
            if(entry.get("item") != null){
                DetailItemInfo info = new DetailItemInfo();
                info.setItemid(entry.getDynamicObject("item").getPkValue());
                if(entry.get("unit") != null) {
                    info.setUnitid(entry.getDynamicObject("unit").getPkValue());
                }
                else{
                    // 0L stands for "any unit" in a removed row; in an added row it is stored as
                    // is and matches only a triple whose unit is also 0L.
                    info.setUnitid(0L);
                }
                if(entry.get("attr") != null) {
                    info.setAttrid(entry.getDynamicObject("attr").getPkValue());
                }
                else{
                    info.setAttrid(0L);
                }
                if(isremoved)
                    removeDetail.add(info);
                else
                    addDetail.add(info);
            }
        }
        // genFromClassAndBrand returns a new HashSet, so it can be extended and filtered here in
        // place.
        Set<DetailItemInfo> set = ItemRangeUtil.genFromClassAndBrand(rangeentrys);
        set.addAll(addDetail);
        // Example: removed row (item 5, unit 0, attr 0) drops both (5,7,0) and (5,8,3); removed
        // row (5,7,0) drops (5,7,0) and (5,7,3) but keeps (5,8,3).
        set.removeIf(info -> removeDetail.stream().anyMatch(removed -> removed.getItemid().equals(info.getItemid())
                && (removed.getUnitid().equals(0L) || removed.getUnitid().equals(info.getUnitid()))
                && (removed.getAttrid().equals(0L) || removed.getAttrid().equals(info.getAttrid()))));
        return set;
    }

    public static DynamicObject copyAndCreateNewItemRange(DynamicObject fromrange){
        // Builds a new, unsaved range; only entry rows are copied, and each copied row shares the
        // same referenced class, brand, item, unit and attribute objects as the source row.
        DynamicObject torange = BusinessDataServiceHelper.newDynamicObject("dpm_itemrange");
        DynamicObjectCollection fromcol = fromrange.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection tocol = torange.getDynamicObjectCollection("entryentity");
        for(DynamicObject fromentry : fromcol){
            DynamicObject entry = tocol.addNew();
            entry.set("itemclass",fromentry.get("itemclass"));
            entry.set("itembrand",fromentry.get("itembrand"));
            entry.set("item",fromentry.get("item"));
            entry.set("unit",fromentry.get("unit"));
            entry.set("attr",fromentry.get("attr"));
            entry.set("isremoved",fromentry.get("isremoved"));
        }
        return torange;
    }

    public static boolean isItemInRange(DetailItemInfo item, Object rangeid){
        // Each call reloads and fully expands the range, including its database queries;
        // membership depends on DetailItemInfo's equals and hashCode matching the triples built
        // here.
        Set itemset = ItemRangeUtil.parseItemRange(rangeid);
        return itemset.contains(item);
    }

    /**
     * A row that has both a class and a brand is expanded by class only. Class matching takes the
     * class's longnumber and every longnumber below it, so items in child classes are included too.
     */
    private static Set<DetailItemInfo> genFromClassAndBrand(DynamicObjectCollection rangeentrys){
        //获取所有存在物料品牌和物料分类信息的列
        Set initemidset = new HashSet();       //加入的商品id
        Set removeitemidset = new HashSet();   //剔除的商品id
        Set inmaterialidset = new HashSet();       //加入的材料id
        Set removematerialidset = new HashSet();   //剔除的材料id
        for(DynamicObject entry : rangeentrys){
            // Unlike in parseItemRange, a removed class or brand row takes out whole items, every
            // unit and attribute of them.
            boolean isremoved = entry.getBoolean("isremoved");

            DynamicObjectCollection entryresult = null;
            if(entry.getDynamicObject("itemclass") != null){
                DynamicObject itemclass = entry.getDynamicObject("itemclass");
                // Class matching is by longnumber: "01.02" matches items in "01.02" and in
                // "01.02.05" through the equals or "01.02.%" like filter, but not "01.020".
                String longnumber = QueryServiceHelper.queryOne("mdr_item_class", "longnumber",new QFilter("id", QCP.equals,itemclass.getPkValue()).toArray()).getString("longnumber");
                entryresult = QueryServiceHelper.query("mdr_item_info",
                        "id,material.id",
                        new QFilter("itemclassentity.goodsclasssid.longnumber", QCP.equals,longnumber)
                                .or("itemclassentity.goodsclasssid.longnumber", QCP.like,longnumber + ".%").toArray());
            }
            else if(entry.getDynamicObject("itembrand") != null){
                // Brand rows match items whose multi-valued brand field contains that brand.
                entryresult = QueryServiceHelper.query("mdr_item_info",
                        "id,material.id",
                        new QFilter("itembrands.fbasedataid", QCP.equals, entry.getDynamicObject("itembrand").getPkValue()).toArray());
            }
            else{
                // Rows with neither class nor brand, including plain item rows, add nothing here.
                continue;
            }
            // Every returned item row adds its item id and its material id to either the included
            // or the removed sets.
            for(DynamicObject o:entryresult){
                if(isremoved) {
                    removeitemidset.add(o.get("id"));
                    removematerialidset.add(o.get("material.id"));
                }
                else {
                    initemidset.add(o.get("id"));
                    inmaterialidset.add(o.get("material.id"));
                }
            }
        }
        // Only the item ids are filtered, so a material stays in the set when any item that uses it
        // is still included.
        initemidset.removeAll(removeitemidset);
        // All three lookups below run on this ORM instance and are joined in memory as DataSets.
        ORM orm = ORM.create();
        // Filled from the joined rows below; explicit item rows are not in it yet.
        Set<DetailItemInfo> set = new HashSet<>();
        //拉取对应的需要的信息
        try (DataSet itemset = orm.queryDataSet("kd.drp.dpm.common.ItemRangeUtil","mdr_item_info",
                                                                "id as itemid,material.id as material",
                            new QFilter("id", QCP.in, initemidset).toArray());
             DataSet multiunitset = orm.queryDataSet("kd.drp.dpm.common.ItemRangeUtil","bd_multimeasureunit",
                                                                    "materialid.id as material,measureunitid.id as unitid",
                                                                    new QFilter("materialid.id", QCP.in, inmaterialidset).toArray());
             DataSet baseunitset = orm.queryDataSet("kd.drp.dpm.common.ItemRangeUtil","bd_material",
                                                                    "id as material,baseunit.id as unitid",
                                                                    new QFilter("id", QCP.in, inmaterialidset).toArray());
            DataSet unitset = multiunitset.union(baseunitset);
            DataSet attrset = orm.queryDataSet("kd.drp.dpm.common.ItemRangeUtil","mdr_item_attrvalue",
                                                                 "item.id as itemid,id as attrid",
                    new QFilter[]{new QFilter("item.id", QCP.in, initemidset)})) {
            //join得到最基本的信息
            //得到完整的商品信息，包括unit和attr在内的完整信息
            try (DataSet iuset = itemset.join(unitset, JoinType.LEFT).on("material","material")
                                                 .select(new String[]{"itemid"},new String[]{"unitid"}).finish();
                 DataSet finalset = iuset.join(attrset, JoinType.LEFT).on("itemid","itemid")
                                            .select(new String[]{"itemid","unitid"},new String[]{"attrid"}).finish()) {
                // Each row is one item × unit × attribute combination: units are the material's
                // multi-measure units unioned with its base unit, so an item with 2 units and 3
                // attribute values yields 6 triples.
                while (finalset.hasNext()) {
                    Row row = finalset.next();
                    Object attr = row.get("attrid");
                    // An item with no attribute value comes out of the left join with a null
                    // attrid, stored as 0L; unitid is taken as the join gives it.
                    set.add(new DetailItemInfo(row.get("itemid"), row.get("unitid"), attr == null ? 0L : attr));
                }
            }
        }
        return set;
    }
}
