/*
 * Charges quantity limits for order lines that a promotion touched. handle loads the owner's
 * active quantity rules that act on promotions, newest modification first. matchLimit then keeps
 * rules whose customer range contains the order's customer and whose linked promotions have
 * executions in the execute context. For each non-present policy line that such a rule lists,
 * generateSubstractMap decides from those executions whether to charge the line and how much. The
 * line is then recorded against the rule.
 */
package kd.drp.dpm.common.limit.handler.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
import kd.drp.dpm.common.model.execution.AbstractExecution;
import kd.drp.dpm.common.model.execution.PromotionExecutionUnit;
import kd.drp.dpm.common.model.execution.ReplaceablePromotionExecution;
import kd.drp.dpm.common.model.execution.impl.AddPresentExecution;
import kd.drp.dpm.common.model.execution.impl.OrderDiffExecution;
import kd.drp.mdr.common.handler.UnitBatchHandler;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

public class LimitPromotionQtyHandler extends AbstractQtyHandler {

    public LimitPromotionQtyHandler(Date executeDate, PromotionOrder order, PromotionExecuteContext context){
        super(executeDate,order,context);
    }

    /**
     * Without an execute context, handle returns an empty result at once, because there are no
     * executions to match.
     */
    public LimitPromotionQtyHandler(Date executeDate, PromotionOrder order){
        super(executeDate,order,null);
    }

    @Override
    public LimitContext handle() {
        LimitContext limitContext = new LimitContext();
        // This is checked before querying, so a handler built without a context never loads any
        // rules.
        if (context == null) {
            return limitContext;
        }
        QFilter filter = getLimitHandlerFilter();
        // Sorting by modifytime DESC lets the most recently changed rule claim a line first,
        // because matchLimit skips lines that are already recorded.
        DynamicObject[] limitRules = BusinessDataServiceHelper.load("dpm_limit",
                "id,modifytime,customerrangeid,policy.promotionpolicy,qtylimititems.item,qtylimititems.id,qtylimititems.unit,qtylimititems.attr,qtylimititems.leftlimitqty",
                filter.toArray(),"modifytime DESC");
        if (limitRules.length == 0) {
            return limitContext;
        }

        // Only lines that hit a policy are considered; if there are none, an empty context is
        // returned.
        List<PromotionOrderEntry> orderItems = order.getPolicyEntries();
        if (orderItems.size() == 0) {
            return limitContext;
        }
        Map<Object, List<Object>> orderentryids = new HashMap<>();
        matchLimit(limitContext, orderentryids, limitRules, orderItems);
        limitContext.setOrderEntryIds(orderentryids);
        this.limitContext = limitContext;
        return limitContext;
    }

    private void matchLimit(LimitContext limitContext, Map<Object, List<Object>> orderentryids, DynamicObject[] limitRules, List<PromotionOrderEntry> orderItems) {
        List<Object> limitinfo = null;
        Object customerId = order.getCustomerid();
        Object limitid = null;
        Object itemid = null;
        Object orderentryid = null;
        // 一次性批量计算客户是否在各规则的客户范围内
        Set<Object> rangeids = Arrays.stream(limitRules).map(p -> p.getDynamicObject("customerrangeid").getPkValue()).collect(Collectors.toSet());
        // Each rule is then kept by looking up its own range id in this set. Every rule must have
        // a customer range, or the id lookup fails.
        Set<Object> matchRangeIds = CustomerRangeUtil.isCustomerInTheRange(customerId, rangeids);
        for (DynamicObject limitRule : limitRules) {
            Object rangeid = limitRule.getDynamicObject("customerrangeid").getPkValue();
            if(matchRangeIds.contains(rangeid)) {
                DynamicObjectCollection policyList=limitRule.getDynamicObjectCollection("policy");
                // Narrows the context's executions to those of the promotions that this rule's
                // policy rows link.
                List<AbstractExecution> promotionExecutions=this.getPolicyExecutions(this.context.getExecutions(),policyList);
                //如果没有匹配到相应的活动则继续下一个循环
                if(promotionExecutions.size()==0){
                    continue;
                }
                limitid = limitRule.getPkValue();
                // 规则中的商品
                DynamicObjectCollection qtylimititems = limitRule.getDynamicObjectCollection("qtylimititems");
                for (PromotionOrderEntry orderItem : orderItems) {
                    //过滤赠品
                    if(orderItem.isIspresent()) {
                        continue;
                    }
                    itemid = orderItem.getItemid();
                    orderentryid = orderItem.getEntryid();
                    DynamicObject entry = checkitemIsOnQtyLimitEntries(
                            itemid,
                            orderItem.getUnitid(),
                            orderItem.getAttrid(),
                            qtylimititems);
                    if (entry != null) {
                        // A line already claimed by an earlier rule is not charged again. For
                        // example, if rules R2 (newer) and R1 both list item A, only R2 charges
                        // the line.
                        limitinfo = orderentryids.get(orderentryid);
                        if (limitinfo != null) {
                            continue;
                        }
                        // generateSubstractMap puts directly into the context it is given and
                        // returns that same object.
                        limitContext.combine(generateSubstractMap(limitContext, promotionExecutions, orderItem, entry,order));
                        // The line is recorded only when the context now has a row for this limit
                        // entry. The check is per limit entry, so an earlier line that charged the
                        // same entry also causes this line to be recorded.
                        if(limitContext.getLimitContextEntry(entry.getPkValue()) !=null) {
                            // The recorded value is [rule id, limit entry id], keyed by the order
                            // entry id.
                            limitinfo = new ArrayList<>();
                            limitinfo.add(limitid);
                            limitinfo.add(entry.getPkValue());
                            orderentryids.put(orderentryid, limitinfo);
                        }
                    }
                }
            }
        }
    }


