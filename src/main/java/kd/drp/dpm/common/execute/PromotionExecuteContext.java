/*
 * Holds the per-run state of a promotion calculation: the order being priced, the operation that
 * selects the processor chain, the current level and its cache key, and an insertion-ordered map
 * from each Promotion to its ReplaceablePromotionExecution. PromotionExecutor.execute passes one
 * instance through every processor of the chain for getOp(), so they share this state in chain
 * order.
 */
package kd.drp.dpm.common.execute;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Set;

import kd.drp.dpm.common.chain.PromotionOpEnum;
import kd.drp.dpm.common.model.Promotion;
import kd.drp.dpm.common.model.execution.ReplaceablePromotionExecution;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 促销计算上下文数据
 */
@SdkDeprecated
public class PromotionExecuteContext
{
    /**
     * 当前层
     */
    private int executelevel = 0;
    /**
     * 当前层缓存键
     */
    private String cachekey;
    /**
     * 商业单据数据
     */
    private PromotionOrder order;
    /**
     * key:促销 value:执行结果
     */
    private LinkedHashMap<Promotion, ReplaceablePromotionExecution> promotionmap = new LinkedHashMap<>();
    /**
     * 操作标记(计算促销 还是 指定活动)
     */
    private PromotionOpEnum op;

    /**
     * 当前层级
     */
    public int getExecutelevel()
    {
        return executelevel;
    }

    public void setExecutelevel(int executelevel)
    {
        this.executelevel = executelevel;
    }

    public String getCachekey()
    {
        return cachekey;
    }

    public void setCachekey(String cachekey)
    {
        this.cachekey = cachekey;
    }

    public PromotionOrder getOrder()
    {
        return order;
    }

    public void setOrder(PromotionOrder order)
    {
        this.order = order;
    }

    public PromotionOpEnum getOp()
    {
        return op;
    }

    public void setOp(PromotionOpEnum op)
    {
        this.op = op;
    }

    public Set<Promotion> getPromotions(){
        return promotionmap.keySet();
    }

    public ReplaceablePromotionExecution get(Promotion promotion){
        return promotionmap.get(promotion);
    }

    public void put(Promotion promotion,ReplaceablePromotionExecution rpe){
        promotionmap.put(promotion,rpe);
    }

    /**
     * 节点公共执行结果（同时从映射中移除无结果的促销）
     */
    public Collection<ReplaceablePromotionExecution> getExecutions(){
        Collection<ReplaceablePromotionExecution> col = promotionmap.values();
        // values() is a view backed by the map, so removeIf deletes every promotion with a null
        // execution from promotionmap itself, and the returned collection stays live.
        col.removeIf(k -> k==null);
        return col;
    }

    /**
     * 互斥：对比头
     */
    public void changeUnitUsed(Promotion promotion,char groupnumber) {
        // Throws NullPointerException if the promotion was never put or its execution is null.
        promotionmap.get(promotion).changeUnitUsed(order,groupnumber);
    }

    public int getFirstPority()
    {
        // Takes the priority of the first promotion in insertion order. On an empty map, next()
        // throws NoSuchElementException.
        return promotionmap.entrySet().iterator().next().getKey().getPriority();
    }
}
