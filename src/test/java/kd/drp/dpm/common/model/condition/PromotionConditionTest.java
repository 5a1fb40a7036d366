/*
 * Checks which order lines each condition type counts and how it compares their quantity or amount
 * with the judge value, using orders of lines priced 10. Each condition is saved through TestData
 * and loaded back with Promotion.getCondition. Comparator 0 means strictly greater and 1 means
 * greater or equal. A "weight" standard or a comparator of 2 raises KDBizException when matched.
 */
package kd.drp.dpm.common.model.condition;

import static kd.drp.dpm.common.TestData.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.drp.dpm.common.model.Promotion;
import kd.drp.dpm.common.model.condition.impl.ItemRangeCondition;
import kd.drp.dpm.common.model.condition.impl.SingleItemCondition;
import kd.drp.dpm.common.model.condition.impl.WholeOrderSumCondition;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

class PromotionConditionTest {

    private DynamicObject item1;
    private DynamicObject item2;

    @BeforeEach
    void seed() {
        reset();
        item1 = save("mdr_item_info", "number", "I1");
        item2 = save("mdr_item_info", "number", "I2");
    }

    private static boolean matches(DynamicObject condition, PromotionOrderEntry... lines) {
        PromotionOrder order = order(1L, 1L, lines);
        // The condition is loaded by its saved key, so the test exercises what was stored rather
        // than the record object in hand.
        return Promotion.getCondition(condition.getPkValue()).isMatch(order);
    }

    private static PromotionOrderEntry at10(DynamicObject item, String qty) {
        return line(item.getPkValue(), qty, "10");
    }

    private static PromotionOrderEntry at10(DynamicObject item, String qty, Object unit, Object attr) {
        PromotionOrderEntry line = at10(item, qty);
        line.setUnitid(unit);
        line.setAttrid(attr);
        return line;
    }

    @Test
    void singleItemConditionCountsOnlyLinesOfItsItemUnitAndAttribute() {
        DynamicObject unitRecord = save("bd_measureunits", "number", "U1");
        DynamicObject attrRecord = save("mdr_item_attrvalue", "number", "A1");
        DynamicObject condition = condition(SingleItemCondition.class, false, "qty", 1, "5", "item", item1,
            "unit", unitRecord, "attr", attrRecord);
        Object unit = unitRecord.getPkValue();
        Object attr = attrRecord.getPkValue();
        PromotionOrderEntry counted = at10(item1, "3", unit, attr);
        // Each of these lines differs from the condition's item, unit or attribute in one field
        // (0L for no unit or attribute), and none counts.
        PromotionOrderEntry otherAttr = at10(item1, "10", unit, 0L);
        PromotionOrderEntry noUnit = at10(item1, "10", 0L, attr);
        PromotionOrderEntry otherItem = at10(item2, "10", unit, attr);

        // Only the 3 of the counted line reaches the sum, which is below 5. Another matching line
        // of 2 brings it to 5 and meets greater-or-equal.
        assertFalse(matches(condition, counted, otherAttr, noUnit, otherItem));
        assertTrue(matches(condition, counted, at10(item1, "2", unit, attr)));
    }

    @Test
    void itemRangeConditionCountsOnlyLinesInTheRange() {
        DynamicObject condition = condition(ItemRangeCondition.class, false, "amount", 1, "50", "itemrange",
            itemRange(item1));

        // Item1's 4 at 10 is 40, under 50, and item2's 90 is outside the range. Two item1 lines
        // give 40 plus 10, which reaches 50.
        assertFalse(matches(condition, at10(item1, "4"), at10(item2, "9")));
        assertTrue(matches(condition, at10(item1, "4"), at10(item1, "1")));
    }

    @Test
    void wholeOrderConditionComparesTheSumStrictlyOrNot() {
        DynamicObject greater = condition(WholeOrderSumCondition.class, false, "amount", 0, "100");
        DynamicObject greaterOrEqual = condition(WholeOrderSumCondition.class, false, "amount", 1, "100");

        // 6 and 4 lines at 10 sum to exactly 100, which fails strictly greater and passes
        // greater-or-equal.
        assertFalse(matches(greater, at10(item1, "6"), at10(item2, "4")));
        assertTrue(matches(greaterOrEqual, at10(item1, "6"), at10(item2, "4")));
    }

    @Test
    void rangeSplitComparesEachItemGroupOnItsOwn() {
        DynamicObject range = itemRange(item1, item2);
        DynamicObject split = condition(ItemRangeCondition.class, true, "qty", 1, "10", "itemrange", range,
            "israngesplit", true);
        DynamicObject unsplit = condition(ItemRangeCondition.class, true, "qty", 1, "10", "itemrange", range);

        // With the split, item2's 12 reaches 10 on its own even though item1 has only 6. Six and
        // six fail, since neither group reaches 10.
        assertTrue(matches(split, at10(item1, "6"), at10(item2, "12")));
        assertFalse(matches(split, at10(item1, "6"), at10(item2, "6")));
        // Without the split, the range sums 6 and 6 to 12, which passes.
        assertTrue(matches(unsplit, at10(item1, "6"), at10(item2, "6")));
    }

    @Test
    void badJudgeStandardOrComparatorIsRejected() {
        // "weight" is not a judge standard, and comparator 2 is neither 0 nor 1.
        DynamicObject badStandard = condition(WholeOrderSumCondition.class, false, "weight", 1, "1");
        DynamicObject badComparator = condition(WholeOrderSumCondition.class, false, "qty", 2, "1");

        assertThrows(KDBizException.class, () -> matches(badStandard, at10(item1, "1")));
        assertThrows(KDBizException.class, () -> matches(badComparator, at10(item1, "1")));
    }
}
