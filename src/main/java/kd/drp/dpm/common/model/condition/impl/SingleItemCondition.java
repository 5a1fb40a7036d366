/*
 * A condition tied to one item, unit and attribute on its record. It selects order lines that
 * match all three ids and reports exactly that one combination as its range.
 */
package kd.drp.dpm.common.model.condition.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.drp.mdr.common.model.dpm.DetailItemInfo;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

public class SingleItemCondition extends AbstractCondition {

	public SingleItemCondition(Object conditionid) {
		super(conditionid);
	}

	@Override
	public List<PromotionOrderEntry> getEntrysInCondition(PromotionOrder order) {
		return this.getEntryEqualsItem(order);
	}

	@Override
	public Set<DetailItemInfo> getPromotionItemRange() {
		Set<DetailItemInfo> rangedetails = new HashSet<>(1);

		DynamicObject model = this.getConditionModel();
		// Reads the same three ids as getEntryEqualsItem, so the reported range and the matched
		// lines describe the same item.
		Object itemid = model.getLong("item.id");
		Object unitid = model.getLong("unit.id");
		Object attrid = model.getLong("attr.id");

		rangedetails.add(new DetailItemInfo(itemid, unitid, attrid));

		return rangedetails;
	}

}
