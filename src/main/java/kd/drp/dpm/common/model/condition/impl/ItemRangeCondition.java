/*
 * A condition whose entries are the order lines inside its record's item range. Its reported range
 * is the parsed form of that same item range, and totals and matching come from AbstractCondition.
 */
package kd.drp.dpm.common.model.condition.impl;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.drp.dpm.common.ItemRangeUtil;
import kd.drp.mdr.common.model.dpm.DetailItemInfo;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

public class ItemRangeCondition extends AbstractCondition {

	public ItemRangeCondition(Object conditionid) {
		super(conditionid);
	}

	@Override
	public List<PromotionOrderEntry> getEntrysInCondition(PromotionOrder order) {
		return genEntrySetInRange(order);
	}

	@Override
	public Set<DetailItemInfo> getPromotionItemRange() {
		DynamicObject itemrange = getConditionModel().getDynamicObject("itemrange");
		return ItemRangeUtil.parseItemRange(itemrange);
	}
}
