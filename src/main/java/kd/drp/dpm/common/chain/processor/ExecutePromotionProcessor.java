/*
 * Applies a set of promotions to a sales order and spreads any gap between the order total and its
 * line amounts across the lines. Promotions below the switch priority are reapplied from
 * executions stored in the context. The rest run on a filtered clone of the order, where the first
 * action whose condition expression evaluates true turns its result expression into execution
 * units. executeAndPutOnOrder applies a fresh execution and stores it only when its lines, found
 * by getEntryids, miss the claimed-id list that process keeps for the whole walk.
 * divideWholeOrderAmountDiff and divideEntrys do the spreading.
 */
package kd.drp.dpm.common.chain.processor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.drp.dpm.common.PromotionOrderDivideUtil;
import kd.drp.dpm.common.execute.PromotionExecuteContext;
import kd.drp.dpm.common.model.Promotion;
import kd.drp.dpm.common.model.condition.IPromotionCondition;
import kd.drp.dpm.common.model.execution.AbstractExecution;
import kd.drp.dpm.common.model.execution.PromotionExecutionUnit;
import kd.drp.dpm.common.model.execution.ReplaceablePromotionExecution;
import kd.drp.dpm.common.model.result.IPromotionResult;
import kd.drp.dpm.common.model.result.impl.RebatePromotionResult;
import kd.drp.dpm.common.model.result.impl.ReductionsPromotionResult;
import kd.drp.mdr.common.constants.SaleOrderEntryType;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

/**
 * 执行链1：切换执行链(只切换余额,金额分摊后尾差在最后一行)
 * 
 *
 */
public class ExecutePromotionProcessor implements IProcessor {

    /**
     * Promotions below executelevel get their stored execution reapplied; the rest are executed
     * fresh. A line can be claimed by only one promotion, reapplied ones included, and whole-order
     * differences are spread each time the priority changes.
     */
    @Override
    public void process(PromotionExecuteContext ctx) {
        int executelevel = ctx.getExecutelevel();// 要切换的优先级

        Set<Promotion> promotionset = ctx.getPromotions();

        // With no promotions the order is left untouched and no difference is spread either.
        if (promotionset.isEmpty()) {
            return;
        }
        PromotionOrder order = ctx.getOrder();

        // Counted on the real order before any filtering, present lines left out, since no
        // promotion claims them.
        int size = (int) order.getEntries().stream().filter(entry -> !entry.isIspresent()).count();

        // 在使用符合条件的促销时，要进行正则解析和条件执行
        int currentlevel = ctx.getFirstPority();
        // Claimed line ids shared by reapplied and freshly executed promotions; its size is
        // compared with size to stop early.
        List<String> entryids = new ArrayList<>();
        for (Promotion promotion : promotionset) {
            // currentlevel starts at the context's first priority, so the first promotion spreads
            // a difference only if its own priority differs from that value.
            int priority = promotion.getPriority();

            // 走到一个新的优先级范围时，就要把上一个优先级的分摊金额合计到整单金额
            if (priority != currentlevel) {
                // 把上一轮的金额差异分摊到整单
                divideWholeOrderAmountDiff(order);
            }

            // Example: with executelevel 3, promotions of priority 1 and 2 reuse what ctx holds,
            // while priority 3 and above are executed again against the current order.
            if (priority < executelevel) {
                // A null stored execution is skipped by putOnOrder and claims no line.
                putOnOrder(order, ctx.get(promotion));
                if (ctx.get(promotion) != null) {
                    // Reapplied lines are added without the overlap test that fresh executions
                    // get.
                    entryids.addAll(getEntryids(ctx.get(promotion)));
                }
            } else {// 要执行和挂载的优先级
                executeAndPutOnOrder(order, promotion, ctx, entryids);

                // 所有行都已被促销占用时，就跳出循环，不再执行
                if (size == entryids.size()) {
                    // Example: on an order with three non-present lines, the walk stops after a
                    // fresh execution once three ids are claimed; the final spread below still
                    // runs.
                    break;
                }
            }

            // Updated only after the priority check, so several promotions of one priority share a
            // single spread before the next priority.
            currentlevel = priority;
        }
        // 把上一轮的金额差异分摊到整单
        divideWholeOrderAmountDiff(order);

        // The same order object is set back, now carrying the applied executions and spread
        // amounts.
        ctx.setOrder(order);
    }

