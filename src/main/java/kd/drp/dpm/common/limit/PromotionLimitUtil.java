/*
 * Runs quantity-limit checks for a promotion order and can trim its present lines to what the
 * limits allow. The four public entry points pick handler codes and a promotion context, then
 * share one private executeLimitRule. That method lets each handler feed a LimitContext and runs
 * either a validating or an executing LimitExecutor. It undoes expected quantities when an
 * execution reports no limit result, and it can call putOnOrder. putOnOrder keeps the strictest
 * failed type-2 entry per item, unit and attribute, and spreads the excess reduction across the
 * matching present lines.
 */
package kd.drp.dpm.common.limit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.dpm.common.PromotionUtil;
import kd.drp.dpm.common.execute.PromotionExecuteContext;
import kd.drp.dpm.common.limit.executor.LimitExecutor;
import kd.drp.dpm.common.limit.executor.impl.LimitQtyExecutor;
import kd.drp.dpm.common.limit.executor.impl.LimitQtyValidateExecutor;
import kd.drp.dpm.common.limit.handler.LimitHandler;
import kd.drp.dpm.common.limit.handler.impl.LimitPresentQtyHandler;
import kd.drp.dpm.common.limit.handler.impl.LimitPromotionPresentQtyHandler;
import kd.drp.dpm.common.limit.handler.impl.LimitPromotionQtyHandler;
import kd.drp.dpm.common.limit.handler.impl.LimitQtyHandler;
import kd.drp.mdr.common.model.dpm.DetailItemInfo;
import kd.drp.mdr.common.model.dpm.LimitResult;
import kd.drp.mdr.common.model.dpm.LimitResultEntry;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

public class PromotionLimitUtil {

	/**
	 * キャッシュのプロモーションコンテキストを使い、贈品数量の制限規則を実行します。
	 * @param orderId 受注ID
	 * @param porder 受注のプロモーション情報モデル
	 * @param cachekey プロモーションコンテキストのキャッシュキー
	 * @param putOnOrder trueの場合、制限超過分を受注に反映します。
	 * @return 制限結果。コンテキストがキャッシュにない場合は成功の結果
	 */
	public static LimitResult executeLimitRule(Object orderId,PromotionOrder porder,String cachekey,boolean putOnOrder) {
		
		// Without a cached context no rule runs and a success result is returned.
		PromotionExecuteContext peContext = PromotionUtil.loadPromotionContextFromCache(cachekey);
		if(peContext==null) {
			return new LimitResult(true);
		}
		// The passed order replaces the cached one before the create time and order are read back
		// from the context.
		peContext.setOrder(porder);
		return executeLimitRule(peContext.getOrder().getCreatetime(),peContext.getOrder(),peContext,"2",false,putOnOrder,orderId);
		
	}
	
	/**
	 * キャッシュのプロモーションコンテキストを使い、贈品数量の制限規則を検証します。
	 * @param cachekey プロモーションコンテキストのキャッシュキー
	 * @param porder 受注のプロモーション情報モデル
	 * @param putOnOrder trueの場合、制限超過分を受注に反映します。
	 * @return 制限結果。コンテキストがキャッシュにない場合は成功の結果
	 */
	public static LimitResult validateLimitRule(String cachekey,PromotionOrder porder,boolean putOnOrder) {
		PromotionExecuteContext peContext = PromotionUtil.loadPromotionContextFromCache(cachekey);
		if(peContext==null) {
			return new LimitResult(true);
		}
		peContext.setOrder(porder);
		// orderId is null here because only the executing path builds LimitQtyExecutor with it and
		// calls rollBackExpectedQty.
		return executeLimitRule(peContext.getOrder().getCreatetime(),peContext.getOrder(),peContext,"2",true,putOnOrder,null);
	}
	
