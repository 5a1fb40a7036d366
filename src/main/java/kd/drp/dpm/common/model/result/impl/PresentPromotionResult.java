/*
 * Works out which gift executions a promotion result adds to an order, reading every setting from
 * the result model returned by getResultModel(). calExecution goes through
 * calAddPresentExecutions, which takes one of two paths. Without range splitting, it derives one
 * multiple for the whole order from the batch settings and builds gift rows. With range splitting,
 * it sums the order per detail item and builds self-gifts or other-item gifts for each item.
 * genOtherPresentBase chooses between a gift bag, multistage matching through calculateQty, and
 * flat or ladder rows; calExecution then discards addpresent executions whose quantity is not
 * positive.
 */
package kd.drp.dpm.common.model.result.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.drp.dpm.common.CompareORCalculateUtil;
import kd.drp.dpm.common.model.condition.impl.AbstractCondition;
import kd.drp.dpm.common.model.execution.AbstractExecution;
import kd.drp.dpm.common.model.execution.impl.AddPresentExecution;
import kd.drp.dpm.common.model.result.AbstractResult;
import kd.drp.mdr.common.model.dpm.DetailItemInfo;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

public class PresentPromotionResult extends AbstractResult {
	// 存储扩展字段
	public static final String BATCHTYPE = "batchtype";			//单批类别
	public static final String ISBEYONDPART = "isbeyondpart";	//是否超出部分
	public static final String ISPRESENTSELF = "ispresentself";	//是否本品赠送
	public static final String BATCHITEM = "batchitem";			//批次商品
	public static final String BATCHUNIT = "batchunit";			//批次单位
	public static final String BATCHATTR = "batchattr";			//批次规格
	public static final String BATCHQTY = "batchqty";			//批次数量
	public static final String BATCHSTANDARD = "batchstandard";	//批次标准
	public static final String BATCHITEMRANGE = "itemrange";			//批次商品范围
	public static final String ISRANGESPLIT = "israngesplit";	//是否商品范围拆分
	public static final String PRESENTENTITY = "presententity";			//多阶梯按数量赠送
	public static final String PRESENTITEM = "presentitem";				//赠送商品
	public static final String PRESENTUNIT = "presentunit";				//赠送单位
	public static final String PRESENTATTR = "presentattr";				//赠送规格
	public static final String PRESENTQTY = "presentqty";				//赠送数量
	public static final String PRESENTSELFQTY = "presentselfqty";		//本品赠送数量
	public static final String JUDGESTANDARD = "judgestandard";					//赠送标准
	
	
	public PresentPromotionResult(Object resultid, String resulttype) {
		super(resultid, resulttype);
	}
	
	/**
	 * Executions of any type other than addpresent, such as the addpresentbag ones that carry a
	 * multiple instead of a quantity, pass through the filter untouched.
	 */
	@Override
	public List<AbstractExecution> calExecution(PromotionOrder order,
			AbstractCondition condition) {
		List<AbstractExecution> executions = calAddPresentExecutions(order, condition);
		if(executions != null && !executions.isEmpty()){
			Iterator<AbstractExecution> it = executions.iterator();
			while(it.hasNext()){
				AbstractExecution execution = it.next();
				// A zero or negative quantity means nothing is given, so that row is removed in
				// place through the iterator.
				if((execution.getType().compareTo("addpresent") == 0) 
						&&execution.getQty().compareTo(BigDecimal.ZERO) <= 0){
					it.remove();
				}
			}
		}
		return executions;
	}
	
	private List<AbstractExecution> calAddPresentExecutions(PromotionOrder order,
			AbstractCondition condition) {
		// The condition object is read here, before the branch, so that both split checks and the
		// condition-split sums can use it.
		DynamicObject conditionobj = getConditionDyObj();
		//非商品范围下的批次商品范围拆分、条件商品范围拆分
		if (!isBatchRangeSplit() && !isFirstConditionSplit(conditionobj)) {
			return calculate(order, conditionobj, condition);
		} else {
			Map<DetailItemInfo, BigDecimal> rangemap = null;
			// When both flags are set, the result model's own range split wins: it sums by the
			// result's item range and BATCHSTANDARD, while the condition split uses the
			// condition's itemrange and judgestandard.
			if (isBatchRangeSplit()) {
				rangemap = CompareORCalculateUtil.sumOrderByDetailItemFromItemRange(order.getEntries(), 
						getItemRangeModel(), getResultModel().getString(BATCHSTANDARD));
			} else {
				rangemap = CompareORCalculateUtil.sumOrderByDetailItemFromItemRange(order.getEntries(), 
						conditionobj.getDynamicObject(BATCHITEMRANGE), conditionobj.getString(JUDGESTANDARD));
			}
			return calculateRangeSplit(rangemap, conditionobj,order.getEntries());
		}
	}
	
