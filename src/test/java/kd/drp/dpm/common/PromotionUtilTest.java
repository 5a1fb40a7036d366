/*
 * Checks PromotionUtil's match and execute cycle on orders. A run matches policies of the order's
 * owner and customer range, applies their results to the order lines, and keeps the outcome as a
 * context in the application cache under a key or saved against a sale order. Tests chain calls in
 * the order the code needs: matchAndExecute or execute fills the cache and yields its key.
 * switchExecutions, putContextIntoCache, savePromotionContext and the removal calls then take that
 * key to read or change the context. Every test starts from a reset store and cache holding one
 * owner and one customer in a range.
 */
package kd.drp.dpm.common;

import static kd.drp.dpm.common.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.drp.dpm.common.execute.PromotionExecuteContext;
import kd.drp.dpm.common.model.Promotion;
import kd.drp.dpm.common.model.condition.impl.SingleItemCondition;
import kd.drp.dpm.common.model.condition.impl.WholeOrderSumCondition;
import kd.drp.dpm.common.model.execution.PromotionExecutionUnit;
import kd.drp.dpm.common.model.execution.ReplaceablePromotionExecution;
import kd.drp.dpm.common.model.execution.impl.AddPresentExecution;
import kd.drp.dpm.common.model.result.impl.PresentPromotionResult;
import kd.drp.dpm.common.model.result.impl.ReductionsPromotionResult;
import kd.drp.mdr.common.model.dpm.DetailItemInfo;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.UsablePromotionResult;

class PromotionUtilTest {

    private DynamicObject owner;
    private DynamicObject customer;
    private DynamicObject range;

    @BeforeEach
    void seed() {
        reset();
        owner = save("bos_org", "number", "O1");
        customer = save("mdr_customer", "number", "C1");
        range = customerRange(customer);
    }

    @Test
    void matchAndExecuteAppliesTheMatchedRebateAndCachesTheContext() {
        // Whole-order amount condition against 100, paired with a rebate keeping 90 percent of
        // each line.
        DynamicObject condition = condition(WholeOrderSumCondition.class, false, "amount", 1, "100");
        DynamicObject result = rebate(90);
        DynamicObject policy = policy(owner.getPkValue(), range, 1, id(condition), id(result));
        Object item = save("mdr_item_info", "number", "I1").getPkValue();
        // Lines of 2 × 50 = 100 and 1 × 50 = 50 make 150, over the threshold.
        PromotionOrder order = order(owner.getPkValue(), customer.getPkValue(), line(item, "2", "50"), line(item, "1", "50"));

        // A null key is passed; the key the context is cached under is read back through
        // getCachekey.
        PromotionExecuteContext context = PromotionUtil.matchAndExecute(null, order);

        assertEquals(policy.getPkValue(), context.getPromotions().iterator().next().getId());
        // 150 × 0.9 = 135.00 for the order and 100 × 0.9 = 90.00 for the first line, at two
        // decimals.
        assertEquals(new BigDecimal("135.00"), context.getOrder().getTotalamount());
        assertEquals(new BigDecimal("90.00"), order.getEntries().get(0).getAmount());
        assertEquals(1, PromotionUtil.loadPromotionContextFromCache(context.getCachekey()).getExecutions().size());
    }

    @Test
    void executeRunsTheOrderUnderTheGivenKeyReplacingWhatWasCached() {
        rebatePolicy(1, id(rebate(90)));
        PromotionOrder order = orderOf(100);

        PromotionUtil.execute("k", order);
        assertEquals(new BigDecimal("90.00"), order.getTotalamount());
        assertEquals(1, PromotionUtil.loadPromotionContextFromCache("k").getExecutions().size());

        // Same key: an order of 50 is under 100, matches nothing, and its empty result replaces
        // the cached one.
        PromotionUtil.execute("k", orderOf(50));
        assertTrue(PromotionUtil.loadPromotionContextFromCache("k").getExecutions().isEmpty());
    }

