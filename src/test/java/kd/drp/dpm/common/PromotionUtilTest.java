package kd.drp.dpm.common;

import static kd.drp.dpm.common.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.drp.dpm.common.execute.PromotionExecuteContext;
import kd.drp.dpm.common.model.condition.impl.WholeOrderSumCondition;
import kd.drp.dpm.common.model.result.impl.RebatePromotionResult;
import kd.drp.mdr.common.model.dpm.PromotionOrder;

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
        DynamicObject condition = condition(WholeOrderSumCondition.class, false, "amount", 1, "100");
        DynamicObject result = result(RebatePromotionResult.class, "dpm_result_rebate", "wholediscountrate", 90);
        DynamicObject policy = policy(owner.getPkValue(), range, 1, id(condition), id(result));
        Object item = save("mdr_item_info", "number", "I1").getPkValue();
        PromotionOrder order = order(owner.getPkValue(), customer.getPkValue(), line(item, "2", "50"), line(item, "1", "50"));

        PromotionExecuteContext context = PromotionUtil.matchAndExecute(null, order);

        assertEquals(policy.getPkValue(), context.getPromotions().iterator().next().getId());
        assertEquals(new BigDecimal("135.00"), context.getOrder().getTotalamount());
        assertEquals(new BigDecimal("90.00"), order.getEntries().get(0).getAmount());
        assertEquals(1, PromotionUtil.loadPromotionContextFromCache(context.getCachekey()).getExecutions().size());
    }
}
