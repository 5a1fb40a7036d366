/*
 * Checks how a dpm_itemrange record's rows, naming an item class, brand or item with an optional
 * unit and attribute, expand into DetailItemInfo sets, with isremoved rows taken away. The seed
 * gives material M1 a base unit PCS and a multi-measure unit BOX, and puts item I1 under a child
 * class of "01" with brand B1 and two attribute values. Item I2 sits on M2, in an unrelated class,
 * and has no attribute values. Copying and the effectiveness check are tested as well.
 */
package kd.drp.dpm.common;

import static kd.drp.dpm.common.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.drp.mdr.common.model.dpm.DetailItemInfo;

class ItemRangeUtilTest {

    private DynamicObject base;
    private DynamicObject box;
    private DynamicObject parentClass;
    private DynamicObject brand;
    private DynamicObject item;
    private DynamicObject red;
    private DynamicObject blue;
    private DynamicObject plain;

    @BeforeEach
    void seed() {
        reset();
        // An item's units come from its material, the base unit plus each bd_multimeasureunit row,
        // as ItemUtil.queryAllUnit reads them.
        base = save("bd_measureunit", "number", "PCS");
        box = save("bd_measureunit", "number", "BOX");
        DynamicObject material = save("bd_material", "number", "M1", "baseunit", base);
        save("bd_multimeasureunit", "materialid", material, "measureunitid", box);
        DynamicObject plainMaterial = save("bd_material", "number", "M2", "baseunit", base);
        parentClass = save("mdr_item_class", "number", "01", "longnumber", "01");
        // The longnumber "01.02" places this class under "01", which is how a row for the parent
        // class reaches I1.
        DynamicObject childClass = save("mdr_item_class", "number", "02", "longnumber", "01.02");
        DynamicObject otherClass = save("mdr_item_class", "number", "03", "longnumber", "03");
        brand = save("mdr_item_brand", "number", "B1");
        item = object("mdr_item_info", "number", "I1", "material", material);
        row(item, "itemclassentity", "goodsclasssid", childClass);
        row(item, "itembrands", "fbasedataid", brand);
        save(item);
        red = save("mdr_item_attrvalue", "number", "RED", "item", item);
        blue = save("mdr_item_attrvalue", "number", "BLUE", "item", item);
        plain = object("mdr_item_info", "number", "I2", "material", plainMaterial);
        row(plain, "itemclassentity", "goodsclasssid", otherClass);
        save(plain);
    }

    /**
     * Unit and attribute may be records or raw ids such as 0L, the value for none.
     */
    private static DetailItemInfo detail(DynamicObject item, Object unit, Object attr) {
        return new DetailItemInfo(item.getPkValue(), unit instanceof DynamicObject ? ((DynamicObject) unit).getPkValue()
            : unit, attr instanceof DynamicObject ? ((DynamicObject) attr).getPkValue() : attr);
    }

    @Test
    void parseItemRangeExpandsAClassToEveryUnitAndAttributeAndAddsItemRows() {
        DynamicObject range = rows("dpm_itemrange", entry("itemclass", parentClass), entry("item", plain));

        Set<?> parsed = ItemRangeUtil.parseItemRange(range.getPkValue());

        // the child class item: 2 units (base, multi) x 2 attribute values
        assertEquals(Set.of(detail(item, base, red), detail(item, base, blue), detail(item, box, red),
            detail(item, box, blue), detail(plain, 0L, 0L)), parsed);
        assertTrue(ItemRangeUtil.isItemInRange(detail(item, box, blue), range.getPkValue()));
        // The match needs the exact detail: the range holds I2 with unit 0L, not with the base
        // unit.
        assertFalse(ItemRangeUtil.isItemInRange(detail(plain, base, 0L), range.getPkValue()));
    }

    @Test
    void aBrandRowCoversItsItemsAndAnItemWithoutAttributesGetsZero() {
        DynamicObject plainBrand = save("mdr_item_brand", "number", "B2");
        DynamicObject branded = object("mdr_item_info", "number", "I3", "material", save("bd_material", "number",
            "M3", "baseunit", box));
        row(branded, "itembrands", "fbasedataid", plainBrand);
        save(branded);

        // I3 has one unit, BOX, and no attribute values, so its brand yields one detail with
        // attribute 0L.
        assertEquals(Set.of(detail(branded, box, 0L)), ItemRangeUtil.parseItemRange(rows("dpm_itemrange", entry("itembrand",
            plainBrand)).getPkValue()));
        // B1 covers I1 only: 2 units x 2 attribute values = 4.
        assertEquals(4, ItemRangeUtil.parseItemRange(rows("dpm_itemrange", entry("itembrand", brand)).getPkValue()).size());
    }