    @Test
    void executeOnAnOrderNoPolicyFitsDropsTheCachedExecutionsToo() {
        DynamicObject policy = rebatePolicy(1, id(rebate(90)));
        // Id of the rebate unit cached by the first run, kept to check it is gone later.
        Object unit = unitId(PromotionUtil.execute("k", orderOf(100)), policy);

        PromotionOrder other = orderOf(100);
        // Owner 0 has no policy, so this second run under the same key yields no executions.
        other.setOwnerid(0L);
        PromotionUtil.execute("k", other);

        assertNull(PromotionUtil.getExecutionInCache("k", unit));
    }

    @Test
    void matchCachesTheFittingPolicyWithoutChangingTheOrder() {
        DynamicObject policy = rebatePolicy(1, id(rebate(90)));
        PromotionOrder order = orderOf(100);

        String key = PromotionUtil.match(null, order).getCachekey();

        // match leaves amounts as built, scale 0 at 100 rather than a rebated 90.00, yet still
        // caches the fitting policy.
        assertEquals(new BigDecimal("100"), order.getTotalamount());
        assertEquals(new BigDecimal("100"), order.getEntries().get(0).getAmount());
        assertEquals(Set.of(policy.getPkValue()), ids(PromotionUtil.loadPromotionContextFromCache(key).getPromotions()));
    }

    @Test
    void matchPolicysGivesTheUsablePolicyWithItsLeftLimitQuantity() {
        DynamicObject policy = rebatePolicy(1, id(rebate(90)));
        // Two limit rows left at 30 and 20; the promotion reports islimit and their sum, 50.
        limitBill(policy, "30", "20");
        // no source form key: every policy fits
        Set<Promotion> promotions = PromotionUtil.matchPolicys(orderOf(100)).getPromotions();

        assertEquals(Set.of(policy.getPkValue()), ids(promotions));
        assertTrue(promotions.iterator().next().getislimit());
        assertEquals(new BigDecimal("50"), promotions.iterator().next().getLeftLimitqty());
    }

    @Test
    void availablePoliciesComeWithOrWithoutItemRangesAndAreCachedReadBackAndRemoved() {
        DynamicObject item = save("mdr_item_info", "number", "I1");
        // The single-item condition on I1 gives the policy an item range: I1's key with 0 in the
        // other two fields.
        DynamicObject policy = policy(owner.getPkValue(), range, 1, id(singleItem(item)), id(rebate(90)));
        limitBill(policy, "7");
        Set<DetailItemInfo> itemRange = Set.of(new DetailItemInfo(item.getPkValue(), 0L, 0L));

        // matchAndExecutePromotion with false caches its results under k1 and returns them with
        // the item range.
        Set<UsablePromotionResult> withRanges =
            PromotionUtil.matchAndExecutePromotion("k1", owner.getPkValue(), customer.getPkValue(), false);
        UsablePromotionResult withoutRange =
            PromotionUtil.matchPromotion("k2", owner.getPkValue(), customer.getPkValue(), true).iterator().next();

        assertEquals(itemRange, withRanges.iterator().next().getItemRanges());
        assertEquals(policy.getPkValue(), withoutRange.getId());
        assertNull(withoutRange.getItemRanges());
        // matchPromotion with true returns the policy without item ranges but with its left limit
        // of 7.
        assertEquals(new BigDecimal("7"), withoutRange.getLeftLimitqty());
        // The k1 cache reads back with its ranges until removePromotionContextFromCache empties
        // it.
        assertEquals(itemRange, PromotionUtil.loadPromotionAvailableContextFromCache("k1").iterator().next().getItemRanges());
        PromotionUtil.removePromotionContextFromCache("k1");
        assertTrue(PromotionUtil.loadPromotionAvailableContextFromCache("k1").isEmpty());
    }

    @Test
    void policiesSharingACustomerRangeAreAllUsableAndAvailable() {
        // Null condition expressions; the first two policies still match this order of 100 on
        // owner and range.
        DynamicObject first = policy(owner.getPkValue(), range, 1, null, id(rebate(90)));
        DynamicObject second = policy(owner.getPkValue(), range, 2, null, id(rebate(80)));
        DynamicObject unbound = policy(owner.getPkValue(), range, 3, null, id(rebate(70)));
        // With applicability cleared, the third policy is left out once the order names
        // bbc_saleorder as its source, in both matchPolicys and matchPromotion.
        unbound.set("applicability", null);
        save(unbound);
        PromotionOrder order = orderOf(100);
        order.setSourceFromKey("bbc_saleorder");

        assertEquals(Set.of(first.getPkValue(), second.getPkValue()), ids(PromotionUtil.matchPolicys(order).getPromotions()));
        assertEquals(Set.of(first.getPkValue(), second.getPkValue()), PromotionUtil.matchPromotion("k", owner.getPkValue(),
            customer.getPkValue(), false, "bbc_saleorder").stream().map(UsablePromotionResult::getId).collect(Collectors.toSet()));
    }

