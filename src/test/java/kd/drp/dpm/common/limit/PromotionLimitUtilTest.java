/*
 * Checks the quantity limits that PromotionLimitUtil charges, validates and gives back: limit
 * selection, unit conversion, policy-bound limits, cutting of presents, and the two rollbacks.
 * Each test seeds pcs and box units, with a box worth 12 pcs, and two items on the same material.
 * It saves an audited limit with one row per item, and stores the order as a sale order whose rows
 * carry the line entry ids. After each call, figures renders a limit row's five stored quantities
 * as one string for comparison. limitEntryOf reads which limit row a sale order line was linked
 * to, and 0 means no link.
 */
package kd.drp.dpm.common.limit;

import static kd.drp.dpm.common.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.dpm.common.PromotionUtil;
import kd.drp.dpm.common.model.condition.impl.WholeOrderSumCondition;
import kd.drp.dpm.common.model.result.impl.RebatePromotionResult;
import kd.drp.mdr.common.model.dpm.LimitResult;
import kd.drp.mdr.common.model.dpm.LimitResultEntry;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

class PromotionLimitUtilTest {

    /**
     * One day in milliseconds. Limits run from NOW minus this to NOW plus this, so they are in
     * force at NOW.
     */
    private static final long DAY = 86_400_000L;

    private DynamicObject owner;
    private DynamicObject customer;
    private DynamicObject range;
    private DynamicObject item;
    private DynamicObject item2;
    private DynamicObject pcs;
    private DynamicObject box;

    @BeforeEach
    void seed() {
        reset();
        owner = save("bos_org", "number", "O1");
        customer = save("mdr_customer", "number", "C1");
        range = customerRange(customer);
        pcs = save("bd_measureunits", "number", "pcs", "precision", 0);
        box = save("bd_measureunits", "number", "box", "precision", 0);
        DynamicObject material = save("bd_material", "number", "M1", "baseunit", pcs);
        // Numerator 12 over denominator 1 makes one box equal 12 pcs, the same factor the limit
        // and saleOrder helpers hard-code.
        save("bd_multimeasureunit", "materialid", material, "measureunitid", box, "numerator", 12, "denominator", 1);
        item = save("mdr_item_info", "number", "I1", "material", material);
        item2 = save("mdr_item_info", "number", "I2", "material", material);
    }

    /** An audited quantity limit of the owner in force now, one row per item in the unit with this much left. */
    private DynamicObject limit(String actonpolicy, String forpresent, DynamicObject unit, String left,
        DynamicObject... items) {
        // The status "C" and enable "1" values, the time window, the owner and the customer range
        // are the fields the not-in-force test changes one at a time.
        DynamicObject limit = object("dpm_limit", "owner", owner, "starttime", new Date(NOW.getTime() - DAY),
            "endtime", new Date(NOW.getTime() + DAY), "status", "C", "enable", "1", "isactonpolicy", actonpolicy,
            "limittype", "qty", "limitforpresent", forpresent, "customerrangeid", range, "modifytime", NOW);
        // Base quantities are in pcs, so a limit kept in boxes with 5 left starts with 60 base
        // left.
        BigDecimal baseLeft = new BigDecimal(left).multiply(unit == box ? new BigDecimal(12) : BigDecimal.ONE);
        for (DynamicObject limited : items) {
            // Every row starts with nothing used and nothing expected, so a fresh row reads
            // "left,0,left,0,0" in figures.
            row(limit, "qtylimititems", "item", limited, "unit", unit, "leftlimitqty", new BigDecimal(left),
                "leftlimitbaseqty", baseLeft, "usedqty", BigDecimal.ZERO, "usedbaseqty", BigDecimal.ZERO,
                "expectedbaseqty", BigDecimal.ZERO);
        }
        return save(limit);
    }

    private DynamicObject limit(String left, DynamicObject... items) {
        // Not bound to a policy, not for presents, and counted in pcs.
        return limit("0", "0", pcs, left, items);
    }

    private static PromotionOrderEntry lineOf(DynamicObject of, DynamicObject unit, String qty, boolean present) {
        // Each line is priced 50, so an order of a few lines totals enough to meet the 100
        // whole-order conditions used with policies below.
        PromotionOrderEntry line = line(of.getPkValue(), qty, "50");
        line.setUnitid(unit.getPkValue());
        line.setIspresent(present);
        return line;
    }

