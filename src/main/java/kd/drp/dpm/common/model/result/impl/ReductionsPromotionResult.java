package kd.drp.dpm.common.model.result.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.drp.dpm.common.constants.DpmResultReductions;
import kd.drp.dpm.common.model.condition.impl.AbstractCondition;
import kd.drp.dpm.common.model.execution.AbstractExecution;
import kd.drp.dpm.common.model.execution.impl.EntryAmountDiffExecution;
import kd.drp.dpm.common.model.execution.impl.EntryPriceDiffExecution;
import kd.drp.dpm.common.model.execution.impl.OrderDiffExecution;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

/**
 * Reduction result (dpm_result_reductions): an amount off the acted lines or the whole order, or a
 * price off each acted line.
 */
public class ReductionsPromotionResult extends AbstractDiscountResult {

	public ReductionsPromotionResult(Object resultid, String resulttype) {
		super(resultid, resulttype);
	}

	/**
	 * Reduction type "price" lowers each line's price by its detail row's reductionprice, else
	 * wholereductionprice. Otherwise the amount (wholereductionamount, or fullimpairment per time
	 * the condition is reached) comes off the whole order for batch type wholeorder, or is split
	 * over the lines by their amounts, the last line taking the rest.
	 */
	@Override
	public List<AbstractExecution> calExecution(PromotionOrder order, AbstractCondition condition) {
		List<PromotionOrderEntry> entries = getActedEntries(order, condition);
		List<AbstractExecution> list = new ArrayList<>(entries.size());
		if (entries.isEmpty()) {
			return list;
		}
		DynamicObject model = getResultModel();
		if ("price".equals(model.getString(DpmResultReductions.F_reductiontype))) {
			for (PromotionOrderEntry entry : entries) {
				DynamicObject row = getEntryRow(entry);
				BigDecimal price = row == null ? model.getBigDecimal(DpmResultReductions.F_wholereductionprice)
						: row.getBigDecimal(DpmResultReductions.EF_reductionprice);
				list.add(new EntryPriceDiffExecution(entry.getEntryid(), price.negate()));
			}
			return list;
		}
		BigDecimal amount = model.getBigDecimal(DpmResultReductions.F_wholereductionamount);
		if (model.getBoolean(DpmResultReductions.F_ISFULLREDUCTION)) {
			amount = model.getBigDecimal(DpmResultReductions.F_FULLIMPAIRMENT).multiply(getTimes(order, condition));
		}
		if ("wholeorder".equals(getBatchType())) {
			list.add(new OrderDiffExecution(amount.negate()));
			return list;
		}
		BigDecimal sum = BigDecimal.ZERO;
		for (PromotionOrderEntry entry : entries) {
			sum = sum.add(entry.getAmount());
		}
		BigDecimal rest = amount;
		int last = entries.size() - 1;
		for (int i = 0; i < last; i++) {
			PromotionOrderEntry entry = entries.get(i);
			// As PromotionOrderDivideUtil does, a zero sum splits the amount evenly.
			BigDecimal share = sum.signum() == 0
					? amount.divide(BigDecimal.valueOf(entries.size()), 2, RoundingMode.HALF_UP)
					: amount.multiply(entry.getAmount()).divide(sum, 2, RoundingMode.HALF_UP);
			rest = rest.subtract(share);
			list.add(new EntryAmountDiffExecution(entry.getEntryid(), share.negate()));
		}
		list.add(new EntryAmountDiffExecution(entries.get(last).getEntryid(), rest.negate()));
		return list;
	}

	/**
	 * How many whole times the condition's comparison value reaches its judge value; 1 without a
	 * condition or a positive judge value.
	 */
	private BigDecimal getTimes(PromotionOrder order, AbstractCondition condition) {
		BigDecimal judgevalue = condition == null ? null : condition.getConditionModel().getBigDecimal("judgevalue");
		if (!isPositive(judgevalue)) {
			return BigDecimal.ONE;
		}
		return BigDecimal.valueOf(condition.calculateComparisonValue(order).divideToIntegralValue(judgevalue).longValue());
	}
}
