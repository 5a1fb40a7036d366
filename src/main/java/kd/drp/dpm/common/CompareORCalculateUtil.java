/*
 * Pulls quantity or amount figures out of promotion orders and their lines, sums them overall or
 * per detail item, and compares a total against a threshold for promotion conditions. The
 * judgestandard string, "qty" or "amount", picks the figure in every extractor, and any other
 * value raises KDBizException. getQtyOrAmountSum and sumOrderByDetailItem both route each line
 * through getEntryQtyOrAmount. sumOrderByDetailItemFromItemRange first keeps only lines whose
 * detail item is in the set parsed from an item range, then groups the lines that remain.
 */
package kd.drp.dpm.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.drp.mdr.common.model.dpm.DetailItemInfo;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

/**
 * 
  * 描述: 比较值提取与计算
 */
public class CompareORCalculateUtil {
	

	/**
	 * 从单据行中根据基准判断提取数量值或金额值
	 * @param entry
	 * @param judgestandard
	 * @return
	 */
	public static BigDecimal getEntryQtyOrAmount(PromotionOrderEntry entry,String judgestandard) {
		// The string literal is the receiver, so the check is case-sensitive and a null
		// judgestandard falls through to the exception instead of failing earlier.
		if("qty".equals(judgestandard)) {
			return entry.getQty();
		}else if("amount".equals(judgestandard)) {
			return entry.getAmount();
		}else {
			throw new KDBizException(ResManager.loadKDString("促销条件判断基准只能为数量或金额","CompareORCalculateUtil_0", "drp-dpm-common"));
		}
	}
	
	
	
	/**
	 * 从单据中根据基准判断提取数量值或金额值
	 * @param order
	 * @param judgestandard
	 * @return
	 */
	public static BigDecimal getOrderQtyOrAmount(PromotionOrder order,String judgestandard) {
		if("qty".equals(judgestandard)) {
			return order.getTotalqty();
		}else if("amount".equals(judgestandard)) {
			return order.getTotalamount();
		}else {
			throw new KDBizException(ResManager.loadKDString("促销条件判断基准只能为数量或金额","CompareORCalculateUtil_0", "drp-dpm-common"));
		}
	}
	

	
	/**
	 * 从单据行集合中根据基准求总数量值或总金额值
	 * @param entrys
	 * @param judgestandard
	 * @return
	 */
	public static BigDecimal getQtyOrAmountSum(List<PromotionOrderEntry> entrys, String judgestandard) {
		// Starting from ZERO means an empty list yields 0 and judgestandard is then never checked;
		// with "qty" and lines of 2 and 3, the result is 5.
		BigDecimal value = BigDecimal.ZERO;
		for(PromotionOrderEntry entry : entrys) {
			value = value.add(getEntryQtyOrAmount(entry, judgestandard));
		}
		return value;
	}

	
	/**
	 *  比较数值和判断值的大小，返回结果boolean
	 * @param value 
	 * @param judgevalue  数值1
	 * @param comparator 比较符：0:大于  1:大于等于  
	 * @return 比较结果：如true则表示符合条件   
	 */
	public static boolean compareWithJudgeValue(BigDecimal value, BigDecimal judgevalue, int comparator) {
		// Only the two comparator codes from PromotionConstants are accepted: with value 10 and
		// judgevalue 10, MORE gives false and MOREEQUALS gives true; any other code throws with
		// the code appended to the message.
		if(comparator==PromotionConstants.CONDITIONCOMPARISON_MORE) { // 大于
			return value.compareTo(judgevalue)>0;
		}else if(comparator==PromotionConstants.CONDITIONCOMPARISON_MOREEQUALS) {  // 大于等于
			return value.compareTo(judgevalue)>=0;
		}else {
			throw new KDBizException(ResManager.loadKDString("非法的比较符值：","CompareORCalculateUtil_1", "drp-dpm-common")+comparator);
		}
	}
	
	
	/**
	 * 
	 * 功能描述: 将entrys中的数量或金额按明细商品归集
	 *
	 * @param entrys
	 * @param judgestandard
	 * @return:
	 */
	public static Map<DetailItemInfo, BigDecimal> sumOrderByDetailItem(List<PromotionOrderEntry> entrys,String judgestandard){
		Map<DetailItemInfo, BigDecimal> map = new HashMap<DetailItemInfo, BigDecimal>();	
		for(PromotionOrderEntry entry : entrys) {
			DetailItemInfo ditem = entry.getItemdetail();
			// Lines are keyed by DetailItemInfo in a HashMap, so its equals and hashCode decide
			// which lines merge; two lines of amount 4 and 6 on the same item give one entry of
			// 10.
			if(map.get(ditem)==null) {
				map.put(ditem, CompareORCalculateUtil.getEntryQtyOrAmount(entry, judgestandard));
			}else {
				BigDecimal value = map.get(ditem);
				value = value.add(CompareORCalculateUtil.getEntryQtyOrAmount(entry, judgestandard));
				map.put(ditem, value);
			}
		}
		return map;
	}
	
	
	/**
	 * 
	 * 功能描述: 根据商品范围筛选单据行，并按明细商品归集合计
	 *
	 * @param entrys 单据行
	 * @param item_range 商品范围
	 * @return:
	 */
	public static Map<DetailItemInfo, BigDecimal> sumOrderByDetailItemFromItemRange(List<PromotionOrderEntry> entrys, DynamicObject item_range, String judgestandard){
		// Filtering runs before grouping, so items outside the range never get a map key, and the
		// map is empty when no line matches.
		List<PromotionOrderEntry> entrylist = genEntrysInRange(entrys, item_range);
		return sumOrderByDetailItem(entrylist, judgestandard);
	}
	
	

	/**
	 * 
	 * 功能描述: 根据商品范围筛选满足商品范围的明细行
	 *
	 * @param entrys 单据行
	 * @param item_range 商品范围
	 * @return:
	 */
	public static List<PromotionOrderEntry> genEntrysInRange(List<PromotionOrderEntry> entrys, DynamicObject item_range) {
		Set<DetailItemInfo> rangedetails = ItemRangeUtil.parseItemRange(item_range);
		List<PromotionOrderEntry> entryset = new ArrayList<PromotionOrderEntry>();
		for(PromotionOrderEntry entry : entrys) {
			// Input order is kept; a line is dropped when its detail item is absent from the
			// parsed range set.
			if (rangedetails.contains(entry.getItemdetail())) {
				entryset.add(entry);
			}
		}
		return entryset;
	}
	
	
	
	/**
	 * 
	 * 功能描述: 找出entrys中商品、单位、属性都与给定值相同的行
	 *
	 * @param entrys
	 * @param itemid
	 * @param unitid
	 * @param attrid
	 * @return:
	 */
	public static List<PromotionOrderEntry> getEntrysEqualsItem(List<PromotionOrderEntry> entrys,Object itemid, 
																Object unitid, Object attrid){
		List<PromotionOrderEntry> list = new ArrayList<>();
		for (PromotionOrderEntry entry : entrys) {
			// All three ids must match by equals on the line's own values; matches come back in
			// input order, and the list may be empty.
			if (entry.getItemid().equals(itemid) && entry.getUnitid().equals(unitid) && entry.getAttrid().equals(attrid)) {
				list.add(entry);
			}
		}
		return list;
	}
	
}
