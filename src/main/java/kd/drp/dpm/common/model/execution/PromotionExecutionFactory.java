/*
 * Turns a type string into the matching AbstractExecution subclass, then fills it from either a
 * stored entry row or a cache object. loadUnit rebuilds a whole PromotionExecutionUnit from a
 * stored execution record by running the same per-row load over its entry rows.
 */
package kd.drp.dpm.common.model.execution;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.drp.dpm.common.model.execution.impl.AddPresentExecution;
import kd.drp.dpm.common.model.execution.impl.EntryAmountDiffExecution;
import kd.drp.dpm.common.model.execution.impl.EntryPriceDiffExecution;
import kd.drp.dpm.common.model.execution.impl.OrderDiffExecution;

/**
 * 执行结果对象创建工厂。<br/>
 * 
 */
public class PromotionExecutionFactory {

    public static AbstractExecution createPromotionExecution(String type) {
        // Putting the literal first means a null type does not throw NullPointerException here but
        // falls through to the exception below. Both present types share one class.
        if ("addpresent".equals(type) || "addpresentbag".equals(type)) {
            return new AddPresentExecution();
        } else if ("entryamountdiff".equals(type)) {
            return new EntryAmountDiffExecution();
        } else if ("entrypricediff".equals(type)) {
            return new EntryPriceDiffExecution();
        } else if ("orderdiff".equals(type)) {
            return new OrderDiffExecution();
        }
        // Any other type, null included, raises a business exception whose message joins two
        // localized parts around the type value.
        throw new KDBizException(ResManager.loadKDString("执行结果类型：", "PromotionExecutionFactory_0",
                "drp-dpm-common", new Object[0]) + type
                + ResManager.loadKDString("不合法", "PromotionExecutionFactory_1", "drp-dpm-common", new Object[0]));
    }

    public static AbstractExecution loadPromotionExecutionFromDB(DynamicObject executionobj) {
        AbstractExecution execution = createPromotionExecution(executionobj.getString("type"));
        execution.loadFromDymObj(executionobj);
        return execution;
    }

    public static AbstractExecution loadPromotionExecutionFromCache(ExecutionInCache cacheobj) {
        AbstractExecution execution = createPromotionExecution(cacheobj.getType());
        execution.loadFromCache(cacheobj);
        return execution;
    }

    public static PromotionExecutionUnit loadUnit(DynamicObject executionunit) {
        // The no-arg constructor generates a fresh global id, which the next line replaces with
        // the stored primary key.
        PromotionExecutionUnit unit = new PromotionExecutionUnit();
        unit.setId(executionunit.getPkValue());
        unit.setIsused(executionunit.getBoolean("isused"));
        // Keeps only the first character of the stored group number, so an empty string throws
        // here.
        unit.setGroupnumber(executionunit.getString("groupnumber").charAt(0));

        // Entries keep collection order, and each row's own "type" picks its class.
        for (DynamicObject executionobj : executionunit.getDynamicObjectCollection("entryentity")) {
            unit.add(loadPromotionExecutionFromDB(executionobj));
        }
        return unit;
    }
}