	/**
	 * Builds executions per detail item from the summed values in rangemap. When the result is not
	 * cumulative, multiple stays 1 for every item.
	 */
	private List<AbstractExecution> calculateRangeSplit(Map<DetailItemInfo,BigDecimal> rangemap, DynamicObject condition,
			List<PromotionOrderEntry> entrys) {
		List<AbstractExecution> executions = new ArrayList<>(rangemap.size());
		boolean iscumulative = getResultModel().getBoolean("iscumulative");
		int multiple = 1;
		String sourceentryids = "";
		for (Map.Entry<DetailItemInfo, BigDecimal> entry:rangemap.entrySet()) {
			DetailItemInfo item = entry.getKey();
			BigDecimal value = entry.getValue();
			if (iscumulative) {
				// The multiple is recomputed for each item. For example, with batch mode on,
				// batchqty 10 and an item value of 25, the multiple is 2.
				multiple = calculateEntryMultiple(value, condition, getResultModel());
			}
			// Order entries are matched on item, unit and attribute, and only feed the source
			// entry id string; the value itself comes from rangemap.
			List<PromotionOrderEntry> newentrys = CompareORCalculateUtil.getEntrysEqualsItem(entrys, item.getItemid(), item.getUnitid(), item.getAttrid());
			sourceentryids = genSourceentryidsStr(newentrys);
			if (isPresentSelf()) {
				AddPresentExecution execution = genSelfPresentBase(item, multiple, value, sourceentryids);
				// genSelfPresentBase returns null when no positive quantity results, so those
				// items add nothing.
				if (execution != null) {
					executions.add(execution);
				}
			} else {
				executions.addAll(genOtherPresentBase(value, multiple, sourceentryids));
			}
		}
		return executions;
	}
	
	/**
	 * 生成好多条件分录id,用","隔开
	 * @param entrys
	 * @return
	 */
	private String genSourceentryidsStr(List<PromotionOrderEntry> entrys) {
		// The ids are comma-separated with no trailing comma, and an empty list gives an empty
		// string.
		StringBuilder sourceentryids = new StringBuilder();
		for (int i = 0; i < entrys.size(); i++) {
			PromotionOrderEntry entry =  entrys.get(i);
			sourceentryids.append(entry.getEntryid());
			
			if (i != entrys.size() - 1) {
				sourceentryids.append(',');
			}
		}
		return sourceentryids.toString();
	}

	private List<AbstractExecution> calculate(PromotionOrder order, DynamicObject conditionobj, AbstractCondition condition) {
		// The condition argument is not used; the multiple is derived from the condition object
		// and the result model only.
		return calculateMultiple(order, conditionobj, getResultModel());
	}
	
	/**
	 * 是否启用商品拆分
	 * @return
	 */
	private boolean isBatchRangeSplit() {
		return getResultModel().getBoolean(ISRANGESPLIT);
	}
	