    // 把执行后的结果挂载在订单上
    private void putOnOrder(PromotionOrder order, ReplaceablePromotionExecution rpe) {
        if (rpe != null) {
            rpe.putOnOrder(order);
        }
    }

    // 执行并挂载，执行成功且涉及的行未被占用时才挂载
    private void executeAndPutOnOrder(PromotionOrder order, Promotion promotion, PromotionExecuteContext ctx,
        List<String> entryids) {
        // Runs on a clone, so an execution that fails or is rejected leaves the real order
        // unchanged.
        ReplaceablePromotionExecution rpe = executePromotion(order, promotion);

        // 说明执行成功了
        if (rpe != null) {
            // 要判断当前促销涉及的行是否已经被占用
            // 如果没有被占用，就占用，并挂载
            List<String> copylist = new ArrayList<>();
            // A copy is intersected so that retainAll does not cut down entryids itself.
            copylist.addAll(entryids);

            List<String> list = getEntryids(rpe);
            // 判断之前执行过的行，和当前行是否重复
            copylist.retainAll(list);
            // 当前促销的行，从未被使用过。就执行并挂载
            if (copylist.size() == 0) {
                // Only after a clean check are the lines claimed, the execution applied, and the
                // result stored so a later switch can reapply it.
                entryids.addAll(list);
                putOnOrder(order, rpe);
                ctx.put(promotion, rpe);
            }
        }
    }

    // 取执行涉及的行
    private List<String> getEntryids(ReplaceablePromotionExecution rpe) {
        List<String> list = new ArrayList<>();
        String id = "";
        // Lines are gathered from every unit in the unit map, whatever its used flag.
        for (Map.Entry<Character, PromotionExecutionUnit> entry : rpe.getUnitmap().entrySet()) {
            List<AbstractExecution> executionlist = entry.getValue().getExecutionlist();
            for (AbstractExecution abstractExecution : executionlist) {
                // 组合促销，需要从组合促销组成行中获取行
                if (abstractExecution.getSourceentryids() != null
                    && !abstractExecution.getSourceentryids().isEmpty()) {
                    // Combination executions list their source lines as comma-separated ids, and
                    // each id is added once.
                    for (String entryid : abstractExecution.getSourceentryids().split(",")) {
                        if (!list.contains(entryid)) {
                            list.add(entryid);
                        }
                    }
                } else {
                    id = abstractExecution.getEntryid().toString();
                    // 普通促销取行ID
                    if (id.isEmpty() || id.compareTo("0") == 0) {
                        // Empty or "0" entry ids are skipped and claim no line.
                        continue;
                    }
                    // contains keeps ids unique, so the list size counts distinct lines.
                    if (!list.contains(id))
                        list.add(id);
                }
            }
        }
        return list;
    }

    // 执行促销，返回执行的结果
    private ReplaceablePromotionExecution executePromotion(PromotionOrder order, Promotion promotion) {

        // 从order克隆一张用于使用的order，不然对同一个order的操作,会影响后续的计算
        PromotionOrder copyorder = order.clone();

        // 过滤掉不参与本促销的行
        enablePromotionOrderEntry(copyorder, promotion.isIscombinationsplit());

        // Actions are tried in index order and only the first whose condition matches is executed;
        // if none match, null tells the caller nothing was applied.
        for (int i = 0; i < promotion.unitsize(); i++) {
            if (isMatchPromotion(copyorder, promotion, i)) {
                return executeMatchedPromotion(copyorder, promotion, i);
                // 找到第一个符合条件的执行就返回
            }

        }

        // 执行成功就返回结果，不成功就返回空
        return null;
    }

