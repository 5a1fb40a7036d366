/*
 * A condition that totals every line of the order. Its range is not item-specific, so
 * getPromotionItemRange returns null and callers must handle that.
 */
package kd.drp.dpm.common.model.condition.impl;

import java.util.List;
import java.util.Set;

import kd.drp.mdr.common.model.dpm.DetailItemInfo;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

public class WholeOrderSumCondition extends AbstractCondition {

	public WholeOrderSumCondition(Object conditionid) {
		super(conditionid);
	}

	@Override
	public List<PromotionOrderEntry> getEntrysInCondition(PromotionOrder order) {
		return order.getEntries();
	}

	@Override
	public Set<DetailItemInfo> getPromotionItemRange() {
		return null;
	}
}
