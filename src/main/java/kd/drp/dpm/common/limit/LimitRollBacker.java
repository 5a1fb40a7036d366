/*
 * Gives back the quantity-limit usage that one sales order took from the limit rows it drew on.
 * rollback reads the order's item lines and sums base quantity and quantity for each referenced
 * limit row. It then converts each summed base quantity into the limit row's unit. In one new
 * transaction it credits the left-limit columns, debits the used and expected columns, and clears
 * the limit ids on the order's lines. rollBackExpectedQty does the same reading and clearing but
 * only debits the expected base quantity.
 */
package kd.drp.dpm.common.limit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.mdr.common.handler.UnitBatchHandler;

/**
 * 受注の制限数量を払い戻すクラス
 */
public class LimitRollBacker {

	/**
	 * Every SQL statement in this class is sent through this route.
	 */
	private static final DBRoute MDR_DBROUTE = new DBRoute("mdr");
	
	/**
	 * Order primary key. It is used both to load the order and as the parameter of the final
	 * update that clears the limit ids on its lines.
	 */
	Object orderId;
	/**
	 * コンストラクタ
	 * @param orderId　受注ID
	 */
	public LimitRollBacker(Object orderId){
		this.orderId = orderId;
	}
	
	/**
	 * 標準の制限数量を払い戻します
	 * @return 常にtrue
	 */
	public boolean rollback(){
		String selectfields = "itementry.id,itementry.item,itementry.unit,itementry.baseqty,itementry.qty,itementry.limitentryid";
		QFilter filter = new QFilter("id","=",orderId);
		DynamicObject [] bbcsaleorders = BusinessDataServiceHelper.load("bbc_saleorder", selectfields, filter.toArray());
		// A null load result ends the method with true, and nothing is changed.
		if(bbcsaleorders==null) {
			return true;
		}
		List<Object> limitEntryIds = new ArrayList<>();
		Object limitEntryId = null;
		// Keyed by limit row id. Each value is a three-slot list [unit id, summed base qty, summed
		// qty], so several lines sharing one limit row are credited once.
		Map<Object, List<Object>> limitInfo = new HashMap<>();
		List<Object> limitValues = null;
		BigDecimal baseqty = BigDecimal.ZERO;
		BigDecimal qty = BigDecimal.ZERO;
		DynamicObjectCollection itemEntries=null;
		Object zeroId = 0L;
		Object oneId = 1L;
		DynamicObject unit = null; 
		for(DynamicObject bbcsaleorder:bbcsaleorders) {
			itemEntries = bbcsaleorder.getDynamicObjectCollection("itementry");
			
			// An empty or missing line collection stops the whole loop with break, not only this
			// order.
			if(itemEntries ==null || itemEntries.isEmpty()) {
				break;
			}
			for(DynamicObject itementry:itemEntries) {
				limitEntryId = itementry.get("limitentryid");
				// Lines whose limitentryid is 0 or 1 contribute nothing and are not queued for the
				// limit query.
				if(limitEntryId.equals(zeroId) || limitEntryId.equals(oneId)) {
					continue;
				}
				limitEntryIds.add(limitEntryId);
				limitValues = limitInfo.get(limitEntryId);
				// The first line for a limit row seeds its list, and a missing unit is stored as
				// 0L.
				if(limitValues==null) {
					// [単位ID, 基本数量, 数量]
					limitValues = new ArrayList<>(3);
					unit = itementry.getDynamicObject("unit");
					if(unit==null) {
						limitValues.add(0L);
					}else {
						limitValues.add(unit.getPkValue());
					}
					limitValues.add(itementry.getBigDecimal("baseqty"));
					limitValues.add(itementry.getBigDecimal("qty"));
					limitInfo.put(limitEntryId, limitValues);
				}else {
					// Example: two lines on the same limit row with base qty 3 and 5 and qty 1 and
					// 2 end as [unit, 8, 3].
					baseqty = itementry.getBigDecimal("baseqty").add((BigDecimal)limitValues.get(1));
					qty = itementry.getBigDecimal("qty").add((BigDecimal)limitValues.get(2));
					// Index 2 is removed before index 1 so the first removal does not shift the
					// second, and the two adds restore the [unit, base, qty] order.
					limitValues.remove(2);
					limitValues.remove(1);
					limitValues.add(baseqty);
					limitValues.add(qty);
				}
			}
		}  

		// Finds the dpm_limit rules owning these rows; an id repeated by several lines does not
		// change the match.
		filter = new QFilter("qtylimititems.id","in",limitEntryIds);
		DynamicObject [] limitRules = BusinessDataServiceHelper.load("dpm_limit", "qtylimititems.id,qtylimititems.item,qtylimititems.unit,qtylimititems.baseunit", filter.toArray());
		DynamicObjectCollection qtylimititems = null;
		// When no rule matches, nothing is credited and the order lines keep their limit ids.
		if(limitRules.length==0) {
			return true;
		}

		DynamicObject item = null;
		Object unitid = null;
		UnitBatchHandler unitBatchHandler = new UnitBatchHandler();
		for(DynamicObject limitRule:limitRules) {
			qtylimititems= limitRule.getDynamicObjectCollection("qtylimititems");
			if(qtylimititems==null || qtylimititems.isEmpty()) {
				break;
			}
			for(DynamicObject qtylimititem:qtylimititems) {
				limitEntryId = qtylimititem.getPkValue();
				// Only limit rows that this order drew on have a list in limitInfo.
				limitValues = limitInfo.get(limitEntryId);
				
				unit = qtylimititem.getDynamicObject("unit");
				if(unit==null) {
					unitid = 0L;
				}else {
					unitid = unit.getPkValue();
				}
				// Entries not in this order are skipped.
				if(limitValues==null) {
					continue;
				}
				// 行の単位が混在しうるため、基本数量を常に制限行の単位の数量に換算する
				item = qtylimititem.getDynamicObject("item");
				baseqty  = (BigDecimal)limitValues.get(1);
				// Slot 2 is dropped and the converted value appended. Slot 2 then holds the summed
				// base qty in this row's unit, replacing the summed line qty, and a row without a
				// unit passes 0L as the unit id.
				limitValues.remove(2);
				limitValues.add(unitBatchHandler.getUnitQty(item.getPkValue(), unitid, baseqty));
				
			}
		}
		
		// requiresNew runs both updates in their own transaction. Any throwable marks it for
		// rollback and is rethrown, so the credits and the id reset are kept or undone together.
		try(TXHandle h= TX.requiresNew()){
			try {
				List<Object[]> paramsList  = new ArrayList<>(limitInfo.size());
				String updatesql = "update t_dpm_limit_qtyitems set fleftlimitqty = fleftlimitqty + ? ,fusedqty =fusedqty + ? ,fleftlimitbaseqty = fleftlimitbaseqty + ? ,fusedbaseqty =fusedbaseqty + ?,fexpectedbaseqty =fexpectedbaseqty+?   where FEntryId = ?" ;
				for(Map.Entry<Object, List<Object>> entry:limitInfo.entrySet()) {
					limitEntryId = entry.getKey();
					limitValues = entry.getValue();
					baseqty  = (BigDecimal)limitValues.get(1);
					qty  = (BigDecimal)limitValues.get(2);
					List<Object> dataValueList = new ArrayList<>(5);
					// Parameters follow the placeholders: qty goes back to left limit and off
					// used, and base qty goes back to left base and off used base and expected
					// base. Example: [unit, 8, 3] adds 3 and 8 to the left columns and subtracts
					// them from the used columns and 8 from expected.
					dataValueList.add(qty);
					dataValueList.add(qty.negate());
					dataValueList.add(baseqty);
					dataValueList.add(baseqty.negate());
					dataValueList.add(baseqty.negate());
					dataValueList.add(limitEntryId);
					paramsList.add(dataValueList.toArray());
				}
				// The order lines' limit ids are reset only when at least one limit row was
				// queued.
				if(paramsList.size() > 0 ) {
					DB.executeBatch(MDR_DBROUTE, updatesql,paramsList );
					updatesql = "update t_bbc_saleorderentry_x  set flimitid = 0 ,fqtylimitid =0  where Forderid = ?";
					DB.update(MDR_DBROUTE, updatesql, new Object[]{orderId});
				}
			}catch (Throwable e) {
				h.markRollback();
				throw e;
			}
		}
		return true;
	}
	