    @Test
    void switchExecutionsAppliesTheAlternativeResultGroup() {
        // OR splits the results into alternative groups; the run applies the first (90), and 'b'
        // selects the second (80).
        DynamicObject policy = rebatePolicy(1, id(rebate(90)) + "OR" + id(rebate(80)));
        PromotionOrder first = orderOf(100);
        // Cloned before the run, so the switch starts from the unrebated amount of 100.
        PromotionOrder order = first.clone();
        String key = PromotionUtil.matchAndExecute(null, first).getCachekey();

        PromotionUtil.switchExecutions(key, order, policy.getPkValue(), 'b');

        assertEquals(new BigDecimal("90.00"), first.getTotalamount());
        assertEquals(new BigDecimal("80.00"), order.getTotalamount());
        assertEquals(new BigDecimal("80.00"), order.getEntries().get(0).getAmount());
    }

    @Test
    void switchingAGroupReappliesItInPriorityOrderWithItsLinesTaken() {
        DynamicObject a = save("mdr_item_info", "number", "A");
        // One G per batch of 2 of item A, cumulative: four A make two batches, so two G.
        DynamicObject present = result(PresentPromotionResult.class, "dpm_result_present", "batchtype",
            batchType("singleitem"), "batchitem", a, "batchstandard", "qty", "batchqty", 2, "iscumulative", true);
        row(present, "presententity", "presentitem", save("mdr_item_info", "number", "G"), "presentqty", 1);
        // ids 2 and 1, so a hash set of them holds the second policy first
        Object s1 = renumbered(policy(owner.getPkValue(), range, 1, id(singleItem(a)), id(rebate(90)) + "OR"
            + id(result(ReductionsPromotionResult.class, "dpm_result_reductions", "wholereductionamount", 15)) + "OR"
            + id(save(present))), 2L);
        // Second policy, the whole-order rebate to 80 percent, stored under id 1.
        renumbered(rebatePolicy(2, id(rebate(80))), 1L);
        // A: 4 × 25 = 100 and B: 2 × 50 = 100, total 200.
        PromotionOrder order = order(owner.getPkValue(), customer.getPkValue(), line(a.getPkValue(), "4", "25"),
            line(save("mdr_item_info", "number", "B").getPkValue(), "2", "50"));
        // Each call gets its own clone, so runs never share line amounts.
        String key = PromotionUtil.matchAndExecute(null, order.clone()).getCachekey();

        // Groups of s1 in expression order: 'a' rebate 90, 'b' 15 off, 'c' the present.
        PromotionOrder b = PromotionUtil.switchExecutions(key, order.clone(), s1, 'b').getOrder();
        PromotionOrder c = PromotionUtil.switchExecutions(key, order.clone(), s1, 'c').getOrder();

        // 'b': 200 − 15 = 185, the 15 taken from A's line (100 down to 85), while B stays at 100.
        assertEquals(0, new BigDecimal("185").compareTo(b.getTotalamount()));
        assertEquals(0, new BigDecimal("85").compareTo(b.getEntries().get(0).getAmount()));
        // 'c': no amount changes, the total stays 200, and a third line holds the 2 presents.
        assertEquals(0, new BigDecimal("200").compareTo(c.getTotalamount()));
        assertEquals(new BigDecimal("2"), c.getEntries().get(2).getQty());
    }

