package kd.drp.dpm.common.model.result.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.drp.dpm.common.constants.DpmResultRebate;
import kd.drp.dpm.common.model.condition.impl.AbstractCondition;
import kd.drp.dpm.common.model.execution.AbstractExecution;
import kd.drp.dpm.common.model.execution.impl.EntryAmountDiffExecution;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

/**
 * Discount result (dpm_result_rebate). The rate is the share kept, in percent: 90 pays 90%.
 */
public class RebatePromotionResult extends AbstractDiscountResult {

	private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

	public RebatePromotionResult(Object resultid, String resulttype) {
		super(resultid, resulttype);
	}

	/**
	 * Each acted line loses amount x (100 - rate) / 100, at 2 places. The rate is its detail row's
	 * discountrate, else wholediscountrate. lowprice keeps the discounted unit price at or above it,
	 * and maxamount caps the discounts together, later lines getting what is left.
	 */
	@Override
	public List<AbstractExecution> calExecution(PromotionOrder order, AbstractCondition condition) {
		DynamicObject model = getResultModel();
		BigDecimal lowprice = model.getBigDecimal(DpmResultRebate.F_lowprice);
		BigDecimal leftamount = model.getBigDecimal(DpmResultRebate.F_maxamount);
		boolean iscapped = isPositive(leftamount);
		List<AbstractExecution> list = new ArrayList<>();
		for (PromotionOrderEntry entry : getActedEntries(order, condition)) {
			DynamicObject row = getEntryRow(entry);
			BigDecimal rate = row == null ? model.getBigDecimal(DpmResultRebate.F_wholediscountrate)
					: row.getBigDecimal(DpmResultRebate.EF_discountrate);
			BigDecimal discount = entry.getAmount().multiply(HUNDRED.subtract(rate)).divide(HUNDRED, 2, RoundingMode.HALF_UP);
			if (isPositive(lowprice)) {
				BigDecimal maxdiscount = entry.getAmount().subtract(lowprice.multiply(entry.getQty())).max(BigDecimal.ZERO);
				discount = discount.min(maxdiscount);
			}
			if (iscapped) {
				discount = discount.min(leftamount);
				leftamount = leftamount.subtract(discount);
			}
			if (discount.signum() != 0) {
				list.add(new EntryAmountDiffExecution(entry.getEntryid(), discount.negate()));
			}
		}
		return list;
	}
}