	/**
	 * 计算倍数并生成赠送信息
	 * @param order
	 * @param condition
	 * @param result
	 * @return
	 */
	private List<AbstractExecution> calculateMultiple(PromotionOrder order, DynamicObject condition, DynamicObject result) {
		// batchvalue stays zero when batch mode is off or the batch type is not recognised, and
		// ladder and multistage rows are then judged against zero.
		BigDecimal batchvalue = BigDecimal.ZERO;
		BigDecimal batchqty = result.getBigDecimal(BATCHQTY);
		List<PromotionOrderEntry> entryseqitem;
		// Starting at -1 means a non-positive batchqty leaves the multiple negative, and it is
		// clamped to 0 below.
		int multiple = -1;
		StringBuilder sourceentryids = new StringBuilder();
		if (isUseBatch()) {
			// The batch type's number chooses the source of the value. Any other number leaves the
			// value at zero and collects no source ids.
			String batchtype = result.getDynamicObject(BATCHTYPE).getString("number");
			switch (batchtype) {
			case "singleitem":
				DynamicObject unit =  result.getDynamicObject(BATCHUNIT);
				DynamicObject attr = result.getDynamicObject(BATCHATTR);
				// A missing unit or attribute is matched as 0L, the same convention the gift rows
				// use.
				entryseqitem = CompareORCalculateUtil.getEntrysEqualsItem(order.getEntries(), 
						result.getDynamicObject(BATCHITEM).getPkValue(), (unit == null ? 0L : unit.getPkValue()),  (attr == null ? 0L : attr.getPkValue()));
				for (PromotionOrderEntry entry : entryseqitem) {
					sourceentryids.append(entry.getEntryid());
					// Each id is followed by a comma, and the last comma is removed after the
					// switch.
					sourceentryids.append(',');
				}
				batchvalue = CompareORCalculateUtil.getQtyOrAmountSum(entryseqitem, result.getString(BATCHSTANDARD));
				break;
			case "itemrange":
				List<PromotionOrderEntry> entrysinrange = CompareORCalculateUtil.genEntrysInRange(order.getEntries(), 
						getItemRangeModel());
				for (PromotionOrderEntry entry : entrysinrange) {
					sourceentryids.append(entry.getEntryid());
					sourceentryids.append(',');
				}
				batchvalue = CompareORCalculateUtil.getQtyOrAmountSum(entrysinrange, result.getString(BATCHSTANDARD));
				break;
			case "wholeorder":
				batchvalue = CompareORCalculateUtil.getOrderQtyOrAmount(order, result.getString(BATCHSTANDARD));
				for (PromotionOrderEntry entry : order.getEntries()) {
					sourceentryids.append(entry.getEntryid());
					sourceentryids.append(',');
				}
				break;
			default:
				break;
			}
			if (isBeyondPart()) {
				// For the beyond part, only the amount above the judge value counts. For example,
				// a value of 35 with judgevalue 10 and batchqty 10 gives 25 / 10, which is a
				// multiple of 2.
				BigDecimal judgevalue = condition.getBigDecimal("judgevalue");
				batchvalue = batchvalue.subtract(judgevalue);
			}
			if (batchqty.compareTo(BigDecimal.ZERO) > 0) {
				// divideToIntegralValue drops the fraction, so 19 / 10 gives 1. A negative
				// remainder gives a negative multiple, which is clamped to 0.
				multiple = (batchvalue.divideToIntegralValue(batchqty)).intValue();
			}
		} else {
			// Without batch mode the gift is given exactly once, with no check against the value.
			multiple = 1;
		}
		multiple = multiple < 0 ? 0 : multiple;
		int length = sourceentryids.length();
		if (length > 0) {
			sourceentryids = sourceentryids.delete(length - 1, length);
		}
		return genOtherPresentBase(batchvalue, multiple, sourceentryids.toString());
	}
	
	
	/**
	 * 计算分录倍数
	 * @param value
	 * @param condition
	 * @param result
	 * @return
	 */
	private int calculateEntryMultiple(BigDecimal value, DynamicObject condition, DynamicObject result) {
		BigDecimal batchqty = result.getBigDecimal(BATCHQTY);
		int multiple = -1;
		if (isUseBatch()) {
			if (isBeyondPart()) {
				BigDecimal judgevalue = condition.getBigDecimal("judgevalue");
				value = value.subtract(judgevalue);
			}
			if (batchqty.compareTo(BigDecimal.ZERO) > 0) {
				multiple = (value.divideToIntegralValue(batchqty)).intValue();
			}
		} else {
			BigDecimal judgevalue = condition.getBigDecimal("judgevalue");
			if (CompareORCalculateUtil.compareWithJudgeValue(value, judgevalue, condition.getInt("comparison"))){
				multiple = 1;
			} else {
				multiple = 0;
			}
		}
		// Negative results from the beyond-part subtraction, and the -1 left by a non-positive
		// batchqty, both end up as 0.
		return multiple < 0 ? 0 : multiple;
	}
	
