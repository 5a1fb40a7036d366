/*
 * Applies a signed unit-price change to the matching order entry and turns it into an amount
 * change of pricediff times quantity. That amount change is then split over a combination's
 * children, added to a combination child's parent, and added to the entry and to the order total.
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

public class EntryPriceDiffExecution extends AbstractExecution {
	
	public EntryPriceDiffExecution(Object entryid, BigDecimal pricediff) {
		this();
		this.entryid = entryid;
		this.pricediff = pricediff;
	}
	
	public EntryPriceDiffExecution() {
		this.type = "entrypricediff";
	}

	@Override
	public void putOnOrder(PromotionOrder order) {
		Iterator<PromotionOrderEntry> it = order.getEntries().iterator();
		while(it.hasNext()){
			PromotionOrderEntry entry = it.next();
			if (entry.getEntryid().equals(entryid)) {
				entry.setPrice(entry.getPrice().add(pricediff));
				// Example: pricediff -2 on an entry with qty 5 gives amountdiff -10. The amount
				// comes from the diff alone, so updating the price first does not alter it.
				BigDecimal amountdiff = pricediff.multiply(entry.getQty());
				if (SaleOrderEntryType.COMBINATION.equals(entry.getType()) ){    // 如果是主单据分录组合
					//如果是分摊金额则将主单的金额进行是分摊
               	 	List<PromotionOrderEntry> childentrys = order.getChildEntrysByEntryid(entry.getEntryid());
               	 	// Receives the entry amount from before the entry's own update below.
               	 	PromotionOrderDivideUtil.divideEntrys(childentrys, entry.getAmount(), amountdiff);
                }
				if (SaleOrderEntryType.COMBINATION_SON.equals(entry.getType()) ) {   // 组合子件
					// 子分录金额变化，主分录也要相应变化
					PromotionOrderEntry sourceentry = order.getEntryById(entry.getSourceentryid());
					sourceentry.setAmount(sourceentry.getAmount().add(amountdiff));
				}

				entry.setAmount(entry.getAmount().add(amountdiff));  // 先修改明细分录金额，再修改订单总金额
				order.setTotalamount(order.getTotalamount().add(amountdiff));
			}
		}
	}

}
