/*
 * Step in an availability chain that works on a PromotionAvailableContext.
 */
package kd.drp.dpm.common.chain.processor;

import kd.drp.dpm.common.execute.PromotionAvailableContext;

public interface IPromotionProcessor {

    public void process(PromotionAvailableContext ctx);
}
