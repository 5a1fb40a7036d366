package kd.drp.dpm.common.model.execution;

import kd.drp.mdr.common.model.dpm.PromotionOrder;

/**
 * 所有的执行结果都需要实现的接口。<br/>
 *
 */
public interface IPromotionExecution {
	/**
	 * 将执行结果作用到具体的分录（将于amount、price、qty）上。
	 * @param order 订单数据
	 */
	public void putOnOrder(PromotionOrder order);
}
