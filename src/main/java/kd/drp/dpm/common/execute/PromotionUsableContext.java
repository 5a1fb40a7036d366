/*
 * Holds an order together with the promotions found usable for it. Both are plain fields with no
 * checks, and getPromotions returns the live set, which starts empty rather than null.
 */
package kd.drp.dpm.common.execute;

import java.util.HashSet;
import java.util.Set;

import kd.drp.dpm.common.model.Promotion;
import kd.drp.mdr.common.model.dpm.PromotionOrder;

/**
 * An order and the promotions it may use, as found by MatchUsablePromotionProcessor.
 */
public class PromotionUsableContext {

    private PromotionOrder order;

    private Set<Promotion> promotions = new HashSet<>();

    public PromotionOrder getOrder() {
        return order;
    }

    public void setOrder(PromotionOrder order) {
        this.order = order;
    }

    public Set<Promotion> getPromotions() {
        return promotions;
    }

    public void setPromotions(Set<Promotion> promotions) {
        this.promotions = promotions;
    }
}
