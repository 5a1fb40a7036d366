/*
 * Runs a promotion request by getting from PromotionChainBuilder the processor list for the
 * context's operation, then calling each processor on the same context in list order. One overload
 * serves the calculation itself and the other serves available-promotion lookup.
 */
package kd.drp.dpm.common.execute;

import java.util.List;

import kd.drp.dpm.common.chain.PromotionChainBuilder;
import kd.drp.dpm.common.chain.processor.IProcessor;
import kd.drp.dpm.common.chain.processor.IPromotionProcessor;

public class PromotionExecutor
{

	/**
	 * 促销执行
	 * 
	 * @param context
	 *            价格app或者商业app传递来的接口
	 */
	public void execute(PromotionExecuteContext context)
	{
		//构建节点
		List<IProcessor> processors = PromotionChainBuilder.getChains(context.getOp());
		// There is no early exit, so an exception from one processor stops the rest.
		for (IProcessor processor : processors)
		{
			processor.process(context);
		}
	}

	/**
	 * 促销可获取活动范围信息
	 */
	public void execute(PromotionAvailableContext context){
		List<IPromotionProcessor> processors = PromotionChainBuilder.getPromotionChains(context.getOp());
		for (IPromotionProcessor processor : processors)
		{
			processor.process(context);
		}
	}
}
