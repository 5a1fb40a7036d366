/*
 * Checks how PromotionUtil matches and executes policies: the order in which AND and OR are read
 * in a condition expression, how condition ids are replaced in that expression, units without a
 * condition, re-reading a changed condition, disabled chain rows, priority against overlapping
 * lines, and week and month schedules. It also checks that bad input raises KDBizException. Each
 * test seeds an org, a customer and that customer's range, then builds policies with TestData
 * helpers. It runs a one- or two-line order priced 100 per line through match or matchAndExecute
 * and reads the resulting totals or the cached match.
 */
package kd.drp.dpm.common.chain.processor;

import static kd.drp.dpm.common.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.drp.dpm.common.PromotionUtil;
import kd.drp.dpm.common.chain.PromotionChainBuilder;
import kd.drp.dpm.common.chain.PromotionOpEnum;
import kd.drp.dpm.common.model.Promotion;
import kd.drp.dpm.common.model.condition.impl.SingleItemCondition;
import kd.drp.dpm.common.model.condition.impl.WholeOrderSumCondition;
import kd.drp.dpm.common.model.execution.PromotionExecutionFactory;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

class PromotionEngineRulesTest {

    /**
     * Only the org's key is kept, because the policy and order helpers here take the id rather
     * than the record.
     */
    private Object owner;
    private DynamicObject customer;
    /**
     * The scheduled helper uses this one range for all its policies, so every scheduled policy
     * competes for the same customer and only its schedule can tell them apart.
     */
    private DynamicObject range;

    @BeforeEach
    void seed() {
        reset();
        owner = save("bos_org", "number", "O1").getPkValue();
        customer = save("mdr_customer", "number", "C1");
        range = customerRange(customer);
    }

    @Test
    void conditionExpressionEvaluatesAndBeforeOr() {
        // true OR (false AND false) holds; read left to right, (true OR false) AND false would not
        String expression = amountAtLeast("100") + "OR" + amountAtLeast("1000") + "AND" + amountAtLeast("500");
        // A rebate of 90 on a 100 order gives the asserted 90.00 only if the expression, read with
        // AND before OR, comes out true.
        policy(owner, customerRange(customer), 1, expression, id(rebate(90)));
        PromotionOrder order = orderOf(line(item().getPkValue(), "1", "100"));

        PromotionUtil.matchAndExecute(null, order);

        assertEquals(new BigDecimal("90.00"), order.getTotalamount());
    }

    @Test
    void conditionIdsSharingDigitsAreReplacedWhole() {
        // Ids 1 and 12 share the digit 1, so replacing id 1 inside "12" would corrupt the
        // expression. Both conditions are greater-or-equal (comparator 1) with thresholds 100 and
        // 1, and a 100 order meets both, giving 90.00.
        condition(WholeOrderSumCondition.class, false, "amount", 1, "100", "id", 1L);
        condition(WholeOrderSumCondition.class, false, "amount", 1, "1", "id", 12L);
        policy(owner, customerRange(customer), 1, "1AND12", id(rebate(90)));
        PromotionOrder order = orderOf(line(item().getPkValue(), "1", "100"));

        PromotionUtil.matchAndExecute(null, order);

        assertEquals(new BigDecimal("90.00"), order.getTotalamount());
    }

    @Test
    void aUnitWithoutAConditionExecutes() {
        // The condition argument is null, and the unit still applies its rebate.
        policy(owner, customerRange(customer), 1, null, id(rebate(90)));
        PromotionOrder order = orderOf(line(item().getPkValue(), "1", "100"));

        PromotionUtil.matchAndExecute(null, order);

        assertEquals(new BigDecimal("90.00"), order.getTotalamount());
    }

    @Test
    void aChangedConditionIsReadAgainOnceItsPolicyChanges() {
        DynamicObject condition = condition(WholeOrderSumCondition.class, false, "amount", 1, "100");
        DynamicObject policy = policy(owner, customerRange(customer), 1, id(condition), id(rebate(90)));
        // This first run sees judge value 100 and a 100 order, so the condition holds.
        PromotionUtil.matchAndExecute(null, orderOf(line(item().getPkValue(), "1", "100")));
        condition.set("judgevalue", new BigDecimal("1000"));
        save(condition);
        // The policy's modifytime is moved past NOW, and that is the change the re-read is tied
        // to. With the judge value now 1000, the 100 order no longer qualifies and its total stays
        // 100.
        policy.set("modifytime", new Date(NOW.getTime() + 1000));
        save(policy);
        PromotionOrder order = orderOf(line(item().getPkValue(), "1", "100"));

        PromotionUtil.matchAndExecute(null, order);

        assertEquals(new BigDecimal("100"), order.getTotalamount());
    }

