/*
 * Base for conditions that load their "dpm_condition" record once and read the comparison code,
 * judge value, judge standard and item fields from it. isMatch either totals the qty or amount of
 * the entries chosen by the subclass's getEntrysInCondition and compares that total with the judge
 * value, or, for range conditions with range split on, groups the entries by item detail and
 * matches when any one group passes. Summing, grouping and comparing are delegated to
 * CompareORCalculateUtil, using the stored comparison code and judge standard. hashCode and equals
 * use the record's primary key.
 */
package kd.drp.dpm.common.model.condition.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.dpm.common.CompareORCalculateUtil;
import kd.drp.dpm.common.model.condition.IPromotionCondition;
import kd.drp.mdr.common.model.dpm.DetailItemInfo;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

/**
 * 抽象规则_只有旗下各规则类型有共性而必须实现的才放在这里
 */
public abstract class AbstractCondition implements IPromotionCondition {

	private DynamicObject model;

	public AbstractCondition(Object conditionid) {
		// Every later read comes from this snapshot, so edits made to the record after
		// construction are not seen by this instance.
		this.model = BusinessDataServiceHelper.loadSingle(conditionid, "dpm_condition");
	}

	@Override
	public boolean isMatch(PromotionOrder order)
	{
		boolean ismatch = false;
		// Split matching needs both a range-type condition and israngesplit. For example, with two
		// items of 6 each, the total path compares 12, while the split path compares 6 and 6
		// separately.
		if (isRangeTypeCondition() && getIsRangeSplit()) {
			ismatch = isRangeSplitMatch(order);
		} else {
			ismatch = compareWithJudgeValue(calculateComparisonValue(order), getJudgeValue());
		}

		return ismatch;
	}

	/*
	 * 商品按范围拆分处理
	 */
	private boolean isRangeSplitMatch(PromotionOrder order) {
		// Groups the selected entries per DetailItemInfo and returns true at the first group whose
		// value passes. A null or empty map yields false.
		Map<DetailItemInfo, BigDecimal> rangetotal = getRangePerTotalInfo(order);
		// 根据商品节点拆分,如果没有进行比较，直接返回false
		if (rangetotal == null)
		{	return false;}
		for (Map.Entry<DetailItemInfo, BigDecimal> entry : rangetotal.entrySet()) {
			BigDecimal value = entry.getValue();
			/*
			 * 只要有是被比较,不论是大于小于或者等于,都立即跳出
			 */
			if (compareWithJudgeValue(value, getJudgeValue()))
			{	return true;}
		}
		return false;
	}

	/**
	 * 比较直接值和判断值
	 */
	public final boolean compareWithJudgeValue(BigDecimal value, BigDecimal judgevalue) {
		int comparator = model.getInt("comparison");
		return CompareORCalculateUtil.compareWithJudgeValue(value, judgevalue, comparator);
	}

	/**
	 * 对单据计算比较值
	 */
	public BigDecimal calculateComparisonValue(PromotionOrder order) {
		// An empty entry list gives a total of zero, which is still compared with the judge value.
		BigDecimal totalvalue = BigDecimal.ZERO;
		// 明细集合（组合满足条件）
		List<PromotionOrderEntry> entrys = getEntrysInCondition(order);

		for (PromotionOrderEntry entry : entrys) {
			totalvalue = totalvalue.add(getEntryQtyOrAmount(entry));
		}

		return totalvalue;
	}

	/**
	 * 规则明细集合
	 */
	public abstract List<PromotionOrderEntry> getEntrysInCondition(PromotionOrder order);

	/**
	 * 通过规则范围获得总的价格和总的数量的map
	 */
	public Map<DetailItemInfo, BigDecimal> getRangePerTotalInfo(PromotionOrder order) {
		// Uses the same entry selection as calculateComparisonValue, so the split and total paths
		// always look at the same order lines.
		List<PromotionOrderEntry> entrysincondition = getEntrysInCondition(order);
		return sumOrderByDetailItem(entrysincondition);
	}

	public DynamicObject getConditionModel() {
		return model;
	}

	public BigDecimal getEntryQtyOrAmount(PromotionOrderEntry entry) {
		return CompareORCalculateUtil.getEntryQtyOrAmount(entry, getJudgeStandard());
	}

	protected BigDecimal getOrderQtyOrAmount(PromotionOrder order) {
		return CompareORCalculateUtil.getOrderQtyOrAmount(order, getJudgeStandard());
	}

	public List genEntrySetInRange(PromotionOrder order) {
		// Filters the order's lines down to those inside the record's item range.
		DynamicObject itemrange = model.getDynamicObject("itemrange");
		return CompareORCalculateUtil.genEntrysInRange(order.getEntries(), itemrange);
	}

	public List getEntryEqualsItem(PromotionOrder order) {
		// A line is selected only when its item, unit and attribute ids match those on the record.
		Object itemid = model.getLong("item.id");
		Object unitid = model.getLong("unit.id");
		Object attrid = model.getLong("attr.id");
		return CompareORCalculateUtil.getEntrysEqualsItem(order.getEntries(), itemid, unitid, attrid);
	}

	protected Map<DetailItemInfo, BigDecimal> sumOrderByDetailItem(List<PromotionOrderEntry> entrys) {
		return CompareORCalculateUtil.sumOrderByDetailItem(entrys, getJudgeStandard());
	}

	protected final BigDecimal getJudgeValue() {
		return model.getBigDecimal("judgevalue");
	}

	protected final boolean getIsRangeSplit() {
		return model.getBoolean("israngesplit");
	}

	protected final boolean isRangeTypeCondition() {
		// isrange is read from the referenced condition type, not from the condition record
		// itself.
		return model.getDynamicObject("conditiontype").getBoolean("isrange");
	}

	/**
	 * @return amount or qty
	 */
	protected final String getJudgeStandard() {
		return model.getString("judgestandard");
	}

	@Override
	public int hashCode() {
		// hashCode and equals both use only the primary key, so instances of different subclasses
		// that load the same record compare equal.
		return model.getPkValue().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AbstractCondition))
		{	return false;}

		AbstractCondition target = (AbstractCondition) obj;
		return model.getPkValue().equals(target.getConditionModel().getPkValue());
	}

}
