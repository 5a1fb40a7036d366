/*
 * Tests how each promotion result type (gifts, full-free, rebate and reductions) turns an order
 * into executions. Each result record is built with the static TestData helpers, reloaded through
 * Promotion.getResult, and asked for its executions, which the tests then check. Before each test
 * the store is reset and three items are saved: two plain items and a gift flagged as a
 * combination. Orders use customer and policy id 1, except the one test that runs the whole
 * matching engine. The diffs helper reduces any execution to its money change, so rebate,
 * reduction and full-free results can all be compared as plain strings.
 */
package kd.drp.dpm.common.model.result;

import static kd.drp.dpm.common.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.drp.dpm.common.PromotionUtil;
import kd.drp.dpm.common.model.Promotion;
import kd.drp.dpm.common.model.condition.impl.WholeOrderSumCondition;
import kd.drp.dpm.common.model.execution.AbstractExecution;
import kd.drp.dpm.common.model.result.impl.FullFreePromotionResult;
import kd.drp.dpm.common.model.result.impl.PresentPromotionResult;
import kd.drp.dpm.common.model.result.impl.RebatePromotionResult;
import kd.drp.dpm.common.model.result.impl.ReductionsPromotionResult;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

class PromotionResultTest {

    /**
     * Records saved fresh by seed before every test. Only gift has iscombination set, and the
     * ladder test checks that this flag reaches the execution.
     */
    private DynamicObject item1;
    private DynamicObject item2;
    private DynamicObject gift;

    @BeforeEach
    void seed() {
        reset();
        item1 = save("mdr_item_info", "number", "I1");
        item2 = save("mdr_item_info", "number", "I2");
        gift = save("mdr_item_info", "number", "G", "iscombination", true);
    }

    /**
     * Keys the order line by the item's primary key. Quantity and price are given as decimal
     * strings.
     */
    private static PromotionOrderEntry lineOf(DynamicObject item, String qty, String price) {
        return line(item.getPkValue(), qty, price);
    }

    private static PromotionOrder orderOf(PromotionOrderEntry... lines) {
        return order(1L, 1L, lines);
    }

    /**
     * Reloads the result by its primary key, so the test exercises the saved record rather than
     * the DynamicObject in hand. The condition ids are passed through unchanged, and only the
     * full-reduction test supplies one.
     */
    private static List<AbstractExecution> execute(DynamicObject result, PromotionOrder order, Object... conditionid) {
        return Promotion.getResult(result.getPkValue()).returnExecution(order, conditionid);
    }

    private static List<String> diffs(List<AbstractExecution> executions) {
        List<String> diffs = new ArrayList<>();
        for (AbstractExecution execution : executions) {
            // Uses the amount diff when there is one and falls back to the price diff only when it
            // is null. setScale(2) has no rounding mode, so a diff needing more than two decimals
            // throws ArithmeticException instead of being rounded. For example, -20 becomes
            // "-20.00".
            BigDecimal diff = execution.getAmountdiff() == null ? execution.getPricediff() : execution.getAmountdiff();
            diffs.add(diff.setScale(2).toPlainString());
        }
        return diffs;
    }

    private DynamicObject present(Object... fieldsAndValues) {
        return result(PresentPromotionResult.class, "dpm_result_present", fieldsAndValues);
    }

    /**
     * Adds one gift row and then saves the record. Rows added earlier with row alone are saved by
     * this same call.
     */
    private DynamicObject giftRow(DynamicObject result, Object... fieldsAndValues) {
        row(result, "presententity", fieldsAndValues);
        return save(result);
    }

    @Test
    void ladderGivesTheRowWhoseBoundsHoldTheValue() {
        // The whole-order quantity is 10. That is outside the 1..9 row and inside the 10..19 row,
        // so the result is one execution of 3 gifts, not 1.
        DynamicObject result = present("batchtype", batchType("wholeorder"), "batchstandard", "qty", "isladder", true);
        row(result, "presententity", "presentitem", gift, "presentqty", 1, "startladderqty", 1, "endladderqty", 9);
        giftRow(result, "presentitem", gift, "presentqty", 3, "startladderqty", 10, "endladderqty", 19);

        List<AbstractExecution> executions = execute(result, orderOf(lineOf(item1, "10", "5")));

        assertEquals(1, executions.size());
        assertEquals(gift.getPkValue(), executions.get(0).getItemid());
        assertEquals(new BigDecimal("3"), executions.get(0).getQty());
        assertTrue(executions.get(0).isIscombination());
    }