    private PromotionOrder orderOf(PromotionOrderEntry... lines) {
        return order(owner.getPkValue(), customer.getPkValue(), lines);
    }

    /** The stored sale order of the lines, its rows holding the lines' ids. */
    private Object saleOrder(PromotionOrder order) {
        DynamicObject bill = object("bbc_saleorder");
        for (PromotionOrderEntry line : order.getEntries()) {
            boolean inBoxes = line.getUnitid().equals(box.getPkValue());
            // Each row takes the line's entry id, which lets the limit code tie order lines to
            // limit rows. Base quantity is the line quantity times 12 for boxes and times 1 for
            // pcs.
            row(bill, "itementry", "id", line.getEntryid(), "item", line.getItemid(), "unit", inBoxes ? box : pcs,
                "qty", line.getQty(), "baseqty", line.getQty().multiply(new BigDecimal(inBoxes ? 12 : 1)));
        }
        return save(bill).getPkValue();
    }

    private static DynamicObject limitRow(DynamicObject limit, int index) {
        return BusinessDataServiceHelper.loadSingle(limit.getPkValue(), "dpm_limit")
            .getDynamicObjectCollection("qtylimititems").get(index);
    }

    /** left, used, left base, used base, expected base of the limit's row. */
    private static String figures(DynamicObject limit, int index) {
        DynamicObject row = limitRow(limit, index);
        StringBuilder text = new StringBuilder();
        for (String field : new String[] {"leftlimitqty", "usedqty", "leftlimitbaseqty", "usedbaseqty",
            "expectedbaseqty"}) {
            // stripTrailingZeros and toPlainString make 6.00 print as "6" and keep 60 as "60"
            // rather than 6E+1, so the asserted strings do not depend on scale.
            BigDecimal figure = row.getBigDecimal(field).stripTrailingZeros();
            text.append(text.length() > 0 ? "," : "").append(figure.toPlainString());
        }
        return text.toString();
    }

    private static Object limitEntryOf(Object orderId, int index) {
        return BusinessDataServiceHelper.loadSingle(orderId, "bbc_saleorder").getDynamicObjectCollection("itementry")
            .get(index).get("limitentryid");
    }

    private static List<BigDecimal> qtys(PromotionOrder order) {
        return order.getEntries().stream().map(PromotionOrderEntry::getQty).toList();
    }

    @Test
    void executeLimitRuleTakesALineWithinTheLimitAndLinksTheOrderLine() {
        DynamicObject limit = limit("10", item);
        // The limit is not for presents, so only the bought 4 is charged. The figures "6,4,6,4,4"
        // ignore the present 3.
        PromotionOrder order = orderOf(lineOf(item, pcs, "4", false), lineOf(item, pcs, "3", true));
        Object orderId = saleOrder(order);

        LimitResult result = PromotionLimitUtil.executeLimitRule(orderId, order, false);

        assertTrue(result.isLimitResult());
        assertEquals("6,4,6,4,4", figures(limit, 0));
        assertEquals(limitRow(limit, 0).getPkValue(), limitEntryOf(orderId, 0));
    }

    @Test
    void executeLimitRuleOverTheLimitFailsAndMovesNothing() {
        DynamicObject limit = limit("3", item);
        PromotionOrder order = orderOf(lineOf(item, pcs, "4", false));
        Object orderId = saleOrder(order);

        // 4 asked against 3 left fails. The entry reports 4 as the minus quantity and 3 as left,
        // the row keeps "3,0,3,0,0", and the line stays unlinked.
        LimitResult result = PromotionLimitUtil.executeLimitRule(orderId, order, false);

        LimitResultEntry entry = result.getLimitResultEntries().get(limitRow(limit, 0).getPkValue());
        assertFalse(result.isLimitResult());
        assertEquals(new BigDecimal("4"), entry.getMinusQty());
        assertEquals(0, new BigDecimal("3").compareTo(entry.getLeftLimitQty()));
        assertEquals("3,0,3,0,0", figures(limit, 0));
        assertEquals(0L, limitEntryOf(orderId, 0));
    }

