/*
 * Turns a threshold setting into amount cuts on order entries, each priced as a number of free
 * units. calExecution reads the threshold (batchqty) and its basis (batchstandard) into fields
 * shared with the helpers. It then picks entries by batch type: one configured item, an item
 * range, or the whole order. Each pass finds matching non-present entries and counts the whole
 * thresholds they reach. That count becomes a capped free quantity and then negative
 * EntryAmountDiffExecution changes. Entries that got a cut are dropped from a working copy of the
 * order lines, so later passes cannot cut them again.
 */
package kd.drp.dpm.common.model.result.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.drp.dpm.common.CompareORCalculateUtil;
import kd.drp.dpm.common.PromotionConstants;
import kd.drp.dpm.common.model.condition.impl.AbstractCondition;
import kd.drp.dpm.common.model.execution.AbstractExecution;
import kd.drp.dpm.common.model.execution.impl.EntryAmountDiffExecution;
import kd.drp.dpm.common.model.result.AbstractResult;
import kd.drp.mdr.common.model.dpm.DetailItemInfo;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

public class FullFreePromotionResult extends AbstractResult {

    public FullFreePromotionResult(Object resultid,String resulttype) {
        super(resultid,resulttype);
    }

    /**
     * comparison is fixed at greater-or-equal for every compareWithJudgeValue call. amtprecision sets the decimal
     * places of the per-entry shares.
     */
    private int comparison = PromotionConstants.CONDITIONCOMPARISON_MOREEQUALS;
    /**
     * judgestand and conditionQty are refilled from the record at the start of each calExecution
     * and read by the helpers, so two calculations running at once on one instance would mix their
     * settings.
     */
    private String judgestand = "";
    private BigDecimal conditionQty = null;
    private int amtprecision = 2;

	@Override
	public List<AbstractExecution> calExecution(PromotionOrder order, AbstractCondition condition){
        List<AbstractExecution> list = new ArrayList<>();
        // A copy, so removing matched entries never changes the order's own list.
        List<PromotionOrderEntry> orderItems = new ArrayList<>(); // 定义订单商品集合，后期计算过程中会移除参与满减的商品
        this.conditionQty = this.getResultModel().getBigDecimal("batchqty");
        this.judgestand = this.getResultModel().getString("batchstandard");
        orderItems.addAll(order.getEntries());

        // Only the three type numbers below produce executions; any other number returns an empty
        // list.
        String typenumber = getResultModel().getDynamicObject("batchtype").getString("number");
        switch(typenumber) {
        case "singleitem" :    
            DynamicObject conditionItem = getResultModel().getDynamicObject("batchitem");
            Object conditionItemId = conditionItem.getPkValue();
            DynamicObject conditionUnit = getResultModel().getDynamicObject("batchunit");
            // A missing unit or attribute becomes 0L before matching.
            Object conditionUnitID = (conditionUnit != null ? conditionUnit.getPkValue() : 0L);
            DynamicObject conditionAttr = getResultModel().getDynamicObject("batchattr");
            Object conditionAttrId = (conditionAttr != null ? conditionAttr.getPkValue(): 0L);
            list.addAll(executePromotionOnSingleItem(orderItems, conditionItemId, conditionUnitID, conditionAttrId));
            break;

        case "itemrange" :
            DynamicObject itemRange = getResultModel().getDynamicObject("itemrange");
            List<PromotionOrderEntry> matchItems = CompareORCalculateUtil.genEntrysInRange(orderItems, itemRange);
            // With israngesplit set, each matched entry is handled as its own item, unit and
            // attribute group. matchItems is fixed up front, but each call searches the shrinking
            // orderItems, so a group already cut is not cut again when it reappears.
            if (getResultModel().getBoolean("israngesplit")) {
            	 for (PromotionOrderEntry matchItem : matchItems) {
            		 list.addAll(executePromotionOnSingleItem(orderItems, matchItem.getItemid(), matchItem.getUnitid(), matchItem.getAttrid())) ;
                 }  
            } else {
            	list.addAll(executePromotionOnItemRangeWithoutSplit(matchItems));      // 同一个范围件，不参加分摊
            }
            break;

        case "wholeorder" :
        	if (getResultModel().getBoolean("israngesplit")) {
        		// Collects each distinct item detail once, as DetailItemInfo's equality decides,
        		// so the whole order is processed one item, unit and attribute group at a time.
        		Set<DetailItemInfo> itemdetails = new HashSet<>(orderItems.size());
        		for (PromotionOrderEntry orderItem : orderItems) {
        			if (!itemdetails.contains(orderItem.getItemdetail())) {
        				itemdetails.add(orderItem.getItemdetail());
        			}
        		}
        		for (DetailItemInfo itemdetail : itemdetails) {
        			list.addAll(executePromotionOnSingleItem(orderItems, itemdetail.getItemid(), itemdetail.getUnitid(), itemdetail.getAttrid())) ;
        		}
        	} else {
        		list.addAll(executePromotionOnItemRangeWithoutSplit(orderItems));      // 同一个范围件，不参加分摊
        	}
        	break;
        }  
        return list;
	}