    @Test
    void multistageTakesTheLargestStagesFirst() {
        DynamicObject result = present("batchtype", batchType("wholeorder"), "batchstandard", "qty", "ismultistage",
            true);
        // The rows are given smallest matchqty first, so the expected total only holds if the
        // result orders stages itself.
        row(result, "presententity", "presentitem", gift, "matchqty", 3, "presentqty", 1);
        giftRow(result, "presentitem", gift, "matchqty", 10, "presentqty", 2);

        List<AbstractExecution> executions = execute(result, orderOf(lineOf(item1, "25", "1")));

        // 25 = 2 x 10 (2 each) + 1 x 3 (1 each), 2 left over
        assertEquals(new BigDecimal("5"), executions.get(0).getQty());
    }

    @Test
    void cumulativeSingleItemBatchesCountOnlyThatItem() {
        // Every 5 units of item1 give 2 gifts. 12 units make 2 whole batches, giving 4 gifts. The
        // 100 units of item2 are ignored, and the execution cites only the item1 line as its
        // source. With just 4 units of item1 there is no batch and no execution.
        DynamicObject result = giftRow(present("batchtype", batchType("singleitem"), "batchitem", item1,
            "batchstandard", "qty", "batchqty", 5, "iscumulative", true), "presentitem", gift, "presentqty", 2);
        PromotionOrderEntry counted = lineOf(item1, "12", "1");

        List<AbstractExecution> executions = execute(result, orderOf(counted, lineOf(item2, "100", "1")));

        assertEquals(new BigDecimal("4"), executions.get(0).getQty());
        assertEquals(counted.getEntryid().toString(), executions.get(0).getSourceentryids());
        assertTrue(execute(result, orderOf(lineOf(item1, "4", "1"), lineOf(item2, "100", "1"))).isEmpty());
    }

    @Test
    void cumulativeItemRangeBatchesCountOnlyThePartBeyondTheCondition() {
        DynamicObject condition = condition(WholeOrderSumCondition.class, false, "qty", 1, "10");
        // The 50 units of item2 are outside the range and do not count. The 13 units beyond the
        // condition make 2.6 batches, and only the 2 whole batches are given.
        DynamicObject result = giftRow(present("batchtype", batchType("itemrange"), "itemrange", itemRange(item1),
            "batchstandard", "qty", "batchqty", 5, "iscumulative", true, "isbeyondpart", true, "condition", condition),
            "presentitem", gift, "presentqty", 1);

        List<AbstractExecution> executions = execute(result, orderOf(lineOf(item1, "23", "1"), lineOf(item2, "50", "1")));

        // (23 - 10) / 5
        assertEquals(new BigDecimal("2"), executions.get(0).getQty());
    }

    @Test
    void presentSelfGivesEachRangeItemItsOwnBatches() {
        // With range split and present-self, each range item is batched on its own quantity and
        // given itself. item1's 12 units make 2 batches, which gives 2 units of item1. item2's 4
        // units are below one batch, so only one execution comes back.
        DynamicObject result = present("batchtype", batchType("itemrange"), "itemrange", itemRange(item1, item2),
            "israngesplit", true, "batchstandard", "qty", "batchqty", 5, "iscumulative", true, "ispresentself", true,
            "presentselfqty", 1);
        PromotionOrderEntry counted = lineOf(item1, "12", "1");

        List<AbstractExecution> executions = execute(result, orderOf(counted, lineOf(item2, "4", "1")));

        assertEquals(1, executions.size());
        assertEquals(item1.getPkValue(), executions.get(0).getItemid());
        assertEquals(new BigDecimal("2"), executions.get(0).getQty());
        assertEquals(counted.getEntryid().toString(), executions.get(0).getSourceentryids());
    }

