package kd.drp.dpm.common;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.InMemoryStore;
import kd.bos.entity.cache.AppCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.dpm.common.model.result.impl.RebatePromotionResult;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

/**
 * Seeds the stand-in's store through the platform's own calls, as a caller of the library would.
 */
public final class TestData {

    public static final Date NOW = new Date();
    private static final long DAY = 86_400_000L;

    private TestData() {
    }

    /** An empty store and cache, with promotions switched on. */
    public static void reset() {
        InMemoryStore.reset();
        AppCache.clearAll();
        save("mdr_sysparam", "usepromotion", true);
    }

    /** A new record with the given field/value pairs, not saved. */
    public static DynamicObject object(String entity, Object... fieldsAndValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        fill(object, fieldsAndValues);
        return object;
    }

    public static DynamicObject save(String entity, Object... fieldsAndValues) {
        return save(object(entity, fieldsAndValues));
    }

    public static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }

    /** Adds a row to an entry of the record. */
    public static DynamicObject row(DynamicObject parent, String entry, Object... fieldsAndValues) {
        DynamicObject row = parent.getDynamicObjectCollection(entry).addNew();
        fill(row, fieldsAndValues);
        return row;
    }

    private static void fill(DynamicObject object, Object... fieldsAndValues) {
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            object.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
    }

    /** The field/value pairs of one entry row, for {@link #rows}. */
    public static Object[] entry(Object... fieldsAndValues) {
        return fieldsAndValues;
    }

    /** A saved record with one entryentity row per field/value array. */
    public static DynamicObject rows(String entity, Object[]... entries) {
        DynamicObject record = object(entity);
        for (Object[] entry : entries) {
            row(record, "entryentity", entry);
        }
        return save(record);
    }

    /** A saved rebate result keeping this share, in percent, of each line's amount. */
    public static DynamicObject rebate(int rate) {
        return result(RebatePromotionResult.class, "dpm_result_rebate", "wholediscountrate", rate);
    }

    /** A saved customer range holding these customers. */
    public static DynamicObject customerRange(DynamicObject... customers) {
        DynamicObject range = object("dpm_customerrange");
        for (DynamicObject customer : customers) {
            row(range, "entryentity", "customer", customer);
        }
        return save(range);
    }

    /** A saved item range naming these items (no unit or attribute). */
    public static DynamicObject itemRange(DynamicObject... items) {
        DynamicObject range = object("dpm_itemrange");
        for (DynamicObject item : items) {
            row(range, "entryentity", "item", item);
        }
        return save(range);
    }

    /** A saved condition handled by the given class. */
    public static DynamicObject condition(Class<?> handler, boolean isrange, String judgestandard, int comparison,
        String judgevalue, Object... more) {
        DynamicObject type = save("dpm_conditiontype", "classname", handler.getName(), "isrange", isrange);
        DynamicObject condition = object("dpm_condition", "conditiontype", type, "judgestandard", judgestandard,
            "comparison", comparison, "judgevalue", new BigDecimal(judgevalue));
        fill(condition, more);
        return save(condition);
    }

    /** A saved result of the given class in its entity, with its relation row of the same id. */
    public static DynamicObject result(Class<?> handler, String entity, Object... fieldsAndValues) {
        DynamicObject type = save("dpm_resulttype", "name", entity, "classname", handler.getName(), "metadata",
            save("dpm_entitymeta", "number", entity));
        DynamicObject result = save(entity, fieldsAndValues);
        save("dpm_result_relation", "id", result.getPkValue(), "resulttype", type);
        return result;
    }

    /** A saved batch type (the "number" a result's batchtype names). */
    public static DynamicObject batchType(String number) {
        return save("dpm_batchtype", "number", number);
    }

    /**
     * A saved policy of the owner for the range, in use now, with one unit per pair of condition and
     * result expressions.
     */
    public static DynamicObject policy(Object owner, DynamicObject range, int priority, String... expressions) {
        DynamicObject policy = object("dpm_policy", "number", "P" + priority, "name", "policy " + priority,
            "priority", priority, "owner", owner, "customerrange", range, "policystatus", "D", "starttime",
            new Date(NOW.getTime() - DAY), "endtime", new Date(NOW.getTime() + DAY), "modifytime", NOW,
            "applicability", "bbc_saleorder");
        for (int i = 0; i < expressions.length; i += 2) {
            row(policy, "entryentity", "seq", i / 2 + 1, "conditionexp", expressions[i], "resultexp",
                expressions[i + 1]);
        }
        return save(policy);
    }

    public static String id(DynamicObject object) {
        return object.getPkValue().toString();
    }

    /** An order of the lines, its totals summed from them. */
    public static PromotionOrder order(Object owner, Object customer, PromotionOrderEntry... lines) {
        PromotionOrder order = new PromotionOrder();
        order.setOwnerid(owner);
        order.setCustomerid(customer);
        order.setCreatetime(NOW);
        order.setTotalqty(BigDecimal.ZERO);
        order.setTotalamount(BigDecimal.ZERO);
        for (PromotionOrderEntry line : lines) {
            order.addEntry(line);
            order.setTotalqty(order.getTotalqty().add(line.getQty()));
            order.setTotalamount(order.getTotalamount().add(line.getAmount()));
        }
        return order;
    }

    /** A common line of the item, with a new id and no unit or attribute. */
    public static PromotionOrderEntry line(Object item, String qty, String price) {
        PromotionOrderEntry line = new PromotionOrderEntry();
        line.setEntryid(DBServiceHelper.genGlobalLongId());
        line.setItemid(item);
        line.setQty(new BigDecimal(qty));
        line.setPrice(new BigDecimal(price));
        line.setAmount(line.getQty().multiply(line.getPrice()));
        return line;
    }
}
