package kd.drp.dpm.common.model.result.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.drp.dpm.common.CompareORCalculateUtil;
import kd.drp.dpm.common.constants.DpmResultRebate;
import kd.drp.dpm.common.model.condition.impl.AbstractCondition;
import kd.drp.dpm.common.model.result.AbstractResult;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

/**
 * What the rebate and reduction results share: the lines they act on and the detail row that
 * applies to a line. dpm_result_reductions names these fields as dpm_result_rebate does.
 */
abstract class AbstractDiscountResult extends AbstractResult {

	AbstractDiscountResult(Object resultid, String resulttype) {
		super(resultid, resulttype);
	}

	/**
	 * The non-present lines the condition counts, or every non-present line without a condition.
	 * With batch type itemrange, only those also in the result's item range.
	 */
	protected List<PromotionOrderEntry> getActedEntries(PromotionOrder order, AbstractCondition condition) {
		List<PromotionOrderEntry> entries = new ArrayList<>();
		for (PromotionOrderEntry entry : condition == null ? order.getEntries() : condition.getEntrysInCondition(order)) {
			if (!entry.isIspresent()) {
				entries.add(entry);
			}
		}
		if ("itemrange".equals(getBatchType())) {
			entries = CompareORCalculateUtil.genEntrysInRange(entries, getItemRangeModel());
		}
		return entries;
	}

	/**
	 * The number of the batch type, or null when none is set.
	 */
	protected String getBatchType() {
		DynamicObject batchtype = getResultModel().getDynamicObject(DpmResultRebate.F_batchtype);
		return batchtype == null ? null : batchtype.getString("number");
	}

	/**
	 * The first entryentity row whose item equals the line's, and whose unit and attribute do too
	 * where the row sets them; null when no row fits.
	 */
	protected DynamicObject getEntryRow(PromotionOrderEntry entry) {
		for (DynamicObject row : getResultModel().getDynamicObjectCollection(DpmResultRebate.E_entryentity)) {
			DynamicObject item = row.getDynamicObject(DpmResultRebate.EF_item);
			DynamicObject unit = row.getDynamicObject(DpmResultRebate.EF_unit);
			DynamicObject attr = row.getDynamicObject(DpmResultRebate.EF_attr);
			if (item != null && item.getPkValue().equals(entry.getItemid())
					&& (unit == null || unit.getPkValue().equals(entry.getUnitid()))
					&& (attr == null || attr.getPkValue().equals(entry.getAttrid()))) {
				return row;
			}
		}
		return null;
	}

	protected static boolean isPositive(BigDecimal value) {
		return value != null && value.signum() > 0;
	}
}