    @Test
    void presentBagIsOneExecutionWithTheMultiple() {
        // 25 units against batches of 10 make 2 whole batches. The bag result reports this as a
        // single addpresentbag execution with multiple 2, not as separate gift lines.
        DynamicObject result = present("batchtype", batchType("wholeorder"), "batchstandard", "qty", "batchqty", 10,
            "iscumulative", true, "ispresentbag", true);

        List<AbstractExecution> executions = execute(result, orderOf(lineOf(item1, "25", "1")));

        assertEquals(1, executions.size());
        assertEquals("addpresentbag", executions.get(0).getType());
        assertEquals(2, executions.get(0).getMultiple());
    }

    /**
     * Builds a full-free result on item1 where every 3 units give 1 unit free. The extra arguments
     * are read as field/value pairs and set after the defaults, so they can override them. An odd
     * count of arguments throws ArrayIndexOutOfBoundsException.
     */
    private DynamicObject fullFree(boolean onSingleEntry, Object... more) {
        DynamicObject result = result(FullFreePromotionResult.class, "dpm_result_fullfree", "batchtype",
            batchType("singleitem"), "batchitem", item1, "batchstandard", "qty", "batchqty", 3, "batchfullfreeqty", 1,
            "isactonsingleentry", onSingleEntry);
        for (int i = 0; i < more.length; i += 2) {
            result.set((String) more[i], more[i + 1]);
        }
        return save(result);
    }

    @Test
    void fullFreeOnSingleEntryJudgesEachLineAlone() {
        // The line of 7 holds 2 whole batches, so 2 free units at 10 give -20. The line of 2 is
        // below one batch and gives no execution, even though the two lines together would reach
        // 9.
        DynamicObject result = fullFree(true);
        PromotionOrderEntry reached = lineOf(item1, "7", "10");

        List<AbstractExecution> executions = execute(result, orderOf(reached, lineOf(item1, "2", "10")));

        assertEquals(List.of("-20.00"), diffs(executions));
        assertEquals(reached.getEntryid(), executions.get(0).getEntryid());
    }

    @Test
    void fullFreePooledValuesCappedFreeUnitsAtTheLowestPriceAndTheLargestLineTakesTheRest() {
        DynamicObject result = fullFree(false, "maxfullfreeqty", 2);
        PromotionOrderEntry small = lineOf(item1, "2", "10");
        PromotionOrderEntry large = lineOf(item1, "7", "8");

        // Pooled, item1 has 2 + 7 = 9 units, while item2's 9 units do not count. The line amounts
        // are 20 and 56, for 76 in all. 16 × 20 / 76 = 4.2105, which becomes 4.21. The large line
        // takes 16 - 4.21 = 11.79, not its own share of 11.789, so the two diffs add up to exactly
        // 16.
        List<AbstractExecution> executions = execute(result, orderOf(small, large, lineOf(item2, "9", "1")));

        // 9 / 3 = 3 free, capped to 2, at 8 = 16; the small line's share 16 x 20 / 76 rounded down
        assertEquals(List.of("-4.21", "-11.79"), diffs(executions));
        assertEquals(small.getEntryid(), executions.get(0).getEntryid());
        assertEquals(large.getEntryid(), executions.get(1).getEntryid());
    }

    @Test
    void rebateKeepsTheDiscountedPriceAtTheFloor() {
        DynamicObject result = result(RebatePromotionResult.class, "dpm_result_rebate", "wholediscountrate", 50,
            "lowprice", 8);

        // A 50% rate would make 10 into 5 and 9 into 4.5, but the floor of 8 holds both. item1
        // loses (10 - 8) × 2 = 4, and item2 loses 9 - 8 = 1.
        assertEquals(List.of("-4.00", "-1.00"),
            diffs(execute(result, orderOf(lineOf(item1, "2", "10"), lineOf(item2, "1", "9")))));
    }

    @Test
    void rebateCapsTheDiscountsTogetherAtTheMaxAmount() {
        DynamicObject result = result(RebatePromotionResult.class, "dpm_result_rebate", "wholediscountrate", 90,
            "maxamount", 15);

        // At 90% each line would lose 10, which is 20 in all. The cap of 15 leaves the first line
        // at -10 and cuts the second line to the remaining -5.
        assertEquals(List.of("-10.00", "-5.00"),
            diffs(execute(result, orderOf(lineOf(item1, "1", "100"), lineOf(item2, "1", "100")))));
    }