	/**
	 * 判断是否使用了批次值,用来区分循环和单倍
	 * @return
	 */
	private boolean isUseBatch() {
		// No batch type means the single-present mode, not the repeating batch mode.
		return getResultModel().getDynamicObject(BATCHTYPE) != null;
	}
	
	/**
	 * 根据是否是本品赠送调用不同的方法
	 * @return
	 */
	private boolean isPresentSelf() {
		return getResultModel().getBoolean(ISPRESENTSELF);
	}
	
	/**
	 * 是否只是超出部分
	 * @return
	 */
	private boolean isBeyondPart() {
		return getResultModel().getBoolean(ISBEYONDPART);
	}
	
	/**
	 * 生成其他商品赠送基础信息
	 * @param batchvalue
	 * @param multiple
	 * @return
	 */
	private List<AbstractExecution> genOtherPresentBase(BigDecimal batchvalue, int multiple, String sourceentryids) {
		boolean ispresentbag = getResultModel().getBoolean("ispresentbag");
		// The gift bag path ignores batchvalue and the gift rows, and returns at most one
		// execution that carries the multiple.
		if (ispresentbag) {
			return genMatchPresentInfo(multiple, sourceentryids);
		}
		DynamicObjectCollection presents =  getResultModel().getDynamicObjectCollection(PRESENTENTITY);
		List<AbstractExecution> executions = new ArrayList<AbstractExecution>();
		BigDecimal presentqty =  BigDecimal.ZERO;
		boolean isladder = getResultModel().getBoolean("isladder");
		boolean ismultistage = getResultModel().getBoolean("ismultistage");
		DynamicObject unit = null;
		DynamicObject attr = null;
		DynamicObject item = null;
		if (ismultistage) {
			// Rows are grouped by item, unit and attribute, with a missing unit or attribute keyed
			// as 0. There is one execution per group, in first-seen order, and the lookup key in the loop
			// below must be built the same way. A later row with the same matchqty replaces the earlier one.
			Map<String, Map<BigDecimal, BigDecimal>> iteminfos = new HashMap<>();
			String key = "";
			Map<BigDecimal, BigDecimal> presentrules = new HashMap<>();
			List<AbstractExecution> abstractExecutions = new ArrayList<>();
			for (DynamicObject present : presents) {
				unit = present.getDynamicObject(PRESENTUNIT);
				attr = present.getDynamicObject(PRESENTATTR);
				item = present.getDynamicObject(PRESENTITEM);
				key = String.format("%s,%s,%s", item.getPkValue(), (unit == null ? 0L : unit.getPkValue()),  (attr == null ? 0L : attr.getPkValue()));
				presentrules = iteminfos.get(key);
				presentqty = present.getBigDecimal(PRESENTQTY);
				if (presentrules == null) {
					AddPresentExecution execution = new AddPresentExecution();
					execution.setItemid(item.getPkValue());
					execution.setUnitid(unit == null ? 0L : unit.getPkValue());
					execution.setAttrid(attr == null ? 0L : attr.getPkValue());
					execution.setIscombination(item.getBoolean("iscombination"));
					execution.setSourceentryids(sourceentryids);
					abstractExecutions.add(execution);
					presentrules = new HashMap<>();
				}
				presentrules.put(present.getBigDecimal("matchqty"), present.getBigDecimal(PRESENTQTY));
				iteminfos.put(key, presentrules);
			}
			for (AbstractExecution abstractExecution : abstractExecutions) {
				// The key is rebuilt from the execution's stored ids, so it matches the grouping
				// key built above only while both use the same ids and the same 0L defaults.
				key = String.format("%s,%s,%s", abstractExecution.getItemid(), abstractExecution.getUnitid(),  abstractExecution.getAttrid());
				presentqty = calculateQty(batchvalue, iteminfos.get(key));
				// Groups whose greedy match gives nothing are dropped here and never reach the
				// caller.
				if (presentqty.compareTo(BigDecimal.ZERO) > 0) {
					abstractExecution.setQty(presentqty);
					executions.add(abstractExecution);
				}
			}
		} else {
			BigDecimal startladderqty = BigDecimal.ZERO;
			BigDecimal endladderqty = BigDecimal.ZERO;
			boolean iscumulative = getResultModel().getBoolean("iscumulative");
			for (DynamicObject entry : presents) {
				if (isladder) {
					startladderqty = entry.getBigDecimal("startladderqty");
					endladderqty = entry.getBigDecimal("endladderqty");
					// The ladder bounds are inclusive at both ends, and every row whose range
					// contains the value becomes an execution.
					if(batchvalue.compareTo(startladderqty) < 0 
							|| batchvalue.compareTo(endladderqty) > 0) {
						continue;
					}
				}
				AddPresentExecution execution = new AddPresentExecution();
				unit = entry.getDynamicObject(PRESENTUNIT);
				attr = entry.getDynamicObject(PRESENTATTR);
				item = entry.getDynamicObject(PRESENTITEM);
				execution.setItemid(item.getPkValue());
				execution.setUnitid(unit == null ? 0L : unit.getPkValue());
				execution.setAttrid(attr == null  ? 0L : attr.getPkValue());
				presentqty = entry.getBigDecimal(PRESENTQTY);
				// Cumulative gifts scale with the multiple, so presentqty 2 with multiple 3 gives
				// 6. A multiple of 0 gives 0, which calExecution removes.
				if (iscumulative) {
					execution.setQty(presentqty.multiply(new BigDecimal(multiple)));
				} else {
					// Ladder rows keep their full quantity whatever the multiple; flat rows give
					// nothing when the multiple is 0.
					if (!isladder && multiple <= 0) {
						execution.setQty(BigDecimal.ZERO);
					} else {
						execution.setQty(presentqty);
					}
				}
				execution.setIscombination(item.getBoolean("iscombination"));
				execution.setSourceentryids(sourceentryids);
				executions.add(execution);
			}
		}
		return executions;
	}
	
