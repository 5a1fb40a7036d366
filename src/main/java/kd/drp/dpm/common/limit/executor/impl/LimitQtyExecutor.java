package kd.drp.dpm.common.limit.executor.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.drp.dpm.common.limit.LimitContext;
import kd.drp.mdr.common.model.dpm.LimitResultEntry;

/**
 * Checks the limits and, when all pass, takes the quantities: the exact inverse of
 * LimitRollBacker.rollback, so a rollback afterwards leaves every figure as it was.
 */
public class LimitQtyExecutor extends AbstractLimitQtyExecutor {

	private static final DBRoute MDR_DBROUTE = new DBRoute("mdr");

	private static final String LIMIT_SQL = "update t_dpm_limit_qtyitems set fleftlimitqty = fleftlimitqty + ?, fusedqty = fusedqty + ?, "
			+ "fleftlimitbaseqty = fleftlimitbaseqty + ?, fusedbaseqty = fusedbaseqty + ?, fexpectedbaseqty = fexpectedbaseqty + ? where FEntryId = ?";

	private static final String ORDER_SQL = "update t_bbc_saleorderentry_x set flimitid = ?, fqtylimitid = ? where FEntryId = ?";

	protected Object orderId;

	/**
	 * @param orderId the order whose limits are taken
	 */
	public LimitQtyExecutor(Object orderId) {
		this.orderId = orderId;
	}

	/**
	 * Each limit row loses the quantity from its remainder and adds it to used and expected, in
	 * the row's unit and in base units; each order line gets its limit id and limit entry id.
	 */
	@Override
	protected void onPassed(LimitContext context, Map<Object, LimitResultEntry> entries) {
		List<Object[]> limitParams = new ArrayList<>(entries.size());
		for (Map.Entry<Object, LimitResultEntry> entry : entries.entrySet()) {
			LimitResultEntry limitEntry = entry.getValue();
			BigDecimal baseqty = context.getQtyLimit(entry.getKey());
			BigDecimal qty = limitEntry.getMinusQty();
			limitParams.add(new Object[] {qty.negate(), qty, baseqty.negate(), baseqty, baseqty, entry.getKey()});
		}
		List<Object[]> orderParams = new ArrayList<>(context.getOrderEntryIds().size());
		for (Map.Entry<Object, List<Object>> entry : context.getOrderEntryIds().entrySet()) {
			// The value is [limit id, limit entry id].
			orderParams.add(new Object[] {entry.getValue().get(0), entry.getValue().get(1), entry.getKey()});
		}
		try (TXHandle h = TX.requiresNew()) {
			try {
				if (!limitParams.isEmpty()) {
					DB.executeBatch(MDR_DBROUTE, LIMIT_SQL, limitParams);
				}
				if (!orderParams.isEmpty()) {
					DB.executeBatch(MDR_DBROUTE, ORDER_SQL, orderParams);
				}
			} catch (Throwable e) {
				h.markRollback();
				throw e;
			}
		}
	}
}