    @Test
    void rebateTakesTheRateOfTheItemsDetailRow() {
        DynamicObject result = result(RebatePromotionResult.class, "dpm_result_rebate", "wholediscountrate", 90);
        row(result, "entryentity", "item", item2, "discountrate", 80);
        save(result);

        // item1 has no detail row, so it takes the whole rate of 90 and loses 10. item2's row rate
        // of 80 overrides the whole rate, so it loses 20.
        assertEquals(List.of("-10.00", "-20.00"),
            diffs(execute(result, orderOf(lineOf(item1, "1", "100"), lineOf(item2, "1", "100")))));
    }

    @Test
    void reductionAmountIsSplitOverTheLinesAndTheLastTakesTheRest() {
        DynamicObject result = result(ReductionsPromotionResult.class, "dpm_result_reductions",
            "wholereductionamount", 10);

        // 10 / 3 = 3.333, so each of the first lines takes 3.33. The last line takes 10 - 6.66 =
        // 3.34, so the total stays exactly 10.
        assertEquals(List.of("-3.33", "-3.33", "-3.34"), diffs(execute(result,
            orderOf(lineOf(item1, "1", "10"), lineOf(item2, "1", "10"), lineOf(item1, "2", "5")))));
    }

    @Test
    void wholeOrderReductionIsSpreadOverTheLinesByTheEngine() {
        DynamicObject customer = save("mdr_customer", "number", "C1");
        DynamicObject condition = condition(WholeOrderSumCondition.class, false, "amount", 1, "30");
        DynamicObject result = result(ReductionsPromotionResult.class, "dpm_result_reductions", "batchtype",
            batchType("wholeorder"), "wholereductionamount", 10);
        // The order sums to 30, which meets the amount condition of 30. That lets policy 7 for
        // customer C1 match and apply the reduction of 10.
        policy(7L, customerRange(customer), 1, id(condition), id(result));
        PromotionOrder order = order(7L, customer.getPkValue(), lineOf(item1, "1", "10"), lineOf(item2, "1", "10"),
            lineOf(item1, "2", "5"));

        PromotionOrder executed = PromotionUtil.matchAndExecute(null, order).getOrder();

        // The total drops from 30 to 20. The line amounts mirror the direct split above: 10 - 3.33
        // = 6.67 and 10 - 3.34 = 6.66.
        assertEquals(new BigDecimal("20"), executed.getTotalamount());
        List<String> amounts = new ArrayList<>();
        executed.getEntries().forEach(line -> amounts.add(line.getAmount().toPlainString()));
        assertEquals(List.of("6.67", "6.67", "6.66"), amounts);
    }

    @Test
    void fullReductionTakesTheImpairmentOncePerTimeTheConditionIsReached() {
        DynamicObject condition = condition(WholeOrderSumCondition.class, false, "amount", 1, "100");
        DynamicObject result = result(ReductionsPromotionResult.class, "dpm_result_reductions", "isfullreduction",
            true, "fullimpairment", 5, "wholereductionamount", 1);

        // The order amount is 25 × 10 = 250, which reaches the condition of 100 twice. At 5 each
        // time, that gives -10. The wholereductionamount of 1 plays no part in the expected value.
        assertEquals(List.of("-10.00"), diffs(execute(result, orderOf(lineOf(item1, "25", "10")), id(condition))));
    }

    @Test
    void priceReductionLowersTheRangeLinesByTheirRowOrTheWholePrice() {
        DynamicObject result = result(ReductionsPromotionResult.class, "dpm_result_reductions", "reductiontype",
            "price", "batchtype", batchType("itemrange"), "itemrange", itemRange(item1, item2),
            "wholereductionprice", 2);
        row(result, "entryentity", "item", item1, "reductionprice", 3);
        save(result);
        PromotionOrderEntry outside = lineOf(gift, "1", "10");

        List<AbstractExecution> executions = execute(result,
            orderOf(lineOf(item1, "1", "10"), outside, lineOf(item2, "1", "10")));

        // item1's row price of 3 overrides the whole reduction price of 2, while item2 takes the
        // whole price of 2. The gift line is outside the range and yields no execution, so only
        // two diffs come back.
        assertEquals(List.of("-3.00", "-2.00"), diffs(executions));
        assertEquals("entrypricediff", executions.get(0).getType());
    }
}
