/*
 * Handles quantity limits for present lines only. The constructor narrows the order to its present
 * entries, and the inherited handle then charges those entries against rules that count presents,
 * under type code "2".
 */
package kd.drp.dpm.common.limit.handler.impl;

import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.drp.dpm.common.execute.PromotionExecuteContext;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

public class LimitPresentQtyHandler extends LimitQtyHandler {

    public LimitPresentQtyHandler(Date executeDate, PromotionOrder order, PromotionExecuteContext context) {
        super(executeDate, order, context);
        // Owner and customer are copied because the inherited filter and customer-range check read
        // them from this narrowed order.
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
    public QFilter getLimitHandlerFilter(){
        Object ownerId = order.getOwnerid();
        // This is the parent filter plus limitforpresent = 1, so only rules that count presents
        // are loaded.
        QFilter filter = new QFilter("owner", "=", ownerId)
                .and("starttime", "<=", executeDate)
                .and("endtime", ">=", executeDate)
                .and("status", "=", "C")//审核状态已审核
                .and("enable", "=", "1")//规则开关
                .and("isactonpolicy", "=", "0")//作用于不参加活动且没有活动目标商品的商品
                .and("limittype", "=", "qty")//规则类型为数量限制
                .and("limitforpresent", "=", "1");//赠品是否计算在内
        return filter;
    }

    @Override
    public String getHandlerType() {
        return "2";
    }
}
