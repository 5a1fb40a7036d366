/*
 * Contract for a promotion result: from an order and optional condition ids, it returns the
 * executions that change that order.
 */
package kd.drp.dpm.common.model.result;

import java.util.List;

import kd.drp.dpm.common.model.execution.AbstractExecution;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public interface IPromotionResult {
	
	/*
	 * 计算满足优惠规则order的更改分录
	 * 参数conditionid为订单适用的促销规则，前面的效果如果使用了其中的条件
	 */
	public List<AbstractExecution> returnExecution(PromotionOrder order, Object...conditionid);
}