	private List<EntryAmountDiffExecution> executePromotionOnSingleItem(List<PromotionOrderEntry> orderItems, Object promotionBatchItemId, 
			Object promotionBatchUnitID, Object promotionAttrId){
		DynamicObject resultInfo = getResultModel();
		List<PromotionOrderEntry> matchPromotionItems = getMatchItemsList(orderItems, promotionBatchItemId, promotionBatchUnitID, promotionAttrId);
		if (matchPromotionItems.size() == 0) {
			return new ArrayList<EntryAmountDiffExecution>();
		}
		// isactonsingleentry chooses between judging each entry alone and pooling all matches into
		// one threshold check with a shared cut.
		if (resultInfo.getBoolean("isactonsingleentry")) {
			return executePromotionOnSingleItemByActOnSingleEntry(orderItems, matchPromotionItems);
		}else {
			return executePromotionOnSingleItemByActOnWholeEntry(orderItems, matchPromotionItems);
		}
	}
	/**
	 * An entry matches when item and unit are equal, its attribute and the wanted one are both
	 * null or equal, and it is not a present. Present lines therefore never count toward the
	 * threshold and are never cut.
	 */
	private List<PromotionOrderEntry> getMatchItemsList(List<PromotionOrderEntry> orderItems, Object promotionBatchItemId, Object promotionBatchUnitID, Object promotionAttrId) {
		List<PromotionOrderEntry> matchPromotionItems = new ArrayList<PromotionOrderEntry>();
		PromotionOrderEntry orderItem = null;
		Object attrId = null;
		for(int i = 0; i < orderItems.size(); i++){
			orderItem = orderItems.get(i);
			attrId = orderItem.getAttrid();
			if (promotionBatchItemId.equals(orderItem.getItemid()) && promotionBatchUnitID.equals(orderItem.getUnitid())
					&& ((promotionAttrId == null && attrId == null) || (promotionAttrId != null && attrId != null && promotionAttrId.equals(attrId)))
					&& ! orderItem.isIspresent()
					) {
				matchPromotionItems.add(orderItem);
			}
		}
		return matchPromotionItems;
	}
	private List<EntryAmountDiffExecution> executePromotionOnSingleItemByActOnSingleEntry(List<PromotionOrderEntry> orderItems, List<PromotionOrderEntry> matchPromotionItems){
		List<EntryAmountDiffExecution> list = new ArrayList<EntryAmountDiffExecution>();
		for (int i = 0; i < matchPromotionItems.size(); i++) {
        	PromotionOrderEntry entry = matchPromotionItems.get(i);
        	// Example: counting by quantity with batchqty 3, an entry of qty 7 gives times 2; one
        	// free unit per time at price 10 is a cut of -20. Below the threshold times stays 0,
        	// the amount is zero, no execution is made and the entry stays in orderItems.
        	int times = 0;
        	BigDecimal base = entry.getQtyOrAmount(this.judgestand);
			if (CompareORCalculateUtil.compareWithJudgeValue(base, this.conditionQty, this.comparison)) {
				times = base.divideToIntegralValue(this.conditionQty).intValue();  // 达到多少为一单位
			}
			// 计算用满给处理后的赠送数量
			BigDecimal fullfreeQty = getFreeQty(times);
			 // 计算用满给处理后的赠送金额
			BigDecimal freeAmount = entry.getPrice().multiply(fullfreeQty);
			if (freeAmount.compareTo(BigDecimal.ZERO) != 0) {
				EntryAmountDiffExecution  execution = new EntryAmountDiffExecution(entry.getEntryid(), freeAmount.negate());
        	   // 在原分录最非赠品分录上生成减免条件
                list.add(execution);
                // 将有赠品分录的商品移除
                orderItems.remove(entry);
			}
        }
		return list;
	}
	
