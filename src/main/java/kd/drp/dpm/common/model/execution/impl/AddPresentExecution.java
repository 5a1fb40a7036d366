/*
 * Adds a present line to a promotion order. Each instance gets a fresh global entry id when built,
 * and putOnOrder copies the stored item, unit, attribute, quantity and source ids into a new entry
 * marked as a present.
 */
package kd.drp.dpm.common.model.execution.impl;

import kd.bos.servicehelper.DBServiceHelper;
import kd.drp.dpm.common.model.execution.AbstractExecution;
import kd.drp.mdr.common.constants.SaleOrderEntryType;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

public class AddPresentExecution extends AbstractExecution {
	
	public AddPresentExecution() {
		this.type = "addpresent";
		this.entryid = DBServiceHelper.genGlobalLongId();
	}
	
	@Override
	public void putOnOrder(PromotionOrder order) {
		if (this.type.compareTo("addpresentbag") == 0 ) {
			// 赠送袋子类型先不处理
			return;
		}
		PromotionOrderEntry entry = new PromotionOrderEntry();
		entry.setEntryid(entryid);
		entry.setItemid(this.itemid);
		entry.setUnitid(this.unitid);
		entry.setAttrid(this.attrid);
		entry.setIscombination(this.iscombination);
		entry.setIspresent(true);
		entry.setQty(this.qty);
		// The source entry id is fixed at 0L; the ids of the triggering entries go through
		// setPsourceentryid instead.
		entry.setSourceentryid(0L);
		entry.setPsourceentryid(this.sourceentryids);
		// Both branches add the entry; only its type differs, COMBINATION when iscombination is
		// set and COMMON otherwise.
		if (this.iscombination) {
			entry.setType(SaleOrderEntryType.COMBINATION);
			order.addEntry(entry);
		} else {
			entry.setType(SaleOrderEntryType.COMMON);
			order.addEntry(entry);
		}
		
	}

}