	/**生成配比赠送执行
	 * @param multiple
	 * @return
	 */
	private List<AbstractExecution> genMatchPresentInfo(int multiple, String sourceentryids) {
		List<AbstractExecution> executions = new ArrayList<AbstractExecution>();
		if (multiple == 0) {
			return executions;
		}
		boolean iscumulative = getResultModel().getBoolean("iscumulative");
		if (!iscumulative && multiple > 1) {
			multiple = 1;
		}
		AddPresentExecution execution = new AddPresentExecution();
		execution.setType("addpresentbag");
		execution.setSourceentryids(sourceentryids);
		execution.setMultiple(multiple);
		executions.add(execution);
		return executions;
	}
	
	/**
	 * 多级阶梯赠送算法
	 * @param batchvalue
	 * @param presentrules
	 * @return
	 */
	private BigDecimal calculateQty(BigDecimal batchvalue,Map<BigDecimal, BigDecimal> presentrules){
		// qty is declared outside the try, so whatever has been added up before an exception is
		// returned; a zero matchqty makes the division throw.
		BigDecimal qty = BigDecimal.ZERO;
		try {
			BigDecimal batchqty = BigDecimal.ZERO;
			BigDecimal presentqty = BigDecimal.ZERO;
			BigDecimal multiple = BigDecimal.ZERO;
			List<Map.Entry<BigDecimal, BigDecimal>> list = new ArrayList<Map.Entry<BigDecimal, BigDecimal>>(presentrules.entrySet());
	    	// Thresholds are sorted from largest to smallest so that bigger tiers are used first.
	    	// For example, rules {10→2, 5→1} with value 27 give 2×2 for the first 20, then 1×1 for
	    	// 5 of the remaining 7, for a total of 5.
	    	Collections.sort(list, new Comparator<Map.Entry<BigDecimal, BigDecimal>>() {
	    		@Override
	    		public int compare(Map.Entry<BigDecimal, BigDecimal> o1, Map.Entry<BigDecimal, BigDecimal> o2) {
	    			return o2.getKey().compareTo(o1.getKey());
	    		}
	    	});
	    	for (Map.Entry<BigDecimal, BigDecimal> entry : list) {
	    		// Once the remaining value reaches zero, the smaller thresholds are skipped.
	    		if (batchvalue.compareTo(BigDecimal.ZERO) > 0) {
	    			batchqty = entry.getKey();
	    			multiple = new BigDecimal((batchvalue.divideToIntegralValue(batchqty)).intValue());
	    			if (multiple.compareTo(BigDecimal.ZERO) > 0) {
	    				presentqty = entry.getValue();
	    				qty = qty.add(presentqty.multiply(multiple));
	    				// Only the part covered by the tier is subtracted, and the rest is carried
	    				// to the next smaller threshold.
	    				batchvalue = batchvalue.subtract(multiple.multiply(batchqty));
	    			}
	    		}
	    	}
	    	return qty;
		} catch (Exception e) {
			return qty;
		}
	}
	