	/**
	 * 予定数量の制限を払い戻します
	 * @return 常にtrue
	 */
	public boolean rollBackExpectedQty() {
		String selectfields = "itementry.id,itementry.item,itementry.unit,itementry.baseqty,itementry.qty,itementry.limitentryid";
		QFilter filter = new QFilter("id","=",orderId);
		DynamicObject [] bbcsaleorders = BusinessDataServiceHelper.load("bbc_saleorder", selectfields, filter.toArray());
		if(bbcsaleorders==null) {
			return true;
		}
		Object limitEntryId = null;
		Map<Object, BigDecimal> limitInfo = new HashMap<>();
		BigDecimal baseqty = BigDecimal.ZERO;
		DynamicObjectCollection itemEntries=null;
		Object zeroId = 0L;
		Object oneId = 1L;
		for(DynamicObject bbcsaleorder:bbcsaleorders) {
			itemEntries = bbcsaleorder.getDynamicObjectCollection("itementry");
			if(itemEntries ==null || itemEntries.isEmpty()) {
				break;
			}
			for(DynamicObject itementry:itemEntries) {
				limitEntryId = itementry.get("limitentryid");
				if(limitEntryId.equals(zeroId) || limitEntryId.equals(oneId)) {
					continue;
				}
				// Base quantity is summed per limit row; remove followed by put leaves only the
				// new total.
				baseqty = limitInfo.get(limitEntryId);
				if(baseqty==null) {
					limitInfo.put(limitEntryId, itementry.getBigDecimal("baseqty"));
				}else {
					limitInfo.remove(limitEntryId);
					limitInfo.put(limitEntryId, itementry.getBigDecimal("baseqty").add(baseqty));
				}
			}
		}  
		try(TXHandle h= TX.requiresNew()){
			try {
				List<Object[]> paramsList  = new ArrayList<>(limitInfo.size());
				// Only the expected base quantity is debited; the left and used columns are
				// untouched and no unit conversion takes place.
				String updatesql = "update t_dpm_limit_qtyitems set fexpectedbaseqty =fexpectedbaseqty+?   where FEntryId = ?" ;
				for(Map.Entry<Object, BigDecimal> entry:limitInfo.entrySet()) {
					List<Object> dataValueList = new ArrayList<>(2);
					baseqty  = entry.getValue();
					dataValueList.add(baseqty.negate());
					dataValueList.add(entry.getKey());
					paramsList.add(dataValueList.toArray());
				}
				if(paramsList.size() > 0 ) {
					DB.executeBatch(MDR_DBROUTE, updatesql,paramsList );
					// As in rollback, the ids are cleared only when at least one row was queued.
					updatesql = "update t_bbc_saleorderentry_x  set flimitid = 0 ,fqtylimitid =0  where Forderid = ?";
					DB.update(MDR_DBROUTE, updatesql, new Object[]{orderId});
				}
			}catch (Throwable e) {
				h.markRollback();
				throw e;
			}
		}
		return true;
	}


}
