package kd.drp.dpm.common.limit.executor.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.dpm.common.limit.LimitContext;
import kd.drp.dpm.common.limit.executor.LimitExecutor;
import kd.drp.mdr.common.handler.UnitBatchHandler;
import kd.drp.mdr.common.model.dpm.LimitResult;
import kd.drp.mdr.common.model.dpm.LimitResultEntry;

/**
 * Checks each limit entry of the context against the remaining base quantity of its qtylimititems
 * row in dpm_limit. An entry passes when the context's base quantity is at most that remainder,
 * and the result passes when every entry does (an empty context passes). The entry gives its
 * remainder and the context's quantity in the row's unit.
 */
public abstract class AbstractLimitQtyExecutor implements LimitExecutor {

	private static final String F_ID = "qtylimititems.id";
	private static final String F_ITEM = "qtylimititems.item";
	private static final String F_UNIT = "qtylimititems.unit";
	private static final String F_ATTR = "qtylimititems.attr";
	private static final String F_LEFTLIMITQTY = "qtylimititems.leftlimitqty";
	private static final String F_LEFTLIMITBASEQTY = "qtylimititems.leftlimitbaseqty";

	@Override
	public LimitResult executeLimit(LimitContext context) {
		Map<Object, DynamicObject> rows = queryLimitRows(context.getEntryIds());
		Map<Object, LimitResultEntry> entries = new HashMap<>();
		UnitBatchHandler unitBatchHandler = new UnitBatchHandler();
		boolean ispassed = true;
		for (Object limitEntryId : context.getEntryIds()) {
			DynamicObject row = rows.get(limitEntryId);
			// A limit entry that no longer exists has nothing left.
			BigDecimal leftqty = getQty(row, F_LEFTLIMITQTY);
			BigDecimal leftbaseqty = getQty(row, F_LEFTLIMITBASEQTY);
			BigDecimal baseqty = context.getQtyLimit(limitEntryId);
			LimitResultEntry entry = new LimitResultEntry();
			entry.setItemId(getId(row, F_ITEM));
			entry.setUnitId(getId(row, F_UNIT));
			entry.setAttrId(getId(row, F_ATTR));
			entry.setType(context.getLimitContextEntry(limitEntryId).getType());
			entry.setLeftLimitQty(leftqty);
			// A row without a unit (0L) converts 1:1, so its quantity is the base quantity.
			entry.setMinusQty(unitBatchHandler.getUnitQty(entry.getItemId(), entry.getUnitId(), baseqty));
			entry.setExecuteResult(baseqty.compareTo(leftbaseqty) <= 0);
			ispassed = ispassed && entry.getExecuteResult();
			entries.put(limitEntryId, entry);
		}
		LimitResult result = new LimitResult(ispassed);
		result.setLimitResultEntries(entries);
		if (ispassed) {
			onPassed(context, entries);
		}
		return result;
	}

	/**
	 * Called when every limit entry has passed, with the entries by limit entry id.
	 */
	protected abstract void onPassed(LimitContext context, Map<Object, LimitResultEntry> entries);

	private static Map<Object, DynamicObject> queryLimitRows(Set<Object> limitEntryIds) {
		Map<Object, DynamicObject> rows = new HashMap<>();
		if (limitEntryIds.isEmpty()) {
			return rows;
		}
		QFilter filter = new QFilter(F_ID, "in", new ArrayList<>(limitEntryIds));
		String fields = String.join(",", F_ID, F_ITEM, F_UNIT, F_ATTR, F_LEFTLIMITQTY, F_LEFTLIMITBASEQTY);
		for (DynamicObject row : QueryServiceHelper.query("dpm_limit", fields, filter.toArray())) {
			rows.put(row.get(F_ID), row);
		}
		return rows;
	}

	/**
	 * The quantity, or ZERO where there is none.
	 */
	private static BigDecimal getQty(DynamicObject row, String field) {
		BigDecimal qty = row == null ? null : row.getBigDecimal(field);
		return qty == null ? BigDecimal.ZERO : qty;
	}

	/**
	 * The referenced id, or 0L where there is none.
	 */
	private static Object getId(DynamicObject row, String field) {
		Object id = row == null ? null : row.get(field);
		if (id == null || (id instanceof Number && ((Number) id).longValue() == 0L)) {
			return 0L;
		}
		return id;
	}
}