	/**
	 * 生成本品赠送执行
	 * @param info
	 * @param multiple
	 * @return
	 */
	private AddPresentExecution genSelfPresentBase(DetailItemInfo info, int multiple, BigDecimal batchvalue, String sourceentryids) {
		DynamicObjectCollection presents = getResultModel().getDynamicObjectCollection(PRESENTENTITY);
		BigDecimal presentqty = BigDecimal.ZERO;
		boolean iscumulative = getResultModel().getBoolean("iscumulative");
		boolean isladder = getResultModel().getBoolean("isladder");
		boolean ismultistage = getResultModel().getBoolean("ismultistage");
		Set<DynamicObject> listpresents = new HashSet<>();
		if (ismultistage || isladder) {
			String itemkey = info.getItemid().toString();
			String key = "";
			DynamicObject item = null;
			for(DynamicObject present : presents) {
				item = present.getDynamicObject(PRESENTITEM);
				key = item.getPkValue().toString();
				// Rows are matched on the item's primary key compared as strings; unit and
				// attribute are not part of the match.
				if (itemkey.compareTo(key) == 0) {
					listpresents.add(present);
				}
			}
		}
		if (ismultistage) {
			Map<BigDecimal, BigDecimal> presentrules = new HashMap<>(listpresents.size());
			for (DynamicObject present : listpresents) {
				// If two matched rows share a matchqty, only one of them survives, depending on
				// the set's iteration order.
				presentrules.put(present.getBigDecimal("matchqty"), present.getBigDecimal(PRESENTQTY));
			}
			presentqty = calculateQty(batchvalue, presentrules);
		} else if (isladder) {
			BigDecimal startladderqty = BigDecimal.ZERO;
			BigDecimal endladderqty = BigDecimal.ZERO;
			// The first row whose inclusive range contains the value wins, but a HashSet does not
			// fix which overlapping row comes first.
			for (DynamicObject entry : listpresents) {
				startladderqty = entry.getBigDecimal("startladderqty");
				endladderqty = entry.getBigDecimal("endladderqty");
				if (batchvalue.compareTo(startladderqty) < 0 || batchvalue.compareTo(endladderqty) > 0){
					continue;
				}
				presentqty = entry.getBigDecimal(PRESENTQTY);
				break;
			}
		} else {
			// The flat self-gift quantity comes from the result model itself rather than from the
			// gift rows; when the result is cumulative it is multiplied, so 1 with multiple 4
			// gives 4.
			presentqty = getResultModel().getBigDecimal(PRESENTSELFQTY);
			if (iscumulative) {
				presentqty = presentqty.multiply(new BigDecimal(multiple));
			}
		}
		if (presentqty.compareTo(BigDecimal.ZERO) > 0) {
			AddPresentExecution execution = new AddPresentExecution();
			execution.setItemid(info.getItemid());
			Object unitid = info.getUnitid();
			// A detail item with no unit, or with unit 0L, is marked as a combination item.
			if (unitid == null || unitid.equals(0L)) {
				execution.setIscombination(true);
			}
			execution.setUnitid(info.getUnitid());
			execution.setAttrid(info.getAttrid());
			execution.setQty(presentqty);
			execution.setSourceentryids(sourceentryids);
			return execution;
		}
		return null;
	}
	
	private boolean isFirstConditionSplit(DynamicObject condition) {
		// Reads the condition's own range-split flag; a missing condition counts as no split.
		return condition != null && condition.getBoolean("israngesplit");
	}
}
