/*
 * Base class for the quantity-limit handlers. It holds the execution date, order and promotion
 * context that the handlers share, and it provides a lookup that finds which limit rule row covers
 * an order line.
 */
package kd.drp.dpm.common.limit.handler.impl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.drp.dpm.common.execute.PromotionExecuteContext;
import kd.drp.dpm.common.limit.LimitContext;
import kd.drp.dpm.common.limit.handler.LimitHandler;
import kd.drp.mdr.common.model.dpm.PromotionOrder;

public abstract class AbstractQtyHandler implements LimitHandler {

    protected Date executeDate;
    protected PromotionOrder order;
    protected PromotionExecuteContext context;
    /**
     * Left unset here; the shown subclasses assign it once handle or generateSubstractMap has
     * filled a context.
     */
    protected LimitContext limitContext;

    public AbstractQtyHandler(Date executeDate, PromotionOrder order, PromotionExecuteContext context) {
        this.context = context;
        this.executeDate = executeDate;
        this.order = order;
    }


    /**
     * Returns the first row whose item id and attribute id equal the given ones, or null if no row
     * matches. itemId and attrId must be non-null. A row without an attribute matches only when
     * attrId equals Long 0; an Integer 0 would not match.
     */
    public static DynamicObject checkitemIsOnQtyLimitEntries(Object itemId, Object unitId, Object attrId, DynamicObjectCollection limitEntries) {
        DynamicObject matchLimitRule = null;
        //规则中的商品
        for (DynamicObject limitEntry : limitEntries) {
            Object limitItemId = limitEntry.getDynamicObject("item").getPkValue();
            //部分积压可能不存在，必须单独判断，否则出现空指针
            DynamicObject limitAttr = limitEntry.getDynamicObject("attr");
            Object limitAttrId = limitAttr != null ? limitAttr.getPkValue() : Long.valueOf("0");
            //找到命中的规则
            if (itemId.equals(limitItemId) && attrId.equals(limitAttrId)) {
                matchLimitRule = limitEntry;
                break;
            }
        }
        return matchLimitRule;
    }
}
