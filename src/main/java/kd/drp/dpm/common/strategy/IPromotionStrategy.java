/*
 * The contract for promotion strategies: executePromotion takes no arguments and returns
 * replaceable promotion executions.
 */
package kd.drp.dpm.common.strategy;

import java.util.List;

import kd.drp.dpm.common.model.execution.ReplaceablePromotionExecution;

public interface IPromotionStrategy {
    List<ReplaceablePromotionExecution> executePromotion();

}
