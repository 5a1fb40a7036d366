/*
 * Records, for each promotion in an availability context, the item range it may apply to, taken
 * from the condition ids in the condition expression of its first action. process walks the
 * context's promotions and stores a range only when getPromotionItemRange returns one. A promotion
 * with no actions, or with a blank or malformed first condition expression, gets no entry.
 */
package kd.drp.dpm.common.chain.processor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.drp.dpm.common.execute.PromotionAvailableContext;
import kd.drp.dpm.common.model.Promotion;
import kd.drp.dpm.common.model.condition.IPromotionCondition;
import kd.drp.mdr.common.model.dpm.DetailItemInfo;

/**
 * 获取每个促销的可使用范围
 *
 */
public class ExecuteAvailablePromotionProcessor implements IPromotionProcessor {

    @Override
    public void process(PromotionAvailableContext ctx) {
        Set<Promotion> promotionset = ctx.getPromotions();

        if (promotionset.isEmpty()) {
            return;
        }

        Set<DetailItemInfo> rangedetails = null;

        // 获取每个促销可使用范围
        for (Promotion promotion : promotionset) {
            rangedetails = getPromotionItemRange(promotion);
            if (rangedetails != null) {
                ctx.put(promotion, rangedetails);
            }
        }
    }

    /**
     * 获取促销可使用范围
     */
    private Set<DetailItemInfo> getPromotionItemRange(Promotion promotion) {
        Set<DetailItemInfo> rangedetails=null;
        
        // 促销决策的动作没有，表示促销不生效
        if (promotion.unitsize() == 0) {
            return rangedetails;
        }

        // 获取第一个动作条件
        String conditionexp = promotion.getConditionExp(0);
        // Only the first action's condition is read; a blank one gives no range rather than an
        // unrestricted one.
        if (conditionexp == null || conditionexp.trim().isEmpty()) {
            return rangedetails;
        }
        // 不满足正则表达式的格式,就返回空的范围
        if (!conditionexp.matches("^\\d{1,}((AND|OR)\\d{1,})*$")) {
            return rangedetails;
        }

        // The scan collects digits until a connector or the end: for "12AND3", "12" is cut when
        // 'A' is reached, then the index skips "ND" so the next id starts at "3".
        char[] chars = conditionexp.toCharArray();
        int i = 0;
        int startindex = 0;
        String beforeConnector = null;
        int length = chars.length;
        IPromotionCondition condition=null;
        // 表达式条件拆分
        String[] ids = conditionexp.split("AND|OR");
        Set<String> conditionids = new HashSet<>(ids.length);
        Collections.addAll(conditionids, ids);
        String conditionid = "";
        while (i < chars.length) {
            char c = chars[i];
            i++;
            if (Character.isDigit(c) && i < length) {
                continue;
            }

            // At the last character the index is moved one further so that substring(startindex, i
            // - 1) still includes the final digit.
            if (i == length) {
                i++;
            }
            // 处理采集到的规则ID
            conditionid = conditionexp.substring(startindex, i - 1);

            // 如果存在作为条件项
            if (conditionids.contains(conditionid)) {
                // 则获取条件id对应的条件
                condition = Promotion.getCondition(conditionid);
                
                // 第一条数据的可执行范围，直接获取
                if(rangedetails==null) {
                    // The first id's range becomes the result, as returned by that condition.
                    rangedetails=condition.getPromotionItemRange();
                }else {
                    
                    if("AND".equals(beforeConnector)) {
                        
                    }
                    
                    if("OR".equals(beforeConnector)) {
                        
                    }
                }
            }

            // 如果当前为AND链接
            if (c == 'A') {
                // beforeConnector holds the connector that precedes the next id, and is read when
                // that id is processed.
                beforeConnector = "AND";
                i += 2;
                startindex = i;
            }

            // 如果当前为OR链接
            if (c == 'O') {
                beforeConnector = "OR";
                i++;
                startindex = i;
            }
        }

        return rangedetails;
    }

}
