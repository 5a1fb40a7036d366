/*
 * A promotion condition tests whether an order qualifies (isMatch) and reports which item details
 * it covers (getPromotionItemRange), which may be null for whole-order conditions.
 */
package kd.drp.dpm.common.model.condition;

import java.util.Set;

import kd.drp.mdr.common.model.dpm.DetailItemInfo;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public interface IPromotionCondition {

	/**
	 * 判断某一笔单据是否符合当前这条规则
	 * @param order
	 */
	public boolean isMatch(PromotionOrder order);

	/**
	 * 返回的结果里的明细，只需要包含当前这条条件的所属商品：</br>
	 * 		如果是单一商品条件中，则把当前的商品整理到一个集合里返回即可；</br>
	 * 		如果是商品范围条件中，则整理出多个商品；</br>
	 * 		如果是整单条件中，则无需考虑。</br>
	 */
	public Set<DetailItemInfo> getPromotionItemRange();
}