	private static LimitResult executeLimitRule(Date executeDate, PromotionOrder order,PromotionExecuteContext peContext, String mode,boolean isValidate,boolean putOnOrder,Object orderId) {
		LimitContext limitContext = new LimitContext();
		List<LimitHandler> handlers = new ArrayList<>(4);
		// mode is a comma list of handler codes: 1 LimitQtyHandler, 2 LimitPresentQtyHandler, 3
		// LimitPromotionQtyHandler, 4 LimitPromotionPresentQtyHandler. Other codes add nothing,
		// and "1,3" builds two handlers in that order.
		String[] modes = mode.split(",");
	
		for(String m:modes) {
			switch(m) {
				case "1":
					handlers.add(new LimitQtyHandler(executeDate, order, peContext));
					break;
				case "2":
					handlers.add(new LimitPresentQtyHandler(executeDate, order, peContext));
					break;
				case "3":
					handlers.add(new LimitPromotionQtyHandler(executeDate, order, peContext));
					break;
				case "4":
					handlers.add(new LimitPromotionPresentQtyHandler(executeDate, order, peContext));
					break;
			}
		}
	
		for(LimitHandler limitHandler:handlers){
			// Each handler's output is merged into one context, so a single executor run covers
			// every code.
			limitContext.combine(limitHandler.handle());
		}
		LimitExecutor executor = null;
		
		if(isValidate){
			executor = new LimitQtyValidateExecutor();
		}else{
			executor = new LimitQtyExecutor(orderId);
		}
			
		LimitResult result= executor.executeLimit(limitContext);
		
		// After a real execution whose result returns false from isLimitResult, the order's
		// expected base quantities are debited through LimitRollBacker.
		if(!isValidate && !result.isLimitResult()) {
			rollBackExpectedQty(orderId);
		}
		// Trimming runs after validation as well as after execution.
		if(putOnOrder) {
			putOnOrder(result,order);
		}
		return result;
	}
	
	/**
	 * 受注の制限規則を実行します。
	 * @param orderId　受注ID
	 * @param porder　受注のプロモーション情報モデル
	 * @param putOnOrder trueの場合、制限超過分を受注に反映します。
	 * @return 制限結果
	 */
	public static LimitResult executeLimitRule(Object orderId,PromotionOrder porder,boolean putOnOrder){
		List<PromotionOrderEntry> policyentries = porder.getPolicyEntries();
		PromotionExecuteContext peContext = null ;
		String mode = "1";
		// No policy list gives code 1 with no context. Policy lines covering every entry give 3, a
		// partial share gives 1,3 (for example 2 of 5 entries), and an empty policy list keeps 1
		// but still loads the context.
		if(policyentries!=null) {
			peContext = PromotionUtil.loadPromotionContextFromCache(porder.getPromotioncachekey());
			int size = policyentries.size();
			if(size == porder.getEntries().size()) {
				mode ="3";
			}else if(size>0) {
				mode = "1,3";
			}
		}
		return executeLimitRule(porder.getCreatetime(),porder,peContext,mode,false,putOnOrder,orderId);
	}
	
	
	/**
	 * 受注の制限規則を検証します。
	 * @param porder 受注のプロモーション情報モデル
	 * @param putOnOrder trueの場合、制限超過分を受注に反映します。
	 * @return 制限結果
	 */
	public static LimitResult validateLimitRule(PromotionOrder porder,boolean putOnOrder) {
		List<PromotionOrderEntry> policyentries = porder.getPolicyEntries();
		PromotionExecuteContext peContext = null ;
		String mode = "1";
		// Same mode choice as the executing overload, but the run only validates.
		if(policyentries!=null) {
			peContext = PromotionUtil.loadPromotionContextFromCache(porder.getPromotioncachekey());
			int size = policyentries.size();
			if(size == porder.getEntries().size()) {
				mode ="3";
			}else if(size>0) {
				mode = "1,3";
			}
		}
		return executeLimitRule(porder.getCreatetime(),porder,peContext,mode,true,putOnOrder,null);
	}
	
	
	/**
	 * 标准回退制限
	 * @param orderId
	 * @return 
	 */
	public static boolean rollback(Object orderId) {
		return new LimitRollBacker(orderId).rollback();
	}
	
	
	/**
	 * 予定数量の制限を払い戻します
	 * @param orderId
	 * @return 
	 */
	public static boolean rollBackExpectedQty(Object orderId) {
		return new LimitRollBacker(orderId).rollBackExpectedQty();
	}
	
	/**
	 * 贈品数量の制限結果に基づき、受注の贈品数量を差し引きます
	 * @param result
	 * @param order
	 */
	private static PromotionOrder putOnOrder(LimitResult result,PromotionOrder order) {
		// A successful result leaves the order untouched.
		if(result.isSuccessExecuteLimit()) {
			return order;
		}
		
		Map<Object, LimitResultEntry> entries = result.getLimitResultEntries();
		if(entries==null || entries.size()==0) {
			return order;
		}
		
		Map<DetailItemInfo, LimitResultEntry> leastmap = new HashMap<>();
		for(LimitResultEntry lrEntry:entries.values()) {
			
			// Only failed entries are applied, and of those only type 2 is handled.
			if(lrEntry.getExecuteResult()) {
				continue;
			}
			String type = lrEntry.getType();
			switch(type) {
			case "2":
				DetailItemInfo detailItemInfo = new DetailItemInfo(lrEntry.getItemId(), lrEntry.getUnitId(), lrEntry.getAttrId());
				putIntoMap(leastmap, detailItemInfo, lrEntry);
				break;
			default:
				//不支持的类型
				break;
			}
		}
		for(LimitResultEntry entry:leastmap.values()) {
			putOnOrderByLimitPresentQty(entry, order);
		}
		return order;
	}
	
