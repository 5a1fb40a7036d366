/*
 * Carries the inputs for the processors that work out which promotions are available and for which
 * items. These are owner and customer ids, an operation flag, a limit flag, a source key, and an
 * insertion-ordered map from each Promotion to its set of DetailItemInfo.
 * PromotionExecutor.execute picks the processor chain from getOp(), so setOp must be called before
 * execution. The map is reached only through put, get and getPromotions.
 */
package kd.drp.dpm.common.execute;

import java.util.LinkedHashMap;
import java.util.Set;

import kd.drp.dpm.common.chain.PromotionOpEnum;
import kd.drp.dpm.common.model.Promotion;
import kd.drp.mdr.common.model.dpm.DetailItemInfo;

/**
 * 促销计算基础
 */
public class PromotionAvailableContext
{
    /**
     * 店铺ID
     */
    protected Object ownerid;
    /**
     * 客户ID
     */
    protected Object customerid;

    /**
     * 可供计算的促销
     * <p>
     *     key:促销 value:活动范围
     * </p>
     */
    private LinkedHashMap<Promotion, Set<DetailItemInfo>> promotionmap = new LinkedHashMap<>();
    /**
     * 操作标记(计算促销 还是 指定活动)
     */
    private PromotionOpEnum op;
    /**
     * 是否考虑限额
     */
    private boolean islimit;
    /**
     * 单据来源
     */
    protected String sourcefromkey;

    public PromotionOpEnum getOp()
    {
        return op;
    }

    public void setOp(PromotionOpEnum op)
    {
        this.op = op;
    }

    public Object getOwnerid()
    {
        return ownerid;
    }

    public void setOwnerid(Object ownerid)
    {
        this.ownerid = ownerid;
    }

    public Object getCustomerid()
    {
        return customerid;
    }

    public void setCustomerid(Object customerid)
    {
        this.customerid = customerid;
    }

    public Set<Promotion> getPromotions()
    {
        // Returns the map's live key view, so removing a promotion from it also drops its item
        // range. Iteration follows first-insertion order because the map is a LinkedHashMap.
        return promotionmap.keySet();
    }

    public Set<DetailItemInfo> get(Promotion promotion)
    {
        // Returns null both for an unknown promotion and for one put with a null set.
        return promotionmap.get(promotion);
    }

    public void put(Promotion promotion, Set<DetailItemInfo> itemranges)
    {
        // Putting an existing promotion again replaces its set but keeps the promotion's original
        // position in iteration order.
        promotionmap.put(promotion, itemranges);
    }

    public void setIslimit(boolean islimit){this.islimit = islimit;}
    public boolean getIslimit() {
        return islimit;
    }

    public void setSourceFromKey(String sourcefromkey) {
        this.sourcefromkey = sourcefromkey;
    }
    public String getSourceFromKey() {
        return sourcefromkey;
    }
}
