/*
 * Matches the promotion policies that apply to an order and puts them into a
 * PromotionExecuteContext in query order. It reads dpm_policy rows for the order's owner with
 * status D whose start and end times cover the order's creation time, sorted by isexclusive
 * descending, then priority, then newest modify time. Each row must fit the order's source form
 * key, name a non-zero customer range and be scheduled for the creation day. CustomerRangeUtil
 * keeps the ranges holding the order's customer. Unlike MatchAvailablePromotionProcessor it checks
 * no system parameter and reads no limit quantities.
 */
package kd.drp.dpm.common.chain.processor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.drp.dpm.common.CustomerRangeUtil;
import kd.drp.dpm.common.cache.DPMAppCache;
import kd.drp.dpm.common.execute.PromotionExecuteContext;
import kd.drp.dpm.common.model.Promotion;
import kd.drp.mdr.common.model.dpm.PromotionOrder;

/**
 *  渠道云：匹配执行促销处理链条
 */
public class MatchPromotionProcessor implements IProcessor {

	private static String QUERY_FIELDS = "id,priority,applicability,isexclusive,customerrange.id,scheduletype,schedulevalues,modifytime";
	protected static Log log = LogFactory.getLog(DPMAppCache.class);

	@Override
	public void process(PromotionExecuteContext ctx) {
		matchPolicys(ctx);
	}

	private void matchPolicys(PromotionExecuteContext context) {
		log.info("渠道云：matchPolicys"+context.getOrder());
		PromotionOrder order = context.getOrder();
		ORM orm = ORM.create();
		Set<Object> cusRangeIds = new HashSet<Object>();
		Map<Object, List<Object>> rangePromotions = new HashMap<>();
		List<Object> sortids = new ArrayList<Object>();
		Object policyid = null;
		String sourceformkey = order.getSourceFromKey();
		try (DataSet dataset = orm.queryDataSet(this.getClass().getName(), "dpm_policy",
				QUERY_FIELDS, buildQFilters(order))
				.orderBy(new String[] {"isexclusive desc", "priority","modifytime desc"})) {
			while (dataset.hasNext()) {
				Row row = dataset.next();
				String applicability = row.getString("applicability");
				// Only a null key accepts every policy; an empty key passes any non-empty
				// applicability, since contains("") is true, but still rejects a null or empty
				// applicability.
				if (sourceformkey==null || (applicability!=null&&applicability.length()>0&&applicability.contains(sourceformkey))) {
					Long rangeid = row.getLong("customerrange.id");
					// The schedule is judged at the order's creation time, so an order created on
					// a Monday matches a week schedule of "2" whenever it is processed.
					if (rangeid!=null&&!rangeid.equals(0L)&& isPolicyInSchedule(row.getString("scheduletype"),row.getString("schedulevalues"),order.getCreatetime())) {
						cusRangeIds.add(rangeid);
						policyid =row.get("id"); 
						// Every policy on the range is kept, in query order.
						rangePromotions.computeIfAbsent(rangeid, k -> new ArrayList<>()).add(policyid);
						sortids.add(policyid);
					}
				}
			}
			Set<Object> ids = CustomerRangeUtil.isCustomerInTheRange(order.getCustomerid(), cusRangeIds);
			Set<Object> policyids = new HashSet<Object>();			
			// When no range holds the customer the method returns before the closing log line,
			// adding nothing to the context.
			if (ids==null || ids.size() <= 0) {
				return;
			}
			for (Object id : ids) {
				policyids.addAll(rangePromotions.get(id));
			}
			Set<Promotion> promotions = Promotion.getPromotions(policyids);
			Map<Object, Promotion> mapPromotions = new HashMap<>(promotions.size());
			for(Promotion promotion : promotions) {
				mapPromotions.put(promotion.getId(),promotion);
			}
			Promotion promotion;
			// Promotion.getPromotions returns a Set, so promotions are found by id while walking
			// sortids, which keeps the query order; missing ids are skipped.
			for (Object sortid : sortids) {
				promotion = mapPromotions.get(sortid);
				if (promotion != null) {
					context.put(promotion,null);
				}
			}
		}
		log.info("渠道云：matchPolicys"+context.getPromotions());
	}
	private boolean isPolicyInSchedule(String type,String schedulevalues, Date promotiontime) {
		// A null, blank or "day" type matches every day; any type other than day, week or month
		// never matches.
		if (type == null || type.trim().isEmpty() || "day".equals(type)) {
			return true;
		} else {
			Calendar c = Calendar.getInstance();
			c.setTime(promotiontime);
			// dayofmonth 是时间是几号
			Integer dayofmonth = c.get(Calendar.DAY_OF_MONTH);
			// dayofweek 是时间是星期几
			// 其中 星期天=1，星期一=2,星期二=3,星期三=4,星期四=5,星期五=6,星期六=7
			Integer dayofweek = c.get(Calendar.DAY_OF_WEEK);
			if ("week".equals(type)) {
				return isInValues(schedulevalues, dayofweek);
			} else if ("month".equals(type)) {
				return isInValues(schedulevalues, dayofmonth);
			} else {
				return false;
			}
		}
	}
	private boolean isInValues(String values, int value) {
		// Each entry must be a bare integer, e.g. "1,7" matches Sunday and Saturday. No values
		// match no day; a non-numeric entry throws NumberFormatException.
		if (values == null || values.trim().isEmpty()) {
			return false;
		}
		String[] arr = values.split(",");
		boolean flag = false;
		for (int i = 0; i < arr.length; i++) {
			if (value == Integer.parseInt(arr[i])) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	private QFilter[] buildQFilters(PromotionOrder order) {
		QFilter filter = new QFilter("owner", "=", order.getOwnerid());
		filter.and(new QFilter("starttime", "<=",order.getCreatetime()));
		// Both bounds are inclusive, so an order created exactly at a policy's start or end time
		// still matches.
		filter.and(new QFilter("endtime", ">=",order.getCreatetime()));
		filter.and(new QFilter("policystatus", "=", "D"));
		return filter.toArray();
	}

	
}