    @Test
    void aFailedExecutionGivesBackTheExpectedQuantityTheOrderHeld() {
        DynamicObject limit = limit("10", item);
        PromotionOrder order = orderOf(lineOf(item, pcs, "4", false));
        Object orderId = saleOrder(order);
        PromotionLimitUtil.executeLimitRule(orderId, order, false);
        // The first run took 4, leaving 6. Asking again with 7 exceeds that 6 and fails. Left and
        // used stay at 6 and 4, while the 4 held as expected is given back to 0 and the link is
        // cleared.
        order.getEntries().get(0).setQty(new BigDecimal("7"));

        assertFalse(PromotionLimitUtil.executeLimitRule(orderId, order, false).isLimitResult());

        assertEquals("6,4,6,4,0", figures(limit, 0));
        assertEquals(0L, limitEntryOf(orderId, 0));
    }

    @Test
    void executeLimitRuleAndRollbackOfLinesInMixedUnitsMoveTheRowUnitQuantityOfALimitInBoxes() {
        // The limit holds 5 boxes, or 60 base. One box plus 12 pcs is 24 base, which is 2 boxes,
        // so the row reads "3,2,36,24,24". Rollback restores "5,0,60,0,0".
        DynamicObject limit = limit("0", "0", box, "5", item);
        PromotionOrder order = orderOf(lineOf(item, box, "1", false), lineOf(item, pcs, "12", false));
        Object orderId = saleOrder(order);

        assertTrue(PromotionLimitUtil.executeLimitRule(orderId, order, false).isLimitResult());

        assertEquals("3,2,36,24,24", figures(limit, 0));
        PromotionLimitUtil.rollback(orderId);
        assertEquals("5,0,60,0,0", figures(limit, 0));
    }

    @Test
    void executeLimitRuleChargesTheNewestLimitOnly() {
        DynamicObject older = limit("10", item);
        // The older limit's modifytime is set a day before NOW. The newer one keeps NOW, and only
        // the newer one is charged.
        older.set("modifytime", new Date(NOW.getTime() - DAY));
        save(older);
        DynamicObject newer = limit("10", item);
        PromotionOrder order = orderOf(lineOf(item, pcs, "4", false));

        PromotionLimitUtil.executeLimitRule(saleOrder(order), order, false);

        assertEquals("10,0,10,0,0", figures(older, 0));
        assertEquals("6,4,6,4,4", figures(newer, 0));
    }

    @Test
    void executeLimitRuleIgnoresLimitsNotInForceForTheOrder() {
        // Each limit differs from an in-force one in a single field. None applies, so the result
        // passes with no entries at all.
        DynamicObject notAudited = limit("0", item);
        notAudited.set("status", "B");
        DynamicObject disabled = limit("0", item);
        disabled.set("enable", "0");
        DynamicObject expired = limit("0", item);
        expired.set("endtime", new Date(NOW.getTime() - 1000));
        DynamicObject otherOwner = limit("0", item);
        otherOwner.set("owner", save("bos_org", "number", "O2"));
        DynamicObject otherCustomers = limit("0", item);
        otherCustomers.set("customerrangeid", customerRange(save("mdr_customer", "number", "C2")));
        save(notAudited);
        save(disabled);
        save(expired);
        save(otherOwner);
        save(otherCustomers);
        PromotionOrder order = orderOf(lineOf(item, pcs, "4", false));

        LimitResult result = PromotionLimitUtil.executeLimitRule(saleOrder(order), order, false);

        assertTrue(result.isLimitResult());
        assertTrue(result.getLimitResultEntries().isEmpty());
    }

    @Test
    void executeLimitRuleChargesPolicyLinesToTheLimitOfTheirExecutedPolicyAndTheOthersToPlainLimits() {
        DynamicObject condition = condition(WholeOrderSumCondition.class, false, "amount", 1, "100");
        DynamicObject result = result(RebatePromotionResult.class, "dpm_result_rebate", "wholediscountrate", 90);
        // The plain limit, the limit bound to the executed policy, and a newer limit bound to a
        // priority 2 policy all cover both items.
        DynamicObject policy = policy(owner.getPkValue(), range, 1, id(condition), id(result));
        DynamicObject plain = limit("10", item, item2);
        DynamicObject onPolicy = limit("1", "0", pcs, "10", item, item2);
        row(onPolicy, "policy", "promotionpolicy", policy);
        save(onPolicy);
        DynamicObject onOtherPolicy = limit("1", "0", pcs, "10", item, item2);
        row(onOtherPolicy, "policy", "promotionpolicy", policy(owner.getPkValue(), customerRange(), 2));
        onOtherPolicy.set("modifytime", new Date(NOW.getTime() + 1000));
        save(onOtherPolicy);
        PromotionOrderEntry inPolicy = lineOf(item, pcs, "2", false);
        PromotionOrder order = orderOf(inPolicy, lineOf(item2, pcs, "3", false));
        // The match cache key is set on the order, and policyEntries names the single line the
        // policy covered.
        order.setPromotioncachekey(PromotionUtil.matchAndExecute(null, order).getCachekey());
        order.setPolicyEntries(List.of(inPolicy));

        assertTrue(PromotionLimitUtil.executeLimitRule(saleOrder(order), order, false).isLimitResult());

        // Item's 2 goes to the limit of the executed policy ("8,2,8,2,2"), and item2's 3 goes to
        // the plain limit ("7,3,7,3,3"). The other policy's limit is newer but stays untouched, as
        // do the rows each line was not charged to.
        assertEquals("10,0,10,0,0", figures(plain, 0));
        assertEquals("7,3,7,3,3", figures(plain, 1));
        assertEquals("8,2,8,2,2", figures(onPolicy, 0));
        assertEquals("10,0,10,0,0", figures(onPolicy, 1));
        assertEquals("10,0,10,0,0", figures(onOtherPolicy, 0));
    }