    @Test
    void putContextIntoCacheAddsThePresentsToTheirPolicysCachedExecution() {
        DynamicObject policy = rebatePolicy(1, id(rebate(90)));
        Object item = save("mdr_item_info", "number", "I2").getPkValue();
        // Fresh key whose context holds the policy's rebate unit 'a'.
        String key = PromotionUtil.matchAndExecute(null, orderOf(100)).getCachekey();
        AddPresentExecution present = new AddPresentExecution();
        present.setPolicyid(policy.getPkValue());
        present.setItemid(item);
        present.setQty(new BigDecimal("3"));

        // The present lands in a new unit 'A' beside 'a' of the same cached execution, making two
        // units, marked used, with the item and qty 3.
        PromotionUtil.putContextIntoCache(key, Set.of(present));

        ReplaceablePromotionExecution cached = PromotionUtil.loadPromotionContextFromCache(key).getExecutions().iterator().next();
        PromotionExecutionUnit unit = cached.get('A');
        assertEquals(2, cached.getUnitmap().size());
        assertTrue(unit.isUsed());
        assertEquals(item, unit.getExecutionlist().get(0).getItemid());
        assertEquals(new BigDecimal("3"), unit.getExecutionlist().get(0).getQty());
    }

    @Test
    void savedContextLoadsBackFromTheDatabaseAndItsPresentBagIsFound() {
        // AND keeps both results in one group, cached as unit 'a' for the rebate and unit 'b' for
        // the present bag.
        DynamicObject policy = rebatePolicy(1, id(rebate(90)) + "AND" + id(presentBag()));
        Object orderid = savedOrder();
        Object other = save("bbc_saleorder").getPkValue();

        ReplaceablePromotionExecution loaded =
            PromotionUtil.loadPromotionContextFromDB(orderid).getExecutions().iterator().next();
        assertEquals(policy.getPkValue(), loaded.getPromotionid());
        // Rebate on the order of 100: 90 − 100 = −10.00.
        assertEquals(new BigDecimal("-10.00"), loaded.get('a').getExecutionlist().get(0).getAmountdiff());
        assertEquals("addpresentbag", loaded.get('b').getExecutionlist().get(0).getType());
        // Only the order with a saved context is reported; the bare sale order is not.
        assertEquals(Set.of(orderid), PromotionUtil.getPromotionResultFromOrders(Set.of(orderid, other)));
    }

    @Test
    void deletingAnOrdersContextWholeOrPerPolicyRemovesItsSavedRows() {
        DynamicObject policy = rebatePolicy(1, id(presentBag()));
        Object o1 = savedOrder();
        Object o2 = savedOrder();
        Object o3 = savedOrder();

        PromotionUtil.deletePromotionContext(o1);
        PromotionUtil.deletePromotionContext(Set.of(o2));
        // This policy is made after the runs, so o3 holds none of its rows and nothing is removed.
        PromotionUtil.deletePromotionExecution(o3, Set.of(rebatePolicy(2, id(rebate(90))).getPkValue()));
        // o1 and o2 are gone whether deleted by single id or by a set.
        assertEquals(Set.of(o3), PromotionUtil.getPromotionResultFromOrders(Set.of(o1, o2, o3)));

        // Deleting by the policy o3 actually ran removes its rows, leaving no context.
        PromotionUtil.deletePromotionExecution(o3, Set.of(policy.getPkValue()));
        assertTrue(PromotionUtil.getPromotionResultFromOrders(Set.of(o3)).isEmpty());
        assertTrue(PromotionUtil.loadPromotionContextFromDB(o3).getPromotions().isEmpty());
    }

