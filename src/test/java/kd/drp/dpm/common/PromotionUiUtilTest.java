/*
 * Checks the form helpers of PromotionUiUtil against records seeded into the store before each
 * test. The helpers filter item, unit and attribute lookups, and write values, locks and precision
 * metadata into a MapFormView. seed builds item I1, which has a material, a base unit, a sale unit
 * and two attribute values with one default, and item I2, which has a sale unit only. The tests
 * then drive the helpers on header fields or on numbered rows. Filters are checked by running the
 * event's own QFilters as a query, so the sets compared are what the store actually returns.
 */
package kd.drp.dpm.common;

import static kd.drp.dpm.common.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.MapFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class PromotionUiUtilTest {

    private DynamicObject owner;
    private DynamicObject base;
    private DynamicObject box;
    private DynamicObject item;
    private DynamicObject plain;
    private DynamicObject red;
    private DynamicObject blue;
    private MapFormView view;

    @BeforeEach
    void seed() {
        reset();
        owner = save("bos_org", "number", "O1");
        // PCS precision 0 and BOX precision 3 are the sc values the precision assertions expect;
        // KG is linked to no material, so the unit filter must leave it out.
        base = save("bd_measureunit", "number", "PCS", "precision", 0);
        box = save("bd_measureunit", "number", "BOX", "precision", 3);
        save("bd_measureunit", "number", "KG");
        DynamicObject material = save("bd_material", "number", "M1", "baseunit", base);
        // Links BOX to M1 as an extra unit, which is how BOX joins the base unit PCS in I1's unit
        // filter.
        save("bd_multimeasureunit", "materialid", material, "measureunitid", box);
        // I1 is audited (status C), enabled and has attributes, and sells in BOX while its base
        // unit is PCS, so base and sale unit fills can be told apart.
        item = save("mdr_item_info", "number", "I1", "owner", owner, "status", "C", "enable", "1", "material",
            material, "baseunit", base, "saleunit", box, "hasattr", true);
        red = save("mdr_item_attrvalue", "number", "RED", "item", item);
        // BLUE is the default value, so it, not RED, is what itemChanged fills.
        blue = save("mdr_item_attrvalue", "number", "BLUE", "item", item, "isdefault", true);
        // I2 has no hasattr flag and no material; its OTHER value checks that attribute filters
        // skip values of an item without attributes.
        plain = save("mdr_item_info", "number", "I2", "owner", owner, "status", "C", "enable", "1", "saleunit", base);
        save("mdr_item_attrvalue", "number", "OTHER", "item", plain);
        view = new MapFormView();
    }

    /**
     * Reloads the saved record by key and entity name, so the model holds the record as the store
     * returns it.
     */
    private static DynamicObject load(DynamicObject record) {
        return BusinessDataServiceHelper.loadSingle(record.getPkValue(), record.getDataEntityType().getName());
    }

    /**
     * Model values of base data fields are DynamicObjects; this reads their key for comparison.
     */
    private static Object pk(Object record) {
        return ((DynamicObject) record).getPkValue();
    }

    /**
     * Runs the custom filters the helper added to the event as a query on the entity and gathers
     * the ids, so a test sees exactly which records the filter keeps.
     */
    private static Set<Object> ids(String entity, BeforeF7SelectEvent event) {
        Set<Object> ids = new HashSet<>();
        QueryServiceHelper.query(entity, "id", event.getCustomQFilters().toArray(new QFilter[0]))
            .forEach(row -> ids.add(row.get("id")));
        return ids;
    }

    @Test
    void addItemFilterKeepsTheAuditedEnabledItemsOfTheOwner() {
        // Three items that must be dropped: one not audited (status A), one disabled, one of
        // another owner.
        save("mdr_item_info", "number", "I3", "owner", owner, "status", "A", "enable", "1");
        save("mdr_item_info", "number", "I4", "owner", owner, "status", "C", "enable", "0");
        save("mdr_item_info", "number", "I5", "owner", save("bos_org", "number", "O2"), "status", "C", "enable", "1");
        BeforeF7SelectEvent event = new BeforeF7SelectEvent();

        PromotionUiUtil.addItemFilter(event, owner.getPkValue());

        // Only I1 and I2 pass all three checks.
        assertEquals(Set.of(item.getPkValue(), plain.getPkValue()), ids("mdr_item_info", event));
        // A null owner is refused with a KDBizException carrying exactly this message.
        KDBizException error = assertThrows(KDBizException.class,
            () -> PromotionUiUtil.addItemFilter(new BeforeF7SelectEvent(), null));
        assertEquals("供货渠道不能为空", error.getMessage());
    }

    @Test
    void itemChangedFillsTheSaleUnitAndDefaultAttributeAndUnlocksThem() {
        view.getModel().setValue("item", load(item));

        // Header fields: unit gets the sale unit BOX, not the base PCS, attr gets the default
        // BLUE, and both stay editable.
        PromotionUiUtil.itemChanged(view, "item", "unit", "attr");

        assertEquals(box.getPkValue(), pk(view.getModel().getValue("unit")));
        assertEquals(blue.getPkValue(), pk(view.getModel().getValue("attr")));
        assertTrue(view.isEnabled("unit"));
        assertTrue(view.isEnabled("attr"));
    }

    @Test
    void unitChangedAfterItemChangedSendsTheFilledUnitsPrecision() {
        view.getModel().setValue("item", load(item));

        // unitChanged reads the unit itemChanged just filled, BOX, and writes its precision 3
        // under item.sc in the target's metadata.
        PromotionUiUtil.itemChanged(view, "item", "unit", "attr");
        PromotionUiUtil.unitChanged(view, "unit", "target");

        assertEquals(Map.of("item", Map.of("sc", 3)), view.getControlMetadata("target"));
    }

    @Test
    void itemChangedOnARowClearsAndLocksTheAttributeOfAnItemWithoutAttributes() {
        view.getModel().setValue("item", load(plain), 2);
        // Row 2 starts with RED in attr, so the assertion below proves a stale value gets cleared.
        view.getModel().setValue("attr", red.getPkValue(), 2);

        // I2 lacks attributes: the row gets its sale unit PCS, attr is emptied and locked, and the
        // header unit is left untouched.
        PromotionUiUtil.itemChanged(view, "item", "unit", "attr", 2);

        assertEquals(base.getPkValue(), pk(view.getModel().getValue("unit", 2)));
        assertNull(view.getModel().getValue("attr", 2));
        assertTrue(view.isEnabled(2, "unit"));
        assertFalse(view.isEnabled(2, "attr"));
        assertNull(view.getModel().getValue("unit"));
    }

    @Test
    void itemChangedWithBaseUnitFillsBothUnitsOfTheRow() {
        view.getModel().setValue("item", load(item), 1);

        // The form with a baseunit field also fills it from the item: PCS in baseunit, BOX in
        // unit.
        PromotionUiUtil.itemChanged(view, "item", "baseunit", "unit", "attr", 1);

        assertEquals(base.getPkValue(), pk(view.getModel().getValue("baseunit", 1)));
        assertEquals(box.getPkValue(), pk(view.getModel().getValue("unit", 1)));
        assertEquals(blue.getPkValue(), pk(view.getModel().getValue("attr", 1)));
        assertTrue(view.isEnabled(1, "attr"));
    }

    @Test
    void aCombinationItemClearsAndLocksUnitAndAttribute() {
        // Saved with iscombination true and a sale unit, yet the expected outcome is no unit at
        // all.
        DynamicObject combination = save("mdr_item_info", "number", "I9", "iscombination", true, "saleunit", box);
        view.getModel().setValue("item", combination);
        // Prefilled header unit and row baseunit let the test see both get cleared.
        view.getModel().setValue("unit", base.getPkValue());
        view.getModel().setValue("item", combination, 0);
        view.getModel().setValue("baseunit", base.getPkValue(), 0);

        // Header call clears unit and locks unit and attr; row call clears baseunit and locks the
        // row's unit.
        PromotionUiUtil.itemChanged(view, "item", "unit", "attr");
        PromotionUiUtil.itemChanged(view, "item", "baseunit", "unit", "attr", 0);

        assertNull(view.getModel().getValue("unit"));
        assertFalse(view.isEnabled("unit"));
        assertFalse(view.isEnabled("attr"));
        assertNull(view.getModel().getValue("baseunit", 0));
        assertFalse(view.isEnabled(0, "unit"));
    }

    @Test
    void unitAndAttributeFiltersKeepTheItemsOwnAndNeedAnItem() {
        view.getModel().setValue("item", load(item));
        BeforeF7SelectEvent units = new BeforeF7SelectEvent();
        BeforeF7SelectEvent attrs = new BeforeF7SelectEvent();

        // Units keep PCS, the base unit of I1's material, and BOX, its extra unit, but not KG;
        // attributes keep RED and BLUE, not I2's OTHER.
        PromotionUiUtil.addUnitFilter(units, view, "item");
        PromotionUiUtil.addAttrFilter(attrs, view, "item");

        assertEquals(Set.of(base.getPkValue(), box.getPkValue()), ids("bd_measureunit", units));
        assertEquals(Set.of(red.getPkValue(), blue.getPkValue()), ids("mdr_item_attrvalue", attrs));
        assertTrue(PromotionUiUtil.hasAssistAttr(item.getPkValue()));
        assertFalse(PromotionUiUtil.hasAssistAttr(plain.getPkValue()));
        // Row 5 holds no item and the fresh view holds none in its header, so both filters throw.
        assertThrows(KDBizException.class, () -> PromotionUiUtil.addUnitFilter(units, view, "item", 5));
        assertThrows(KDBizException.class, () -> PromotionUiUtil.addAttrFilter(attrs, new MapFormView(), "item"));
    }

    @Test
    void headerAttributeFilterOfAnItemWithoutAttributesKeepsNothing() {
        view.getModel().setValue("item", load(plain));
        BeforeF7SelectEvent event = new BeforeF7SelectEvent();

        // I2 owns OTHER, but without the hasattr flag the filter matches no value at all.
        PromotionUiUtil.addAttrFilter(event, view, "item");

        assertEquals(Set.of(), ids("mdr_item_attrvalue", event));
    }

    @Test
    void precisionFollowsTheUnitInQtyModeAndTwoPlacesInAmountMode() {
        // Qty mode: target takes the unit's precision, 3 for BOX.
        view.getModel().setValue("unit", load(box));
        view.getModel().setValue("standard", "qty");
        PromotionUiUtil.standardChanged(view, "unit", "currency", "standard", "target");
        assertEquals(Map.of("item", Map.of("sc", 3)), view.getControlMetadata("target"));

        // Amount mode: unitChangedWithStandard sends nothing to other, and standardChanged fixes
        // target at 2 places.
        view.getModel().setValue("standard", "amount");
        PromotionUiUtil.unitChangedWithStandard(view, "unit", "other", "standard");
        PromotionUiUtil.standardChanged(view, "unit", "currency", "standard", "target");
        assertNull(view.getControlMetadata("other"));
        assertEquals(Map.of("item", Map.of("sc", 2)), view.getControlMetadata("target"));

        // Qty mode with no unit gives other precision 0; currencyChanged with no currency set
        // still gives money 2 places.
        view.getModel().setValue("standard", "qty");
        view.getModel().setValue("unit", null);
        PromotionUiUtil.unitChangedWithStandard(view, "unit", "other", "standard");
        PromotionUiUtil.currencyChanged(view, "currency", "money");
        assertEquals(Map.of("item", Map.of("sc", 0)), view.getControlMetadata("other"));
        assertEquals(Map.of("item", Map.of("sc", 2)), view.getControlMetadata("money"));
    }
}