	private List<EntryAmountDiffExecution> executePromotionOnSingleItemByActOnWholeEntry(List<PromotionOrderEntry> orderItems, List<PromotionOrderEntry> matchPromotionItems){
		List<EntryAmountDiffExecution> list = new ArrayList<>();
		// 全部分摊
		BigDecimal lowestPrice = null;
		BigDecimal promotionBase = BigDecimal.ZERO;
		BigDecimal totalAmount = BigDecimal.ZERO;
		BigDecimal maximumAmount = BigDecimal.ZERO;
		Object maximumEntryId = null;
		// 求最低满减基准值,最低of单价，总和of基准值，最高of金额，来源id
		for (int i = 0; i < matchPromotionItems.size(); i++) {
        	PromotionOrderEntry entry = matchPromotionItems.get(i);
        	if (lowestPrice == null || entry.getPrice().compareTo(lowestPrice) < 0){
        		lowestPrice = entry.getPrice();
        	}
        	// The >= lets a later entry with an equal amount take over as the largest, so ties go
        	// to the last one, which then absorbs the rounding remainder.
        	if (entry.getAmount().compareTo(maximumAmount) >= 0){
        		maximumAmount = entry.getAmount();
        		maximumEntryId = entry.getEntryid();
        	}
        	promotionBase = promotionBase.add(entry.getQtyOrAmount(this.judgestand));
        	totalAmount =totalAmount.add(entry.getAmount());
		}

		int times = 0;
		// Thresholds are counted on the sum over all matches, and the free units are priced at the
		// lowest unit price among them.
		if (CompareORCalculateUtil.compareWithJudgeValue(promotionBase, this.conditionQty, this.comparison)) {
			times = promotionBase.divideToIntegralValue(this.conditionQty).intValue();  // 达到多少为一单位
		}
		// 计算用满给处理后的赠送数量
		BigDecimal fullfreeQty = getFreeQty(times);
		if (lowestPrice==null){ // 最低价格未曾修改，全部金额为0
			lowestPrice=BigDecimal.ZERO;
		}
		// 用满赠总金额
		BigDecimal totalFreeAmount =lowestPrice.multiply(fullfreeQty);

		// Below the threshold nothing is emitted and no entry is removed.
		if (promotionBase.compareTo(this.conditionQty) >= 0) {
			// 分摊组合
			for (int i = 0; i < matchPromotionItems.size(); i++) {
	        	PromotionOrderEntry entry = matchPromotionItems.get(i);
	        	Object entryId = entry.getEntryid();
	        	// Example: amounts 60 and 40 (total 100), lowest price 10 and 2 free units give
	        	// 20; the 40 entry gets rate 0.4 and a cut of 8.00, and the 60 entry, as the
	        	// largest, takes the remaining 12.
	        	if (entryId != null && ! entryId.equals(maximumEntryId)) {
	        		// The rate is cut to 10 decimals and each share is rounded down to
	        		// amtprecision, so every share rounds only downward.
	        		BigDecimal amountRate = entry.getAmount().divide(totalAmount, 10, BigDecimal.ROUND_DOWN);
	        		// 计算均摊后金额=（来源商品最低折后单价*赠品数量）*比率
	        		BigDecimal freeAmount = fullfreeQty.multiply(lowestPrice).multiply(amountRate).setScale(this.amtprecision, BigDecimal.ROUND_DOWN);
	        		totalFreeAmount = totalFreeAmount.subtract(freeAmount);
	        		list.add(new EntryAmountDiffExecution(entryId, freeAmount.negate()));
	        	}
			}
			// The max entry takes whatever is left, so the shares
			// always sum exactly to the total despite rounding down.
			list.add(new EntryAmountDiffExecution(maximumEntryId, totalFreeAmount.negate()));  //如果能赠送，摊差

        	// Once the pooled cut is issued, every matched entry leaves orderItems, even one whose
        	// own share was zero.
        	orderItems.removeAll(matchPromotionItems);
		}
		return list;
	}
	
	private List<EntryAmountDiffExecution> executePromotionOnItemRangeWithoutSplit(List<PromotionOrderEntry> matchPromotionItems) {
		return new ArrayList<EntryAmountDiffExecution>();
	}

	// 计算用满给处理后的赠送数量
	private BigDecimal getFreeQty(int times) {
		// The free quantity is batchfullfreeqty per threshold reached, capped at maxfullfreeqty
		// unless that is zero, which means no cap. Example: 1 per time with times 5 gives 5, cut
		// to 3 when the cap is 3.
		DynamicObject resultInfo = getResultModel();
		BigDecimal resultFreeQty = resultInfo.getBigDecimal("batchfullfreeqty");    // 满多送多少
		BigDecimal limitQty = resultInfo.getBigDecimal("maxfullfreeqty");    // 限制赠送数量
		BigDecimal fullfreeQty = resultFreeQty.multiply(new BigDecimal(times));
		if (limitQty.compareTo(BigDecimal.ZERO) != 0 && fullfreeQty.compareTo(limitQty) > 0) {
			fullfreeQty = limitQty;
		}
		return fullfreeQty;
	}
}