    // 启用可以使用的促销的行，过滤整单优惠订单行
    private void enablePromotionOrderEntry(PromotionOrder order, boolean iscombinationsplit) {
        List<PromotionOrderEntry> entrys = order.getEntries();
        Iterator<PromotionOrderEntry> i = entrys.iterator();
        while (i.hasNext()) {
            PromotionOrderEntry entry = i.next();
            // Present lines are removed from the clone, so conditions and results never see them.
            if (entry.isIspresent()) {
                i.remove();
                continue;
            }
            SaleOrderEntryType type = entry.getType();
            // && binds before ||, so a line is kept if it is COMMON, a COMBINATION parent when the
            // promotion does not split combinations, or a COMBINATION_SON when it does.
            if (!(//
                // 要的是普通行
                type.equals(SaleOrderEntryType.COMMON)
                    // 或者是组合的主行
                    || type.equals(SaleOrderEntryType.COMBINATION) && !iscombinationsplit
                    // 或者是拆分后的组合子行
                    || type.equals(SaleOrderEntryType.COMBINATION_SON) && iscombinationsplit
                )) {
                i.remove();
            }

        }

    }

    // 判断当前促销是否符合
    private boolean isMatchPromotion(PromotionOrder order, Promotion promotion, int index) {

        boolean issuccess = false;
        String conditionexp = promotion.getConditionExp(index);
        if (conditionexp == null || conditionexp.trim().isEmpty()) {
            // A blank condition expression counts as always matched.
            return true;
        }
        // 不满足正则表达式的格式,直接抛异常
        if (!conditionexp.matches("^\\d{1,}((AND|OR)\\d{1,})*$")) {
            throw new KDBizException(
                ResManager.loadKDString("条件表达式不符合公式规则", "ExecutePromotionProcessor_0", "drp-dpm-common",
                    new Object[0]));
        }

        IPromotionCondition condition = null;
        // 如果是带条件的,就要执行条件表达式之后,再进行公式计算
        boolean isMatchCondition = false;
        StringBuilder isMatchStr = new StringBuilder();
        String conditionresult = conditionexp;
        // Each whole id is replaced by its match result padded with spaces, so with condition 1
        // matched and 2 not, "1AND2" becomes " true AND false " for the formula engine.
        for (String conditionid : conditionexp.split("AND|OR")) {
            // The format check above ensures each split piece is a run of digits, so it parses as
            // a long.
            condition = Promotion.getCondition(Long.valueOf(conditionid));
            // 把条件ID替换成该条件的匹配结果
            isMatchCondition = condition.isMatch(order);
            isMatchStr = new StringBuilder();
            isMatchStr.append(' ');
            isMatchStr.append(isMatchCondition);
            isMatchStr.append(' ');
            // The lookarounds stop id 1 from replacing the 1 inside 12; a repeated id is replaced
            // on its first pass, so later passes find nothing to change.
            conditionresult = conditionresult.replaceAll("(?<!\\d)" + conditionid + "(?!\\d)", isMatchStr.toString());
        }

        // The engine's result object is cast straight to boolean, so a non-Boolean result fails
        // the cast.
        issuccess = (boolean)FormulaEngine.execExcelFormula(conditionresult);

        return issuccess;
    }

