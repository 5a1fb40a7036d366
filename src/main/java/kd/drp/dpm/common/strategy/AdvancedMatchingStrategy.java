/*
 * Implements IPromotionStrategy; executePromotion always returns null and never builds an
 * execution list.
 */
package kd.drp.dpm.common.strategy;

import java.util.List;

import kd.drp.dpm.common.model.execution.ReplaceablePromotionExecution;

public class AdvancedMatchingStrategy implements IPromotionStrategy {
    @Override
    public List<ReplaceablePromotionExecution> executePromotion() {
        return null;
    }
}