    @Test
    void removedRowsWinOverAddedRows() {
        // Excluding brand B1 takes away every I1 detail that the class row added, leaving the I2
        // row.
        DynamicObject removedBrand = rows("dpm_itemrange", entry("itemclass", parentClass), entry("item", plain, "unit", base),
            entry("itembrand", brand, "isremoved", true));
        // The same I1 detail is both added and excluded, so only the I2 row is left.
        DynamicObject removedItem = rows("dpm_itemrange", entry("item", item, "unit", box, "attr", red), entry("item", plain),
            entry("item", item, "unit", box, "attr", red, "isremoved", true));
        // An exclusion with an attribute but no unit takes away RED under both units, leaving the
        // BLUE details.
        DynamicObject removedAnyUnit = rows("dpm_itemrange", entry("itemclass", parentClass),
            entry("item", item, "attr", red, "isremoved", true));

        assertEquals(Set.of(detail(plain, base, 0L)), ItemRangeUtil.parseItemRange(removedBrand.getPkValue()));
        assertEquals(Set.of(detail(plain, 0L, 0L)), ItemRangeUtil.parseItemRange(removedItem.getPkValue()));
        assertEquals(Set.of(detail(item, base, blue), detail(item, box, blue)),
            ItemRangeUtil.parseItemRange(removedAnyUnit.getPkValue()));
    }

    @Test
    void removingAnItemKeepsTheUnitsOfAKeptItemOfTheSameMaterial() {
        // I4 shares I1's material but sits in a sibling class under "01", so the class row covers
        // both items.
        DynamicObject lightClass = save("mdr_item_class", "number", "04", "longnumber", "01.04");
        DynamicObject light = object("mdr_item_info", "number", "I4", "material", item.get("material"));
        row(light, "itemclassentity", "goodsclasssid", lightClass);
        save(light);

        // Excluding I4's class leaves all four I1 details, so the units of the shared material
        // stay with the kept item.
        assertEquals(Set.of(detail(item, base, red), detail(item, base, blue), detail(item, box, red),
            detail(item, box, blue)), ItemRangeUtil.parseItemRange(rows("dpm_itemrange", entry("itemclass", parentClass),
                entry("itemclass", lightClass, "isremoved", true)).getPkValue()));
    }

    @Test
    void aRangeIsEffectiveOnlyWithAClassBrandOrItemRow() {
        // Unit and attribute rows alone do not make the range effective, and neither does an empty
        // range.
        assertFalse(ItemRangeUtil.isItemRangeEfective(rows("dpm_itemrange", entry("unit", base, "attr", red))));
        assertFalse(ItemRangeUtil.isItemRangeEfective(rows("dpm_itemrange")));
        assertTrue(ItemRangeUtil.isItemRangeEfective(rows("dpm_itemrange", entry("unit", base), entry("itembrand", brand))));
    }

    @Test
    void aCopiedRangeIsNewAndParsesLikeTheOriginal() {
        DynamicObject original = rows("dpm_itemrange", entry("itemclass", parentClass), entry("item", plain, "unit", base),
            entry("item", item, "unit", base, "attr", red, "isremoved", true));

        DynamicObject copy = ItemRangeUtil.copyAndCreateNewItemRange(original);

        // The copy has not been saved, so it has no primary key.
        assertNull(copy.getPkValue());
        // The class row gives 4 I1 details, the I2 row adds 1 and the exclusion takes 1 away: 4 +
        // 1 - 1 = 4.
        assertEquals(4, ItemRangeUtil.parseItemRange(copy).size());
        // parseItemRange takes either a saved id or an unsaved record, and both give the same set
        // here.
        assertEquals(ItemRangeUtil.parseItemRange(original.getPkValue()), ItemRangeUtil.parseItemRange(copy));
    }
}