    @Test
    void executeLimitRuleWithOnlyPolicyLinesTakesThePolicyLimit() {
        DynamicObject condition = condition(WholeOrderSumCondition.class, false, "amount", 1, "100");
        DynamicObject result = result(RebatePromotionResult.class, "dpm_result_rebate", "wholediscountrate", 90);
        DynamicObject policy = policy(owner.getPkValue(), range, 1, id(condition), id(result));
        DynamicObject plain = limit("10", item);
        DynamicObject onPolicy = limit("1", "0", pcs, "10", item);
        row(onPolicy, "policy", "promotionpolicy", policy);
        save(onPolicy);
        PromotionOrder order = orderOf(lineOf(item, pcs, "4", false));
        order.setPromotioncachekey(PromotionUtil.matchAndExecute(null, order).getCachekey());
        // Every line is a policy line, so the plain limit is not charged at all.
        order.setPolicyEntries(order.getEntries());

        assertTrue(PromotionLimitUtil.executeLimitRule(saleOrder(order), order, false).isLimitResult());

        assertEquals("10,0,10,0,0", figures(plain, 0));
        assertEquals("6,4,6,4,4", figures(onPolicy, 0));
    }

    @Test
    void presentsPastTheLeftLimitAreCutFromTheOrderAndNothingIsTaken() {
        // This limit is for presents with 7 left, so the bought 5 does not count against it.
        // Presents 6 and 4 make 10, which is 3 over.
        DynamicObject limit = limit("0", "1", pcs, "7", item);
        PromotionOrder order = orderOf(lineOf(item, pcs, "5", false), lineOf(item, pcs, "6", true),
            lineOf(item, pcs, "4", true));
        String cachekey = PromotionUtil.matchAndExecute(null, order).getCachekey();

        LimitResult result = PromotionLimitUtil.executeLimitRule(saleOrder(order), order, cachekey, true);

        assertFalse(result.isLimitResult());
        // 3 over: 6 and 4 lose 1.8 and 1.2 rounded down, the 1 left comes off the larger line
        assertEquals(List.of(new BigDecimal("5"), new BigDecimal("4"), new BigDecimal("3")), qtys(order));
        // The call fails and cuts the presents, but the row keeps its 7 left with nothing used or
        // expected.
        assertEquals("7,0,7,0,0", figures(limit, 0));
    }

    @Test
    void presentsPastALimitInBoxesAreCutInBoxesAndTheCutOrderTakesTheRest() {
        // The limit holds 2 boxes of presents, and 1 plus 2 boxes is 1 box over. Shares of 1/3 and
        // 2/3 both round down to 0, so the leftover box comes off the larger line, giving 1 and 1.
        DynamicObject limit = limit("0", "1", box, "2", item);
        PromotionOrder order = orderOf(lineOf(item, box, "1", true), lineOf(item, box, "2", true));
        String cachekey = PromotionUtil.matchAndExecute(null, order).getCachekey();

        assertFalse(PromotionLimitUtil.validateLimitRule(cachekey, order, true).isLimitResult());

        assertEquals(List.of(BigDecimal.ONE, BigDecimal.ONE), qtys(order));
        // The cut order now fits, so executing with the flag false takes 2 boxes: "0,2,0,24,24".
        assertTrue(PromotionLimitUtil.executeLimitRule(saleOrder(order), order, cachekey, false).isLimitResult());
        assertEquals("0,2,0,24,24", figures(limit, 0));
    }

