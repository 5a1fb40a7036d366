/*
 * Builds each record the example needs through two helpers. newObject creates an entity with one
 * field set, and save persists it and returns the same object, so saved records can be nested as
 * references. The policy joins the parts by storing the condition and result keys in its entry
 * row, while the order stays in memory only. The order is printed, passed to
 * PromotionUtil.matchAndExecute and printed again from the returned context, and after the
 * schedule runs the policy's dpm_policyvaliddays rows are read back.
 */
package example;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.dpm.common.PromotionUtil;
import kd.drp.dpm.common.execute.PromotionExecuteContext;
import kd.drp.dpm.common.model.Promotion;
import kd.drp.dpm.common.schedule.PolicyValidDaysRefreshSchedule;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

/**
 * Does the caller's part: stores a customer, a customer range, one policy whose whole-order amount
 * condition (>= 100) gives a 90% rebate, matches and executes it on a two-line order, then runs the
 * daily refresh of valid policies as the scheduler would.
 */
public class PromotionExample {

    public static void main(String[] args) {
        DynamicObject owner = save(newObject("bos_org", "number", "ORG-1"));
        DynamicObject customer = save(newObject("mdr_customer", "number", "CUS-1"));
        DynamicObject range = newObject("dpm_customerrange", "number", "RANGE-1");
        // The customer goes in as a row of the range's entryentity before the range is saved, so
        // the row is part of what gets saved.
        range.getDynamicObjectCollection("entryentity").addNew().set("customer", customer);
        save(range);

        DynamicObject conditionType = save(newObject("dpm_conditiontype", "number", "wholeorder"));
        // This is set after the first save, so the save below is the one that stores the class
        // name.
        conditionType.set("classname", "kd.drp.dpm.common.model.condition.impl.WholeOrderSumCondition");
        save(conditionType);
        DynamicObject condition = newObject("dpm_condition", "conditiontype", conditionType);
        condition.set("judgestandard", "amount");
        condition.set("comparison", 1);
        condition.set("judgevalue", new BigDecimal("100"));
        save(condition);

        DynamicObject resultType = newObject("dpm_resulttype", "name", "rebate");
        resultType.set("classname", "kd.drp.dpm.common.model.result.impl.RebatePromotionResult");
        // The metadata record's number is the same entity name the result is created with below.
        resultType.set("metadata", save(newObject("dpm_entitymeta", "number", "dpm_result_rebate")));
        save(resultType);
        DynamicObject result = newObject("dpm_result_rebate", "name", "10% off");
        // The result has no entryentity rows, so RebatePromotionResult uses this rate on every
        // acted line: a line of amount 100 loses 100 x (100 - 90) / 100 = 10.00, and one of 50
        // loses 5.00.
        result.set("wholediscountrate", new BigDecimal("90"));
        save(result);
        DynamicObject relation = newObject("dpm_result_relation", "id", result.getPkValue());
        relation.set("resulttype", resultType);
        save(relation);

        Date now = new Date();
        DynamicObject policy = newObject("dpm_policy", "number", "POLICY-1");
        policy.set("name", "Spend 100, pay 90%");
        policy.set("priority", 1);
        policy.set("owner", owner);
        policy.set("customerrange", range);
        policy.set("policystatus", "D");
        // 86_400_000 ms is one day, so the policy's window runs from a day before now to a day
        // after it.
        policy.set("starttime", new Date(now.getTime() - 86_400_000L));
        policy.set("endtime", new Date(now.getTime() + 86_400_000L));
        policy.set("modifytime", now);
        DynamicObject unit = policy.getDynamicObjectCollection("entryentity").addNew();
        // The unit refers to the condition and the result by their primary keys, written as
        // strings.
        unit.set("conditionexp", condition.getPkValue().toString());
        unit.set("resultexp", result.getPkValue().toString());
        save(policy);

        PromotionOrder order = new PromotionOrder();
        order.setOwnerid(owner.getPkValue());
        order.setCustomerid(customer.getPkValue());
        order.setCreatetime(now);
        order.addEntry(line(save(newObject("mdr_item_info", "number", "ITEM-A")), 2, "50"));
        order.addEntry(line(save(newObject("mdr_item_info", "number", "ITEM-B")), 1, "50"));
        // The totals are not derived from the lines, so they are set to match them: 2 x 50 + 1 x
        // 50 = 150, over 3 units.
        order.setTotalqty(new BigDecimal("3"));
        order.setTotalamount(new BigDecimal("150"));

        print("before", order);
        PromotionExecuteContext context = PromotionUtil.matchAndExecute(null, order);
        for (Promotion promotion : context.getPromotions()) {
            System.out.println("matched policy: " + promotion.getNumber() + " " + promotion.getName());
        }
        print("after", context.getOrder());

        // Runs the schedule with the current request context and no parameters.
        new PolicyValidDaysRefreshSchedule().execute(RequestContext.get(), new HashMap<>());
        for (DynamicObject row : QueryServiceHelper.query("dpm_policyvaliddays", "policy,date",
            new QFilter[] {new QFilter("policy", "=", policy.getPkValue())})) {
            System.out.println("valid today: policy " + row.get("policy") + " on " + row.get("date"));
        }
    }

    private static PromotionOrderEntry line(DynamicObject item, int qty, String price) {
        PromotionOrderEntry entry = new PromotionOrderEntry();
        // Executions name lines by entry id, and getEntryById returns the first match, so each
        // line gets a freshly generated id.
        entry.setEntryid(DBServiceHelper.genGlobalLongId());
        entry.setItemid(item.getPkValue());
        entry.setQty(new BigDecimal(qty));
        entry.setPrice(new BigDecimal(price));
        entry.setAmount(entry.getPrice().multiply(entry.getQty()));
        return entry;
    }

    private static void print(String when, PromotionOrder order) {
        System.out.println("order " + when + ": total " + order.getTotalamount());
        for (PromotionOrderEntry entry : order.getEntries()) {
            System.out.println("  item " + entry.getItemid() + " qty " + entry.getQty() + " price " + entry.getPrice()
                + " amount " + entry.getAmount());
        }
    }

    private static DynamicObject newObject(String entity, String field, Object value) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set(field, value);
        return object;
    }

    private static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }
}