    @Test
    void aDisabledChainRowDoesNotRun() {
        // The row sits in MATCH_CHAIN at sequence 2 with FENABLE 0 and names the execute
        // processor. match then leaves the total at 100 even though a rebate policy matches.
        DB.update(new DBRoute("mdr"), "INSERT INTO T_DPM_PROMOTIONCHAIN (FID, FMATCHTYPE, FMATCHCHAIN, FENABLE, FSEQ)"
            + " VALUES (?, ?, ?, ?, ?)", new Object[] {5, "MATCH_CHAIN", ExecutePromotionProcessor.class.getName(), 0, 2});
        policy(owner, customerRange(customer), 1, amountAtLeast("1"), id(rebate(90)));
        PromotionOrder order = orderOf(line(item().getPkValue(), "1", "100"));

        PromotionUtil.match(null, order);

        assertEquals(new BigDecimal("100"), order.getTotalamount());
    }

    @Test
    void lowerPriorityNumberRunsFirstAndAPromotionOverlappingItsLinesIsDropped() {
        DynamicObject claimed = item();
        policy(owner, customerRange(customer), 2, amountAtLeast("1"), id(rebate(50)));
        DynamicObject single = condition(SingleItemCondition.class, false, "qty", 1, "1", "item", claimed);
        policy(owner, customerRange(customer), 1, id(single), id(rebate(90)));
        PromotionOrder order = orderOf(line(claimed.getPkValue(), "1", "100"), line(item().getPkValue(), "1", "100"));

        PromotionUtil.matchAndExecute(null, order);

        assertEquals(new BigDecimal("90.00"), order.getEntries().get(0).getAmount());
        assertEquals(new BigDecimal("100"), order.getEntries().get(1).getAmount());
        assertEquals(new BigDecimal("190.00"), order.getTotalamount());
    }

    @Test
    void weekAndMonthSchedulesOfPoliciesSharingARangeMatchOnlyOnTheirDays() {
        Calendar today = Calendar.getInstance();
        today.setTime(NOW);
        int weekday = today.get(Calendar.DAY_OF_WEEK);
        int monthday = today.get(Calendar.DAY_OF_MONTH);
        // Calendar counts weekdays 1 to 7, so weekday % 7 + 1 is the next day, and Saturday (7)
        // wraps to Sunday (1). Policy 1 lists tomorrow and today, while policy 2 lists only
        // tomorrow.
        DynamicObject thisWeekday = scheduled(1, "week", (weekday % 7 + 1) + "," + weekday);
        scheduled(2, "week", String.valueOf(weekday % 7 + 1));
        // monthday % 28 + 1 never equals monthday: 27 gives 28, 28 gives 1 and 31 gives 4. So
        // policy 4 always names another day.
        DynamicObject thisMonthday = scheduled(3, "month", String.valueOf(monthday));
        scheduled(4, "month", String.valueOf(monthday % 28 + 1));
        // A week schedule with no values is left out of the asserted set.
        scheduled(5, "week", null);

        // Only match is run. The promotions it found are then read back through the cache key it
        // returns.
        String key = PromotionUtil.match(null, orderOf(line(item().getPkValue(), "1", "100"))).getCachekey();

        Set<Object> matched = PromotionUtil.loadPromotionContextFromCache(key).getPromotions().stream()
            .map(Promotion::getId).collect(Collectors.toSet());
        assertEquals(Set.of(thisWeekday.getPkValue(), thisMonthday.getPkValue()), matched);
    }

    @Test
    void malformedConditionExpressionIsRejected() {
        // The trailing AND leaves the expression without a right operand.
        policy(owner, customerRange(customer), 1, amountAtLeast("1") + "AND", id(rebate(90)));
        PromotionOrder order = orderOf(line(item().getPkValue(), "1", "100"));

        assertThrows(KDBizException.class, () -> PromotionUtil.matchAndExecute(null, order));
    }

    @Test
    void anOpWithoutAChainIsRejected() {
        // A null op and PromotionOpEnum.EXECUTE both raise KDBizException here.
        assertThrows(KDBizException.class, () -> PromotionChainBuilder.getChains(null));
        assertThrows(KDBizException.class, () -> PromotionChainBuilder.getPromotionChains(PromotionOpEnum.EXECUTE));
    }

    @Test
    void anUnknownExecutionTypeIsRejected() {
        assertThrows(KDBizException.class, () -> PromotionExecutionFactory.createPromotionExecution("x"));
    }

    /**
     * The schedule fields are set after the policy is built, so the policy is saved a second time
     * with them.
     */
    private DynamicObject scheduled(int priority, String type, String values) {
        DynamicObject policy = policy(owner, range, priority, amountAtLeast("1"), id(rebate(90)));
        policy.set("scheduletype", type);
        policy.set("schedulevalues", values);
        return save(policy);
    }

    /**
     * Comparator 1 makes this a greater-or-equal test on the whole order's amount, and the
     * condition's id is returned for use in expressions.
     */
    private static String amountAtLeast(String amount) {
        return id(condition(WholeOrderSumCondition.class, false, "amount", 1, amount));
    }

    private static DynamicObject item() {
        return save("mdr_item_info");
    }

    private PromotionOrder orderOf(PromotionOrderEntry... lines) {
        return order(owner, customer.getPkValue(), lines);
    }
}
