/*
 * Checks how a discount is shared across promotion order lines and how line quantities or amounts
 * are summed, grouped by item detail and limited to an item range. Each test starts from a reset
 * of TestData. The expected sums show that line(id, qty, price) yields an amount of qty times
 * price: in the last test the lines give 2 x 5 = 10, 4 x 1 = 4 and 3 x 5 = 15.
 */
package kd.drp.dpm.common;

import static kd.drp.dpm.common.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.drp.mdr.common.model.dpm.DetailItemInfo;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

class CompareORCalculateUtilTest {

    @BeforeEach
    void seed() {
        reset();
    }

    /**
     * toPlainString keeps the scale, so a divided amount must read "25.00" and not "25".
     */
    private static List<String> amounts(List<PromotionOrderEntry> lines) {
        List<String> amounts = new ArrayList<>();
        lines.forEach(line -> amounts.add(line.getAmount().toPlainString()));
        return amounts;
    }

    @Test
    void divideEntrysSplitsByAmountAndTheLargestLineTakesTheRest() {
        List<PromotionOrderEntry> lines = new ArrayList<>(List.of(line(1L, "1", "30"), line(2L, "1", "10"),
            line(3L, "1", "20")));

        // The expected list runs 8.33, 16.67, 25.00, so after the call the lines stand in
        // ascending order of their old amounts 10, 20, 30, and the last and largest takes the
        // remainder.
        PromotionOrderDivideUtil.divideEntrys(lines, new BigDecimal("60"), new BigDecimal("-10"));

        // -10 x 10 / 60 = -1.67, -10 x 20 / 60 = -3.33, the rest -5.00
        assertEquals(List.of("8.33", "16.67", "25.00"), amounts(lines));
    }

    @Test
    void divideEntrysOverAZeroBaseSplitsEvenly() {
        List<PromotionOrderEntry> lines = new ArrayList<>(List.of(line(1L, "1", "0"), line(2L, "2", "0"),
            line(3L, "3", "0")));

        PromotionOrderDivideUtil.divideEntrys(lines, BigDecimal.ZERO, new BigDecimal("-10"));

        // With a zero base each line gets -10 / 3 rounded to -3.33, and one line takes the rest,
        // -10 + 6.66 = -3.34.
        assertEquals(List.of("-3.33", "-3.33", "-3.34"), amounts(lines));
    }

    @Test
    void sumsAndGroupsLinesByQtyOrAmount() {
        DynamicObject item1 = save("mdr_item_info", "number", "I1");
        Object id1 = item1.getPkValue();
        Object id2 = save("mdr_item_info", "number", "I2").getPkValue();
        List<PromotionOrderEntry> lines = List.of(line(id1, "2", "5"), line(id2, "4", "1"), line(id1, "3", "5"));

        Map<DetailItemInfo, BigDecimal> qtys = CompareORCalculateUtil.sumOrderByDetailItem(lines, "qty");
        Map<DetailItemInfo, BigDecimal> amountsInRange =
            CompareORCalculateUtil.sumOrderByDetailItemFromItemRange(lines, itemRange(item1), "amount");

        // Keys use 0L for unit and attribute, the value PromotionOrderEntry holds for none; the
        // two item-1 lines merge, 2 + 3 = 5.
        assertEquals(new BigDecimal("5"), qtys.get(new DetailItemInfo(id1, 0L, 0L)));
        assertEquals(new BigDecimal("4"), qtys.get(new DetailItemInfo(id2, 0L, 0L)));
        // The range covers item 1 only, so the item-2 line drops out and 10 + 15 = 25.
        assertEquals(Map.of(new DetailItemInfo(id1, 0L, 0L), new BigDecimal("25")), amountsInRange);
        // All three amounts sum to 10 + 4 + 15 = 29.
        assertEquals(new BigDecimal("29"), CompareORCalculateUtil.getQtyOrAmountSum(lines, "amount"));
        // The quantities of the order's lines add up to 2 + 4 + 3 = 9.
        assertEquals(new BigDecimal("9"), CompareORCalculateUtil.getOrderQtyOrAmount(order(1L, 1L,
            lines.toArray(new PromotionOrderEntry[0])), "qty"));
    }
}
