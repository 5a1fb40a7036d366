/*
 * Handles quantity limits for presents that promotions add. The constructor narrows the order to
 * its present entries. generateSubstractMap charges a present line's quantity when an add-present
 * execution produced that very line. Rules come from the promotion filter plus the limitforpresent
 * flag, and usage is tagged with type code "4".
 */
package kd.drp.dpm.common.limit.handler.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.drp.dpm.common.execute.PromotionExecuteContext;
import kd.drp.dpm.common.limit.LimitContext;
import kd.drp.dpm.common.model.execution.AbstractExecution;
import kd.drp.dpm.common.model.execution.impl.AddPresentExecution;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

public class LimitPromotionPresentQtyHandler extends LimitPromotionQtyHandler {

    public LimitPromotionPresentQtyHandler(Date executeDate, PromotionOrder order, PromotionExecuteContext context) {
        super(executeDate, order, context);
        // Owner and customer are copied because the inherited filter and the customer-range check
        // read them from this narrowed order.
        PromotionOrder orderWithPresent = new PromotionOrder();
        orderWithPresent.setOwnerid(order.getOwnerid());
        orderWithPresent.setCustomerid(order.getCustomerid());
        for (PromotionOrderEntry entry : order.getEntries()) {
            if (entry.isIspresent()){
                orderWithPresent.addEntry(entry);
            }
        }
        this.order = orderWithPresent;
    }

    @Override
    protected LimitContext generateSubstractMap(LimitContext context, List<AbstractExecution> executions, PromotionOrderEntry orderItem, DynamicObject limitEntry, PromotionOrder order) {
        Set<Object> matchEntryIds=new HashSet<>();

        // Each add-present execution whose entry id equals this present line's id makes one put.
        // The put uses the line's quantity as entered, with no base-unit conversion, and passes
        // the extra true flag. Several matching executions mean several puts.
        for (AbstractExecution abstractExecution : executions) {
            if ((abstractExecution instanceof AddPresentExecution) &&
                    orderItem.isIspresent() &&
                    orderItem.getEntryid().equals(abstractExecution.getEntryid())) {
                context.putQtyLimit(limitEntry.getPkValue(), orderItem.getQty(),getHandlerType(),true);
            }
        }
        BigDecimal qty = BigDecimal.ZERO;
        for (Object entryId : matchEntryIds) {
            PromotionOrderEntry poe= order.getEntryById(entryId);
            qty=qty.add(poe.getQty());
        }
        if(qty.compareTo(BigDecimal.ZERO)!=0){
            context.putQtyLimit(limitEntry.getPkValue(), qty,getHandlerType());
        }
        // The result is also kept in the field, as handle does.
        this.limitContext = context;
        return context;
    }

    @Override
    public QFilter getLimitHandlerFilter(){
        Object ownerId = order.getOwnerid();
        // This is the LimitPromotionQtyHandler filter with limitforpresent = 1 added.
        QFilter filter = new QFilter("owner", "=", ownerId)
                .and("starttime", "<=", executeDate)
                .and("endtime", ">=", executeDate)
                .and("status", "=", "C")//审核状态已审核
                .and("enable", "=", "1")//规则开关
                .and("isactonpolicy", "=", "1")//作用于参加活动商品。
                .and("limittype", "=", "qty")//规则类型为数量限制
                .and("limitforpresent", "=", "1");//赠品是否计算在内
        return filter;
    }

    @Override
    public String getHandlerType() {
        return "4";
    }
}
