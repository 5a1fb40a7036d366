/*
 * Checks that PromotionUtil.CreateLimitBill turns a policy's limit content into one audited limit
 * bill for that policy. The bill's limited quantity is converted to base units, and the bill's key
 * is written back to the content. seed resets the store before each test, then adds one owner, one
 * customer range and an item whose material has base unit pcs and an extra unit box.
 */
package kd.drp.dpm.common;

import static kd.drp.dpm.common.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class PromotionUtilLimitBillTest {

    private DynamicObject owner;
    private DynamicObject range;
    private DynamicObject item;
    private DynamicObject pcs;
    private DynamicObject box;

    @BeforeEach
    void seed() {
        reset();
        owner = save("bos_org", "number", "O1");
        range = customerRange(save("mdr_customer", "number", "C1"));
        pcs = save("bd_measureunits", "number", "pcs");
        box = save("bd_measureunits", "number", "box");
        DynamicObject material = save("bd_material", "number", "M1", "baseunit", pcs);
        // Numerator 12 over denominator 1: one box is 12 pcs, the factor behind the base quantity
        // asserted below.
        save("bd_multimeasureunit", "materialid", material, "measureunitid", box, "numerator", 12, "denominator", 1);
        item = save("mdr_item_info", "number", "I1", "material", material);
    }

    /**
     * Only policies built here carry limitcontent; plain policy() calls leave it unset.
     */
    private DynamicObject limitedPolicy(int priority, DynamicObject content) {
        DynamicObject policy = policy(owner, range, priority);
        policy.set("limitcontent", content);
        return save(policy);
    }

    /**
     * One entry row limiting the item to qty in the given unit, with pcs as the row's base unit.
     */
    private DynamicObject content(DynamicObject unit, String qty) {
        DynamicObject content = object("dpm_limit_content");
        row(content, "entryentity", "item", item, "baseunit", pcs, "unit", unit, "limitqty", new BigDecimal(qty));
        return save(content);
    }

    /**
     * Limit bills are found through the promotionpolicy field of their policy entry rows.
     */
    private static DynamicObject[] limitsOf(DynamicObject policy) {
        return BusinessDataServiceHelper.load("dpm_limit", "id",
            new QFilter("policy.promotionpolicy", "=", policy.getPkValue()).toArray());
    }

    @Test
    void createLimitBillAuditsALimitBillInBaseUnitsAndWritesItBackToTheContent() {
        DynamicObject content = content(box, "5");
        DynamicObject policy = limitedPolicy(1, content);
        // Passed to CreateLimitBill too, but it has no limit content.
        DynamicObject unlimited = policy(owner, range, 2);

        Set<OperateErrorInfo> errors = PromotionUtil.CreateLimitBill(policy.getPkValue(), unlimited.getPkValue());

        assertTrue(errors.isEmpty());
        DynamicObject[] limits = limitsOf(policy);
        // Exactly one bill belongs to the limited policy.
        assertEquals(1, limits.length);
        DynamicObject limit = limits[0];
        DynamicObject row = limit.getDynamicObjectCollection("qtylimititems").get(0);
        assertEquals("C", limit.getString("status"));
        assertTrue(limit.getBoolean("isactonpolicy"));
        assertEquals(owner.getPkValue(), limit.getDynamicObject("owner").getPkValue());
        assertEquals(range.getPkValue(), limit.getDynamicObject("customerrangeid").getPkValue());
        assertEquals(item.getPkValue(), row.getDynamicObject("item").getPkValue());
        // compareTo ignores scale; 5 box × 12/1 gives 60 pcs left in base units, while
        // leftlimitqty keeps 5 in the content's unit.
        assertEquals(0, new BigDecimal("5").compareTo(row.getBigDecimal("leftlimitqty")));
        assertEquals(0, new BigDecimal("60").compareTo(row.getBigDecimal("leftlimitbaseqty")));
        // The content's limitid now holds the new bill's key.
        assertEquals(limit.getPkValue(),
            BusinessDataServiceHelper.loadSingle(content.getPkValue(), "dpm_limit_content").get("limitid"));
        // Of the two ids passed, only the one bound to a limit bill comes back.
        assertEquals(Set.of(policy.getPkValue()),
            PromotionUtil.getPromotionByLimit(policy.getPkValue(), unlimited.getPkValue()));
    }
}
