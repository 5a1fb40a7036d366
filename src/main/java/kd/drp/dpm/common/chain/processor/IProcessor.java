/*
 * Step in an execution chain that reads and updates a PromotionExecuteContext.
 */
package kd.drp.dpm.common.chain.processor;

import kd.drp.dpm.common.execute.PromotionExecuteContext;

/**
 * 促销链处理器接口
 *
 */
public interface IProcessor {
    public void process(PromotionExecuteContext ctx);
}
