/*
 * Applies a signed amount change to the order entry whose id equals entryid. Linked amounts stay
 * in step: a combination entry's change is split over its children, and a combination child's
 * change is added to its parent. The change is then added to the entry and to the order total.
 */
package kd.drp.dpm.common.model.execution.impl;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import kd.drp.dpm.common.PromotionOrderDivideUtil;
import kd.drp.dpm.common.model.execution.AbstractExecution;
import kd.drp.mdr.common.constants.SaleOrderEntryType;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

public class EntryAmountDiffExecution extends AbstractExecution {

	public EntryAmountDiffExecution(Object entryid, BigDecimal amountdiff) {
		this();
		this.entryid = entryid;
		this.amountdiff = amountdiff;
	}
	
	public EntryAmountDiffExecution() {
		this.type = "entryamountdiff";
	}
	
	@Override
	public void putOnOrder(PromotionOrder order) {
		Iterator<PromotionOrderEntry> it = order.getEntries().iterator();
		while(it.hasNext()){
			PromotionOrderEntry entry = it.next();
			// The loop does not stop at the first hit, so every entry with this id gets the
			// change.
			if (entry.getEntryid().equals(entryid)) {
				if (SaleOrderEntryType.COMBINATION.equals(entry.getType()) ){    // 如果是主单据分录组合
					//如果是分摊金额则将主单的金额进行是分摊
               	 	List<PromotionOrderEntry> childentrys = order.getChildEntrysByEntryid(entry.getEntryid());
               	 	// Runs before the entry's own amount is updated, so the split is based on the
               	 	// old amount.
               	 	PromotionOrderDivideUtil.divideEntrys(childentrys, entry.getAmount(), amountdiff);
                }
				if (SaleOrderEntryType.COMBINATION_SON.equals(entry.getType()) ) {   // 组合子件
					// 子分录金额变化，主分录也要相应变化
					PromotionOrderEntry sourceentry = order.getEntryById(entry.getSourceentryid());
					sourceentry.setAmount(sourceentry.getAmount().add(amountdiff));
				}

				// Example: amountdiff -10 on an entry of 100 in an order of 500 leaves 90 and 490.
				entry.setAmount(entry.getAmount().add(amountdiff));  // 先修改明细分录金额，再修改订单总金额
				order.setTotalamount(order.getTotalamount().add(amountdiff));
			}
		}
	}

}
