/*
 * Adds amountdiff only to the order total and leaves every entry unchanged; for example, -15 on a
 * total of 200 gives 185.
 */
package kd.drp.dpm.common.model.execution.impl;

import java.math.BigDecimal;

import kd.drp.dpm.common.model.execution.AbstractExecution;
import kd.drp.mdr.common.model.dpm.PromotionOrder;

public class OrderDiffExecution extends AbstractExecution {

	public OrderDiffExecution(BigDecimal amountdiff) {
		this();
		this.amountdiff = amountdiff;
	}
	
	public OrderDiffExecution() {
		this.type = "orderdiff";
	}
	
	@Override
	public void putOnOrder(PromotionOrder order) {
		order.setTotalamount(order.getTotalamount().add(amountdiff));
	}

}