    // 执行满足条件的动作
    private ReplaceablePromotionExecution executeMatchedPromotion(PromotionOrder order, Promotion promotion,
        int index) {

        String resultexp = promotion.getResultExp(index);

        // 不满足正则表达式的格式,直接抛异常
        if (!resultexp.matches("^\\d{1,}((AND|OR)\\d{1,})*$")) {
            throw new KDBizException(
                ResManager.loadKDString("结果表达式不符合公式规则", "ExecutePromotionProcessor_1", "drp-dpm-common",
                    new Object[0]));
        }
        // Same character scan as the condition parsing: for "12AND3OR4" the ids read are 12, 3 and
        // 4, and beforeConnector is AND when 3 is read and OR when 4 is read.
        char[] chars = resultexp.toCharArray();
        int i = 0;
        int startindex = 0;
        String beforeConnector = null;
        // Created up front, so a matched action whose results all return nothing still yields a
        // non-null execution with no units.
        ReplaceablePromotionExecution currentRL = new ReplaceablePromotionExecution(promotion.getId());
        PromotionExecutionUnit currentU = null;
        int length = chars.length;

        String conditionexp = promotion.getConditionExp(index);
        // A blank condition gives no ids, and rebate and reduction results are then called without
        // one.
        String[] conditionids = conditionexp == null || conditionexp.trim().isEmpty() ? new String[0]
            : conditionexp.split("AND|OR");

        List<AbstractExecution> list = null;
        while (i < chars.length) {
            char c = chars[i];
            i++;

            // 如果是数字,就继续循环
            if (Character.isDigit(c) && i < length) {
                continue;
            }

            if (i == length) {
                i++;
            }

            // 采集规则ID
            String resultid = resultexp.substring(startindex, i - 1);
            // 根据规则ID获取规则,并对订单执行

            IPromotionResult result = Promotion.getResult(Long.valueOf(resultid));

            // 返利和满减结果需要传入第一个条件ID
            if (conditionids.length > 0
                && (result.getClass().equals(RebatePromotionResult.class)
                    || result.getClass().equals(ReductionsPromotionResult.class))) {
                // Rebate and reduction results get only the first condition id even when the
                // expression has several; the test is on the exact class, so subclasses take the
                // other path.
                list = result.returnExecution(order, conditionids[0]);
            } else {
                list = result.returnExecution(order);
            }

            // 如果促销执行后返回的数据不为空,才需要处理
            if (list != null && !list.isEmpty()) {
                // The first non-empty result opens a used unit whatever connector came before it;
                // a null or empty result adds no unit, but the connector after it still updates
                // beforeConnector.
                if (currentU == null) {
                    PromotionExecutionUnit u = new PromotionExecutionUnit();
                    u.setIsused(true);// 第一个单元标记为使用
                    u.add(list);

                    currentRL.add(u);
                    currentU = u;

                } else {
                    // 上次计算如果是AND链接的话
                    if ("AND".equals(beforeConnector)) {
                        // 新添加一个单元,标记为使用
                        PromotionExecutionUnit u = new PromotionExecutionUnit();
                        // After AND another used unit is added, so both results apply.
                        u.setIsused(true);

                        u.add(list);
                        currentRL.add(u);
                        currentU = u;
                    }

                    // 如果刚刚计算规则是OR
                    if ("OR".equals(beforeConnector)) {
                        // 新添加一个单元
                        PromotionExecutionUnit u = new PromotionExecutionUnit();
                        // 标注当前的单元是保留状态
                        u.setIsused(false);
                        // An OR result is added as a reserved unit beside the current one and does
                        // not replace it.
                        u.add(list);
                        currentRL.add(u);
                        currentU = u;
                    }
                }
            }

            // 如果当前为AND链接
            if (c == 'A') {
                beforeConnector = "AND";
                // Skips the "ND" of AND so that startindex lands on the first digit of the next
                // id.
                i += 2;
                startindex = i;
            }

            // 如果当前为OR链接
            if (c == 'O') {
                beforeConnector = "OR";
                // Skips the "R" of OR.
                i += 1;
                startindex = i;
            }
        }

        return currentRL;
    }

    // 清理执行，清理指定优先级以后的所有记录
    private void clearExecutions(PromotionExecuteContext ctx, int priority) {
        for (Promotion promotion : ctx.getPromotions()) {
            if (promotion.getPriority() >= priority) {
                ctx.put(promotion, null);
            }
        }
    }