    /**
     * 判断命中的参加了那些活动
     */

    private List<AbstractExecution> getPolicyExecutions(Collection<ReplaceablePromotionExecution> replaceablePromotionExecutions, DynamicObjectCollection policyCollection){
        // Collects the promotion ids of the rule's policy rows; if there are no rows, no execution
        // matches and the list stays empty.
        Set<Object> promotionids=new HashSet<>(policyCollection.size());
        for(DynamicObject policy:policyCollection){
            promotionids.add(policy.getDynamicObject("promotionpolicy").getPkValue());
        }
        List<AbstractExecution> executions = new ArrayList<>();
        if (replaceablePromotionExecutions.size() != 0) {
            // Each execution holds units under the ten letter keys a to j. Each unit that exists
            // contributes its whole execution list, in key order.
            char[] charset = new char[]{'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j'};
            for (ReplaceablePromotionExecution promotionExecution : replaceablePromotionExecutions) {
                if(!promotionids.contains(promotionExecution.getPromotionid())){
                    continue;
                }
                for (char c : charset) {
                    PromotionExecutionUnit unit = promotionExecution.get(c);
                    if(unit!=null){
                        executions.addAll(unit.getExecutionlist());
                    }
                }
            }
        }
        return executions;
    }

    /**
     * Walks the executions in order and charges the line at most once, at the first execution that
     * applies. Present lines, and lines with no applying execution, charge nothing.
     */
    protected LimitContext generateSubstractMap(LimitContext context, List<AbstractExecution> executions, PromotionOrderEntry orderItem, DynamicObject limitEntry, PromotionOrder order) {
        //占用额度
        BigDecimal baseQty=BigDecimal.ZERO;
        UnitBatchHandler unitBatchHandler=new UnitBatchHandler();

        for (AbstractExecution abstractExecution : executions) {
            // Present lines charge nothing in this method.
            if(orderItem.isIspresent()){
                break;
            }
            // Source entry ids are compared as strings, so entry id 1001 must appear there as
            // "1001".
            if ((abstractExecution instanceof AddPresentExecution) &&
                    abstractExecution.getSourceentryids().contains(orderItem.getEntryid().toString())) {
                //赠品
                if(orderItem.isIscombination()){
                    // Combination lines use their quantity as entered; other lines are converted
                    // by UnitBatchHandler from the line's unit to the base unit.
                    baseQty=orderItem.getQty();
                }
                else {
                    baseQty=unitBatchHandler.getBaseQty(orderItem.getItemid(),orderItem.getQty(),orderItem.getUnitid());
                }
                context.putQtyLimit(limitEntry.getPkValue(), baseQty,getHandlerType());
                break;
            }
            if(abstractExecution instanceof OrderDiffExecution){
                //差异调整
                if(orderItem.isIscombination()){
                    baseQty=orderItem.getQty();
                }
                else {
                    baseQty=unitBatchHandler.getBaseQty(orderItem.getItemid(),orderItem.getQty(),orderItem.getUnitid());
                }
                context.putQtyLimit(limitEntry.getPkValue(), baseQty,getHandlerType());
                break;
            }
            // Other executions count only when their entry id equals this line's id.
            if (!abstractExecution.getEntryid().equals(orderItem.getEntryid())) {
                continue;
            }
            //真正的活动占用
            if(orderItem.isIscombination()){
                baseQty=orderItem.getQty();
            }
            else {
                baseQty=unitBatchHandler.getBaseQty(orderItem.getItemid(),orderItem.getQty(),orderItem.getUnitid());
            }
            context.putQtyLimit(limitEntry.getPkValue(), baseQty,getHandlerType());
            break;
        }
        return context;
    }

    @Override
    public QFilter getLimitHandlerFilter(){
        Object ownerId = order.getOwnerid();
        // There is no limitforpresent condition, so rules are loaded whatever that flag says.
        QFilter filter = new QFilter("owner", "=", ownerId)
                .and("starttime", "<=", executeDate)
                .and("endtime", ">=", executeDate)
                .and("status", "=", "C")//审核状态已审核
                .and("enable", "=", "1")//规则开关
                .and("isactonpolicy", "=", "1")//作用于参加活动商品。
                .and("limittype", "=", "qty");//规则类型为数量限制
        return filter;
    }


    @Override
    public String getHandlerType() {
        return "3";
    }


}
