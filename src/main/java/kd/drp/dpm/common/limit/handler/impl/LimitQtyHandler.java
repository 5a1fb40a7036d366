/*
 * Charges quantity limits for order lines that hit no promotion policy. handle loads the owner's
 * active quantity rules that do not act on promotions, newest modification first. It keeps only
 * the lines whose entry ids are missing from the policy list. matchLimit then gives each such line
 * to the first in-range rule that lists its item and attribute. The line's base quantity is put
 * through setQtyLimitContext, and the line is recorded against that rule.
 */
package kd.drp.dpm.common.limit.handler.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.dpm.common.CustomerRangeUtil;
import kd.drp.dpm.common.execute.PromotionExecuteContext;
import kd.drp.dpm.common.limit.LimitContext;
import kd.drp.mdr.common.handler.UnitBatchHandler;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

/**
 * Charges quantity limits for order entries that hit no promotion policy. Present entries are
 * charged only by LimitPresentQtyHandler.
 */
public class LimitQtyHandler extends AbstractQtyHandler {

    public LimitQtyHandler(Date executeDate, PromotionOrder order, PromotionExecuteContext context){
        super(executeDate,order,context);
    }

    /**
     * Unlike LimitPromotionQtyHandler, this class never reads the execute context, so the
     * two-argument form works the same.
     */
    public LimitQtyHandler(Date executeDate, PromotionOrder order){
        super(executeDate,order,null);
    }

    @Override
    public LimitContext handle() {
        QFilter filter = getLimitHandlerFilter();
        // Rules are loaded before the order is checked, so even an order with only policy lines
        // costs one query.
        DynamicObject[] limitRules = BusinessDataServiceHelper.load("dpm_limit",
                "id,modifytime,customerrangeid,qtylimititems.item,qtylimititems.id,qtylimititems.unit,qtylimititems.attr,qtylimititems.leftlimitqty",
                filter.toArray(),
                "modifytime DESC");
        LimitContext limitContext = new LimitContext();
        if (limitRules.length == 0) {
            return limitContext;
        }
        Set<PromotionOrderEntry> orderItems = new HashSet<>();
        // 排除命中政策的分录
        List<PromotionOrderEntry> orderPolicyItems = order.getPolicyEntries();
        List<Object> entryIds=new ArrayList<>();
        // A null policy list means that no line is excluded.
        if(orderPolicyItems!=null){
            for (PromotionOrderEntry orderPolicyItem : orderPolicyItems) {
                entryIds.add(orderPolicyItem.getEntryid());
            }
        }
        // The lines go into a HashSet, so they are visited in hash order, not in the order's entry
        // sequence.
        for(PromotionOrderEntry entry:order.getEntries()){
           if(!entryIds.contains(entry.getEntryid())){
               orderItems.add(entry);
           }
        }
        if (orderItems.size() == 0) {
            return limitContext;
        }
        Map<Object, List<Object>> orderentryids = new HashMap<>();
        matchLimit(limitContext, orderentryids, limitRules, orderItems);
        limitContext.setOrderEntryIds(orderentryids);
        this.limitContext = limitContext;
        return limitContext;
    }

    private void matchLimit(LimitContext limitContext,
                            Map<Object, List<Object>> orderentryids,
                            DynamicObject[] limitRules,
                            Set<PromotionOrderEntry> orderItems) {
        Object customerId = order.getCustomerid();
        Object orderentryid = null;
        Object limitentryid = "";
        List<Object> limitinfo = null;
        BigDecimal baseQty=BigDecimal.ZERO;
        UnitBatchHandler unitBatchHandler=new UnitBatchHandler();
        Object limitid = null;
        Object itemid = null;
        // 一次性批量计算客户是否在各规则的客户范围内
        Set<Object> rangeids = Arrays.stream(limitRules).map(p -> p.getDynamicObject("customerrangeid").getPkValue()).collect(Collectors.toSet());
        // Rules are then kept by looking up their own range id in this set. Every rule must have a
        // customer range, or the id lookup fails.
        Set<Object> matchRangeIds = CustomerRangeUtil.isCustomerInTheRange(customerId, rangeids);

        for (DynamicObject limitRule : limitRules) {
            Object rangeid = limitRule.getDynamicObject("customerrangeid").getPkValue();
            if (matchRangeIds.contains(rangeid)) {
                limitid = limitRule.getPkValue();
                //规则中的商品
                DynamicObjectCollection qtylimititems = limitRule.getDynamicObjectCollection("qtylimititems");
                for (PromotionOrderEntry orderItem : orderItems) {
                    orderentryid = orderItem.getEntryid();
                    //过滤赠品 (the present handler's order holds the presents it charges)
                    if (orderItem.isIspresent() && !(this instanceof LimitPresentQtyHandler)) {
                        continue;
                    }
                    itemid = orderItem.getItemid();
                    DynamicObject entry = checkitemIsOnQtyLimitEntries(
                            itemid,
                            orderItem.getUnitid(),
                            orderItem.getAttrid(),
                            qtylimititems);
                    if (entry != null) {
                        //判断orderentry是否已经加入
                        limitinfo = orderentryids.get(orderentryid);
                        // Each line is charged once, by the newest-modified rule that lists it.
                        // For example, if rules R2 (newer) and R1 both list item A, the line is
                        // charged only by R2.
                        if (limitinfo != null) {
                            continue;
                        }
                        limitentryid = entry.getPkValue();
                        //占用额度
                        if(orderItem.isIscombination()){
                            // Combination lines use their quantity as entered; other lines are
                            // converted by UnitBatchHandler from the line's unit to the item's
                            // base unit.
                            baseQty=orderItem.getQty();
                        }
                        else {
                            baseQty=unitBatchHandler.getBaseQty(itemid,orderItem.getQty(),orderItem.getUnitid());
                        }
                        // Here charging and recording always happen together, so every matched
                        // line is both charged and mapped to [rule id, limit entry id].
                        setQtyLimitContext(limitContext, limitentryid, baseQty);
                        limitinfo = new ArrayList<>();
                        limitinfo.add(limitid);
                        limitinfo.add(limitentryid);
                        orderentryids.put(orderentryid, limitinfo);
                    }
                }
            }
        }
    }

    /**
     * This is a hook that subclasses may override to change how a charge is put; by default the
     * charge is tagged with getHandlerType.
     */
    protected void setQtyLimitContext(LimitContext limitContext, Object pkvalue, BigDecimal qty) {
        limitContext.putQtyLimit(pkvalue, qty, getHandlerType());
    }

    @Override
    public QFilter getLimitHandlerFilter(){
        Object ownerId = order.getOwnerid();
        // isactonpolicy = 0 keeps this handler's rules apart from those that
        // LimitPromotionQtyHandler loads with 1.
        QFilter filter = new QFilter("owner", "=", ownerId)
                .and("starttime", "<=", executeDate)
                .and("endtime", ">=", executeDate)
                .and("status", "=", "C")//审核状态已审核
                .and("enable", "=", "1")//规则开关
                .and("isactonpolicy", "=", "0")//作用于不参加活动且没有活动目标商品的商品
                .and("limittype", "=", "qty");//规则类型为数量限制
        return filter;
    }

    @Override
    public String getHandlerType() {
        // LimitPresentQtyHandler overrides this with "2", so its charges carry that code through
        // setQtyLimitContext.
        return "1";
    }
}