    @Test
    void cachedContextIsReadTrimmedByPolicyAndRemoved() {
        DynamicObject a = save("mdr_item_info", "number", "A");
        DynamicObject b = save("mdr_item_info", "number", "B");
        DynamicObject first = policy(owner.getPkValue(), range, 1, id(singleItem(a)), id(rebate(90)));
        // Second policy on a separate range of the same customer, tied to item B.
        DynamicObject second = policy(owner.getPkValue(), customerRange(customer), 2, id(singleItem(b)), id(rebate(80)));
        PromotionOrder order = order(owner.getPkValue(), customer.getPkValue(), line(a.getPkValue(), "1", "100"),
            line(b.getPkValue(), "1", "10"));
        PromotionExecuteContext context = PromotionUtil.matchAndExecute(null, order);
        String key = context.getCachekey();
        Object firstUnit = unitId(context, first);
        Object secondUnit = unitId(context, second);

        // Drops the first policy and its unit from the cached context, keeping the second.
        PromotionUtil.removeContextFromPolicy(key, Set.of(first.getPkValue()));

        assertEquals(Set.of(second.getPkValue()), ids(PromotionUtil.loadPromotionContextFromCache(key).getPromotions()));
        assertNull(PromotionUtil.getExecutionInCache(key, firstUnit));
        // 20% off the line of 10
        assertEquals(new BigDecimal("-2.00"), PromotionUtil.getExecutionInCache(key, secondUnit).getAmountdiff());
        // Removes the whole cached context under the key.
        PromotionUtil.removePromotionCache(key);
        assertTrue(PromotionUtil.loadPromotionContextFromCache(key).getPromotions().isEmpty());
        assertNull(PromotionUtil.getExecutionInCache(key, secondUnit));
    }

    private static DynamicObject singleItem(DynamicObject item) {
        // Qty condition on one item against judge value 1, not a range.
        return condition(SingleItemCondition.class, false, "qty", 1, "1", "item", item);
    }

    private DynamicObject presentBag() {
        // Present result flagged as a bag, whose execution has type addpresentbag.
        return result(PresentPromotionResult.class, "dpm_result_present", "ispresentbag", true);
    }

    /** A policy of the owner for orders of 100 or more, on a range of its own. */
    private DynamicObject rebatePolicy(int priority, String resultexp) {
        DynamicObject condition = condition(WholeOrderSumCondition.class, false, "amount", 1, "100");
        return policy(owner.getPkValue(), customerRange(customer), priority, id(condition), resultexp);
    }

    /** An order of one line of a new item, qty 1. */
    private PromotionOrder orderOf(int amount) {
        // Each call saves a new I1 item, so orders never share an item key.
        Object item = save("mdr_item_info", "number", "I1").getPkValue();
        return order(owner.getPkValue(), customer.getPkValue(), line(item, "1", String.valueOf(amount)));
    }

    /** A sale order saved with the context of its own run. */
    private Object savedOrder() {
        Object orderid = save("bbc_saleorder").getPkValue();
        // Runs an order of 100 under a fresh key and saves that cached context against the new
        // order's id.
        PromotionUtil.savePromotionContext(PromotionUtil.matchAndExecute(null, orderOf(100)).getCachekey(), orderid);
        return orderid;
    }

    /** An audited, enabled limit bill of the policy in force now, one item row per left quantity. */
    private void limitBill(DynamicObject policy, String... leftqtys) {
        // Valid from one day (86,400,000 ms) before NOW to one day after.
        DynamicObject limit = object("dpm_limit", "status", "C", "enable", "1", "starttime",
            new Date(NOW.getTime() - 86_400_000L), "endtime", new Date(NOW.getTime() + 86_400_000L));
        // Binds the bill to the policy through the promotionpolicy field of its policy entry row.
        row(limit, "policy", "promotionpolicy", policy.getPkValue());
        for (String qty : leftqtys) {
            // Each left quantity is its own row; matchPolicys reports their sum.
            row(limit, "qtylimititems", "leftlimitqty", new BigDecimal(qty));
        }
        save(limit);
    }

    /** The policy saved again under this id, in place of the one the store gave it. */
    private static Object renumbered(DynamicObject policy, long id) {
        // The stored record is deleted first, then saved under the new id, so the policy is stored
        // under that id alone.
        DeleteServiceHelper.delete(policy.getDataEntityType(), new Object[] {policy.getPkValue()});
        policy.set("id", id);
        return save(policy).getPkValue();
    }

    private static Object unitId(PromotionExecuteContext context, DynamicObject policy) {
        // Returns the id of unit 'a' in the policy's execution, or null when the context holds no
        // execution for it.
        for (ReplaceablePromotionExecution rpe : context.getExecutions()) {
            if (rpe.getPromotionid().equals(policy.getPkValue())) {
                return rpe.get('a').getId();
            }
        }
        return null;
    }

    private static Set<Object> ids(Collection<Promotion> promotions) {
        return promotions.stream().map(Promotion::getId).collect(Collectors.toSet());
    }
}