    // 分摊整单优惠金额
    private void divideWholeOrderAmountDiff(PromotionOrder order) {
        List<PromotionOrderEntry> entrys = order.getEntries();
        // 挑出主行进行计算
        List<PromotionOrderEntry> needdividedentrys = new ArrayList<>(entrys.size());
        // Combination child lines are grouped by their parent line id and left out of the total;
        // their share comes from the parent's later.
        Map<Object, List<PromotionOrderEntry>> nincmap = new HashMap<>();

        BigDecimal entrytotalamount = BigDecimal.ZERO;

        // 整单行，不参与分摊
        List<PromotionOrderEntry> presententrys = new ArrayList<>();

        for (PromotionOrderEntry entry : entrys) {
            // 过滤整单行，不参与分摊
            if (entry.isIspresent()) {
                presententrys.add(entry);
                continue;
            }

            // 组合子行不参与计算,后续根据主行把要分摊的金额放到子行中即可
            if (SaleOrderEntryType.COMBINATION_SON.equals(entry.getType())) {
                Object sourceentryid = entry.getSourceentryid();
                List<PromotionOrderEntry> ninclist = nincmap.get(sourceentryid);
                if (ninclist == null) {
                    ninclist = new ArrayList<>(16);
                    ninclist.add(entry);
                    nincmap.put(sourceentryid, ninclist);
                } else {
                    ninclist.add(entry);
                }
                continue;
            }

            // 统计整单行金额(除组合子行外)
            entrytotalamount = entrytotalamount.add(entry.getAmount());
            needdividedentrys.add(entry);
        }

        // Example: a total of 270 against lines of 100 and 200 gives a difference of -30 to
        // spread.
        BigDecimal orderdiff = order.getTotalamount().subtract(entrytotalamount);

        // 不存在差异，直接返回
        if (orderdiff.compareTo(BigDecimal.ZERO) == 0) {
            // With no difference the entry list keeps its order; otherwise it is rebuilt as main
            // lines, then child lines, then present lines.
            return;
        }

        // 把差异分摊到订单行
        divideEntrys(needdividedentrys, nincmap, entrytotalamount, orderdiff);

        // 把组合子行加回
        for (Map.Entry<Object, List<PromotionOrderEntry>> entry : nincmap.entrySet()) {
            needdividedentrys.addAll(entry.getValue());
        }

        // 把不参与分摊的整单行加回
        needdividedentrys.addAll(presententrys);
        // 分摊完成以后放回去
        order.setEntries(needdividedentrys);

    }

    // 分摊整单行的差异
    private void divideEntrys(List<PromotionOrderEntry> entrys, Map<Object, List<PromotionOrderEntry>> nincmap,
        BigDecimal oldamount, BigDecimal substractamount) {
        // 先按金额排序
        PromotionOrderDivideUtil.sortByAmount(entrys);
        // 累计处理金额
        BigDecimal alreadydiff = BigDecimal.ZERO;
        // 进行差异分摊
        for (int i = 0; i < entrys.size(); i++) {
            PromotionOrderEntry entry = entrys.get(i);
            BigDecimal entrydiff = null;

            // The last line takes whatever the rounded shares left, so the shares add up exactly
            // to the difference: -30 over 100 and 200 gives -10.00 to the first line and -30 -
            // (-10.00) = -20.00 to the last.
            if (i == entrys.size() - 1) {
                entrydiff = substractamount.subtract(alreadydiff);
            } else {
                if (oldamount.compareTo(BigDecimal.ZERO) == 0) {
                    // With a zero base, every line but the last gets nothing and the last takes
                    // the whole difference.
                    entrydiff = BigDecimal.ZERO;
                } else {
                    entrydiff =
                        substractamount.multiply(entry.getAmount()).divide(oldamount, 2, RoundingMode.HALF_UP);
                }
                alreadydiff = alreadydiff.add(entrydiff);
            }

            // 组合父行不参与计算，仅仅为了适配把整单优惠分摊到组合子行的策略
            // 把主行的分摊合计到从行
            if (SaleOrderEntryType.COMBINATION.equals(entry.getType())) {
                // Must run before setAmount below, because the children's split uses the parent's
                // amount before its share is added.
                Object key = entry.getEntryid();
                List<PromotionOrderEntry> ninclist = nincmap.get(key);
                PromotionOrderDivideUtil.divideEntrys(ninclist, entry.getAmount(), entrydiff);
            }

            entry.setAmount(entry.getAmount().add(entrydiff));
        }
    }
}