    @Test
    void presentsAreAllRemovedWhenNoLimitIsLeft() {
        // With 0 left, both present lines leave the order and only the bought line remains.
        limit("0", "1", pcs, "0", item);
        PromotionOrderEntry bought = lineOf(item, pcs, "5", false);
        PromotionOrder order = orderOf(bought, lineOf(item, pcs, "6", true), lineOf(item, pcs, "4", true));
        String cachekey = PromotionUtil.matchAndExecute(null, order).getCachekey();

        assertFalse(PromotionLimitUtil.validateLimitRule(cachekey, order, true).isLimitResult());

        assertEquals(List.of(bought), order.getEntries());
    }

    @Test
    void presentsWithinTheLimitAreTakenAndKept() {
        // Presents of 6 fit the 10 left and are charged "4,6,4,6,6". The bought 5 is not charged.
        DynamicObject limit = limit("0", "1", pcs, "10", item);
        PromotionOrder order = orderOf(lineOf(item, pcs, "5", false), lineOf(item, pcs, "6", true));
        String cachekey = PromotionUtil.matchAndExecute(null, order).getCachekey();

        assertTrue(PromotionLimitUtil.executeLimitRule(saleOrder(order), order, cachekey, true).isLimitResult());

        assertEquals(List.of(new BigDecimal("5"), new BigDecimal("6")), qtys(order));
        assertEquals("4,6,4,6,6", figures(limit, 0));
    }

    @Test
    void validateLimitRuleReportsAShortfallAndWritesNothing() {
        // Each item gets its own row with 3 left. Item's 2 fits and item2's 4 does not, so the
        // overall result fails while row 0 reports success.
        DynamicObject limit = limit("3", item, item2);
        PromotionOrder order = orderOf(lineOf(item, pcs, "2", false), lineOf(item2, pcs, "4", false));
        Object orderId = saleOrder(order);

        LimitResult result = PromotionLimitUtil.validateLimitRule(order, false);

        assertFalse(result.isLimitResult());
        assertTrue(result.getLimitResultEntries().get(limitRow(limit, 0).getPkValue()).getExecuteResult());
        assertFalse(result.getLimitResultEntries().get(limitRow(limit, 1).getPkValue()).getExecuteResult());
        // Once item2's line is removed, validation passes. Validation never writes figures or
        // links.
        order.getEntries().remove(1);
        assertTrue(PromotionLimitUtil.validateLimitRule(order, false).isLimitResult());
        assertEquals("3,0,3,0,0", figures(limit, 0));
        assertEquals(0L, limitEntryOf(orderId, 0));
    }

    @Test
    void rollbackGivesBackEveryFigureAndUnlinksTheOrder() {
        DynamicObject limit = limit("100", item);
        // The limit has no row for item2, so its 3 pcs are not charged. The 1 box and 2 box lines
        // of item are 36 pcs, leaving 64 of 100.
        PromotionOrder order = orderOf(lineOf(item, box, "1", false), lineOf(item, box, "2", false),
            lineOf(item2, pcs, "3", false));
        Object orderId = saleOrder(order);
        PromotionLimitUtil.executeLimitRule(orderId, order, false);
        assertEquals("64,36,64,36,36", figures(limit, 0));

        assertTrue(PromotionLimitUtil.rollback(orderId));

        assertEquals("100,0,100,0,0", figures(limit, 0));
        assertEquals(0L, limitEntryOf(orderId, 0));
        assertEquals(0L, limitEntryOf(orderId, 1));
        assertEquals(0L, limitEntryOf(orderId, 2));
    }

    @Test
    void rollBackExpectedQtyGivesBackOnlyTheExpectedQuantity() {
        DynamicObject limit = limit("10", item);
        PromotionOrder order = orderOf(lineOf(item, pcs, "4", false));
        Object orderId = saleOrder(order);
        PromotionLimitUtil.executeLimitRule(orderId, order, false);

        // Only the expected base quantity returns to 0. Left and used stay at 6 and 4, and the
        // order line is unlinked.
        assertTrue(PromotionLimitUtil.rollBackExpectedQty(orderId));

        assertEquals("6,4,6,4,0", figures(limit, 0));
        assertEquals(0L, limitEntryOf(orderId, 0));
    }
}