	/**
	 * Keeps the entry with the smallest left limit qty for each item, unit and attribute, so the
	 * strictest limit decides; on a tie the entry already stored stays.
	 */
	private static void putIntoMap(Map<DetailItemInfo, LimitResultEntry> leastmap,DetailItemInfo detailItemInfo,LimitResultEntry limitResultEntry) {
		LimitResultEntry currentEntry = leastmap.get(detailItemInfo);
		if(currentEntry==null) {
			leastmap.put(detailItemInfo, limitResultEntry);
		}else if(currentEntry.getLeftLimitQty().compareTo(limitResultEntry.getLeftLimitQty())>0) {
			leastmap.put(detailItemInfo, limitResultEntry);
		}
	}
	
	
	private static void putOnOrderByLimitPresentQty(LimitResultEntry lrEntry, PromotionOrder order) {
		
		Set<PromotionOrderEntry> needSubstractEntries = new HashSet<>();
		PromotionOrderEntry maxQtyEntry  = null;
		BigDecimal totalQty = BigDecimal.ZERO;
		
		// Matches present lines with the same item, unit and attribute, sums their qty, and
		// remembers the largest line (the earliest one on ties).
		for(PromotionOrderEntry entry:order.getEntries()) {
			if(entry.getItemid().equals(lrEntry.getItemId()) && entry.getUnitid().equals(lrEntry.getUnitId()) 
					&& entry.getAttrid().equals(lrEntry.getAttrId()) && entry.isIspresent()) {
				needSubstractEntries.add(entry);
				totalQty = totalQty.add(entry.getQty());
				if(maxQtyEntry == null || entry.getQty().compareTo(maxQtyEntry.getQty()) > 0) {
					maxQtyEntry = entry;
				}
			}
		}
		if(needSubstractEntries.size()==0) {
			return;
		}
		
		// When no quantity is left under the limit, every matching present line is removed from
		// the order.
		if(lrEntry.getLeftLimitQty().compareTo(BigDecimal.ZERO)<=0) {
			order.getEntries().removeAll(needSubstractEntries);
			return;
		}
		
		// The unit's precision sets how many decimals each line's share keeps.
		DynamicObject unit = QueryServiceHelper.queryOne("bd_measureunits", "precision", new QFilter("id","=",lrEntry.getUnitId()).toArray());
		Integer precision = unit.getInt("precision");
		
		// The total to remove is getMinusQty minus getLeftLimitQty.
		BigDecimal totalLeftSubstactQty= lrEntry.getMinusQty().subtract(lrEntry.getLeftLimitQty());
		BigDecimal totalSubstactQty = totalLeftSubstactQty;
		
		BigDecimal entryLeftQty ;
		
		BigDecimal substractQty; 
		
		for(PromotionOrderEntry needSubstractEntry:needSubstractEntries) {
			substractQty = needSubstractEntry.getQty().divide(totalQty,10,RoundingMode.DOWN).multiply(totalSubstactQty);
			
			substractQty = substractQty.setScale(precision, RoundingMode.DOWN);
			
			entryLeftQty = needSubstractEntry.getQty().subtract(substractQty);
			
			if(entryLeftQty.compareTo(BigDecimal.ZERO) == 0) {
			}
			needSubstractEntry.setQty(entryLeftQty);
			
			// The part that truncation left undone builds up here; in the example 6 − 1 − 4 = 1.
			totalLeftSubstactQty = totalLeftSubstactQty.subtract(substractQty);
			//切り捨てで残った差し引き数量は、数量が最大の行で調整する
		}
		
		// maxQtyEntry already holds its reduced qty, so in the example the line left at 3 drops to
		// 2 and the lines total 4.
		if(maxQtyEntry!=null) {
			// The rest left by rounding down comes off the largest line.
			maxQtyEntry.setQty(maxQtyEntry.getQty().subtract(totalLeftSubstactQty));
		}
}
}
