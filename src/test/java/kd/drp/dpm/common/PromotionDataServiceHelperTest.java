/*
 * Checks loading and deleting of promotion conditions and results named in expression strings,
 * where ids are joined by "AND" or "OR". condition() and result() from TestData create the
 * records. A result has a dpm_result_relation record stored under the result's own id, and
 * deleting conditions or results is expected to remove any item range they point to. Each test
 * resets the data and saves one item for its ranges.
 */
package kd.drp.dpm.common;

import static kd.drp.dpm.common.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.dpm.common.model.condition.impl.ItemRangeCondition;
import kd.drp.dpm.common.model.condition.impl.WholeOrderSumCondition;
import kd.drp.dpm.common.model.result.impl.PresentPromotionResult;
import kd.drp.dpm.common.model.result.impl.RebatePromotionResult;

class PromotionDataServiceHelperTest {

    private DynamicObject item;

    @BeforeEach
    void seed() {
        reset();
        item = save("mdr_item_info", "number", "I1");
    }

    /**
     * A record counts as deleted when loading it by id and entity name gives null.
     */
    private static boolean exists(DynamicObject record) {
        return BusinessDataServiceHelper.loadSingle(record.getPkValue(), record.getDataEntityType().getName()) != null;
    }

    /**
     * The relation is looked up under the result's own id.
     */
    private static boolean relationExists(DynamicObject result) {
        return BusinessDataServiceHelper.loadSingle(result.getPkValue(), "dpm_result_relation") != null;
    }

    private DynamicObject rangeCondition(DynamicObject range) {
        // Each call builds an ItemRangeCondition over the given range, with the same fixed
        // settings every time.
        return condition(ItemRangeCondition.class, false, "qty", 1, "5", "itemrange", range);
    }

    @Test
    void loadsTheConditionsAndResultsOfExpressionsWithTheirItemRanges() {
        DynamicObject range = itemRange(item);
        DynamicObject inRange = rangeCondition(range);
        DynamicObject whole = condition(WholeOrderSumCondition.class, false, "amount", 1, "100");
        DynamicObject rebate = result(RebatePromotionResult.class, "dpm_result_rebate", "wholediscountrate", 90,
            "itemrange", range);
        DynamicObject present = result(PresentPromotionResult.class, "dpm_result_present", "name", "gift");

        // The records come back in the order their ids stand in the expression.
        DynamicObject[] conditions = PromotionDataServiceHelper.getConditionObjsFromDB(id(inRange) + "AND" + id(whole));
        DynamicObject[] results = PromotionDataServiceHelper.getResultObjsFromDB(id(rebate) + "OR" + id(present));

        assertEquals(whole.getPkValue(), conditions[1].getPkValue());
        // The loaded condition carries its range together with the range's entry rows and their
        // items.
        DynamicObject loadedRange = conditions[0].getDynamicObject("itemrange");
        assertEquals(item.getPkValue(),
            loadedRange.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("item").getPkValue());
        assertEquals(90, results[0].getInt("wholediscountrate"));
        assertEquals(range.getPkValue(), results[0].getDynamicObject("itemrange").getPkValue());
        // Each result is loaded as its own entity type, here dpm_result_present.
        assertEquals("dpm_result_present", results[1].getDataEntityType().getName());
        assertEquals("gift", PromotionDataServiceHelper.getResultFromDB(present.getPkValue()).getString("name"));
        // For this result the type name's locale value equals its entity name.
        assertEquals("dpm_result_present",
            PromotionDataServiceHelper.getResultTypeName(present.getPkValue()).getLocaleValue());
    }

    @Test
    void deletingConditionsDeletesTheirItemRanges() {
        DynamicObject range1 = itemRange(item);
        DynamicObject range2 = itemRange(item);
        DynamicObject single = rangeCondition(range1);
        DynamicObject inRange = rangeCondition(range2);
        DynamicObject whole = condition(WholeOrderSumCondition.class, false, "amount", 1, "100");
        // This condition and its range are not named in any delete, so both must survive.
        DynamicObject kept = rangeCondition(itemRange(item));

        PromotionDataServiceHelper.deleteCondition(single.getPkValue());
        PromotionDataServiceHelper.deleteConditions(new Object[] {inRange.getPkValue(), whole.getPkValue()});

        // Each deleted condition takes its range with it, and a condition with no range is deleted
        // as well.
        assertFalse(exists(single) || exists(range1) || exists(inRange) || exists(range2) || exists(whole));
        assertTrue(exists(kept) && exists(kept.getDynamicObject("itemrange")));
    }

    @Test
    void deletingResultsDeletesTheirRelationsAndItemRanges() {
        DynamicObject range = itemRange(item);
        DynamicObject rebate = result(RebatePromotionResult.class, "dpm_result_rebate", "itemrange", range);
        DynamicObject present = result(PresentPromotionResult.class, "dpm_result_present");
        DynamicObject kept = result(PresentPromotionResult.class, "dpm_result_present");

        PromotionDataServiceHelper.deleteResults(new Object[] {rebate.getPkValue(), present.getPkValue()});

        // Deleting a result also deletes its relation record and its item range.
        assertFalse(exists(rebate) || relationExists(rebate) || exists(range));
        assertFalse(exists(present) || relationExists(present));
        // A result that is not named keeps both itself and its relation.
        assertTrue(exists(kept) && relationExists(kept));
    }

    @Test
    void deletingUnitContentDeletesEveryConditionAndResultOfItsExpressions() {
        DynamicObject conditionRange = itemRange(item);
        DynamicObject resultRange = itemRange(item);
        DynamicObject inRange = rangeCondition(conditionRange);
        DynamicObject whole = condition(WholeOrderSumCondition.class, false, "amount", 1, "100");
        DynamicObject rebate = result(RebatePromotionResult.class, "dpm_result_rebate", "itemrange", resultRange);
        DynamicObject present = result(PresentPromotionResult.class, "dpm_result_present");

        // A blank condition expression and a null result expression delete nothing.
        PromotionDataServiceHelper.deleteUnitContent(" ", null);
        assertTrue(exists(inRange) && exists(rebate));

        // The expressions mix OR and AND, and both separators are split.
        PromotionDataServiceHelper.deleteUnitContent(id(inRange) + "OR" + id(whole), id(rebate) + "AND" + id(present));

        assertFalse(exists(inRange) || exists(conditionRange) || exists(whole));
        assertFalse(exists(rebate) || relationExists(rebate) || exists(resultRange));
        assertFalse(exists(present) || relationExists(present));
    }
}
