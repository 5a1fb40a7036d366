/*
 * Collects the promotions an order may use and stores them on a PromotionUsableContext, marking
 * those with remaining limited quantities. When the promotion system parameter is on, it reads
 * dpm_policy rows for the order's owner with status D whose time window covers the order's
 * creation time. It keeps rows that fit the source form key, name a non-zero customer range and
 * pass the day, week or month schedule, and asks CustomerRangeUtil which ranges hold the customer.
 * The promotions on those ranges are handed to the context in one call. Summed leftlimitqty values
 * from dpm_limit then flag each promotion that has one as limited.
 */
package kd.drp.dpm.common.chain.processor;

import java.math.BigDecimal;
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
import kd.drp.dpm.common.execute.PromotionUsableContext;
import kd.drp.dpm.common.model.Promotion;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.util.SysParamsUtil;

/**
 *  推荐促销的处理类
 */
public class MatchUsablePromotionProcessor {

	/**
	 * Adds starttime, endtime, name and number to the fields that the sort and the match read.
	 */
	private static String QUERY_FIELDS = "id,priority,applicability,isexclusive,customerrange.id,scheduletype,schedulevalues,modifytime,starttime,endtime,name,number";
	
	protected static Log log = LogFactory.getLog(DPMAppCache.class);
	
	/**
	 * Public entry point that runs the whole match and limit step on the given context.
	 */
	public void usablePromotionProcessor(PromotionUsableContext context) {
		matchUsablePolicys(context);
	}

	private void matchUsablePolicys(PromotionUsableContext context) {
		if(!SysParamsUtil.isUsePromotion()) {
			return;
		}
		PromotionOrder order = context.getOrder();
		ORM orm = ORM.create();
		Set<Object> rangeids = new HashSet<>();
		Set<Object> promotionids = new HashSet<>();
		Map<Object, List<Object>> rangePromotions = new HashMap<>();
		String sourceformkey = order.getSourceFromKey();
		try (DataSet dataset = orm.queryDataSet(this.getClass().getName(), 
				"dpm_policy", QUERY_FIELDS, buildQFilters(order))
				.orderBy(new String[] {"isexclusive desc", "priority","modifytime desc"})) {
			while (dataset.hasNext()) {
				Row row = dataset.next();
				String applicability = row.getString("applicability");
				// A null or empty source form key accepts every policy; a policy with no
				// applicability fits no other key.
				if((sourceformkey==null||sourceformkey.isEmpty()||applicability!=null&&applicability.contains(sourceformkey))) {
					// The range id is kept as an Object and compared with the Long 0, so a null or
					// 0L id is skipped, as is a policy not scheduled for the order's creation day.
					Object rangeid = row.get("customerrange.id");
					if(rangeid!=null&&!rangeid.equals(0L)&&isPolicyInSchedule(row.getString("scheduletype"),row.getString("schedulevalues"),
							order.getCreatetime())) {
						rangeids.add(rangeid);
						// Every policy on the range is kept, in query order.
						rangePromotions.computeIfAbsent(rangeid, k -> new ArrayList<>()).add(row.get("id"));
					}
				}
			}
			 Set<Object> ids= CustomerRangeUtil.isCustomerInTheRange(order.getCustomerid(), rangeids);
			 Set<Object> policyids = new HashSet<Object>();			
				// When no range holds the customer, the context's promotions are not set and
				// promotionids stays empty, so the limit step below is skipped too.
				if (ids!=null && ids.size() > 0) {
					for (Object id : ids) {
						policyids.addAll(rangePromotions.get(id));
					}
				// No query-order list is built here; the context receives the Set from
				// Promotion.getPromotions, so only that Set's own iteration order reaches it.
				Set<Promotion> promotions = Promotion.getPromotions(policyids);
				context.setPromotions(promotions);
				for(Promotion promotion : promotions) {
					promotionids.add(promotion.getId());
			       }
			}
		}
		// The limit query runs only when at least one promotion matched, so the "(0)" branch of
		// joinIdPlaceholders is not reached from here.
		if(promotionids.size()>0) {
			Map<Object, BigDecimal> leftlimitqtys = queryLeftLimitQtys(promotionids,order.getCreatetime());
			BigDecimal leftlimitqty = BigDecimal.ZERO;
			// Promotions are read back from the context; each with a dpm_limit sum is flagged as
			// limited, and others are left as they were.
			for (Promotion promotion : context.getPromotions()) {
				leftlimitqty = leftlimitqtys.get(promotion.getId());
				if (leftlimitqty!=null) {
					promotion.setislimit(true);
					promotion.setLeftLimitqty(leftlimitqty);
				}
			}
		}
	}

	/*
	 * 校验当前时间是否在设置的范围
	 */
	private boolean isPolicyInSchedule(String type,String schedulevalues, Date promotiontime) {
		// A null, blank or "day" type matches every day; types other than day, week or month never
		// match.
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
	/*
	 * 是否检验时间的是配置范围时间
	 */
	private boolean isInValues(String values, int value) {
		// Each entry must be a bare integer, e.g. "2,3" matches a Tuesday (3). No values match no
		// day; a blank or spaced entry throws NumberFormatException.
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

	/*
	 *  构建促销查询的过滤器
	 */
	private QFilter[] buildQFilters(PromotionOrder order) {
		QFilter filter = new QFilter("owner", "=", order.getOwnerid());
		// Both bounds are inclusive, so an order created exactly at a policy's start or end time
		// still matches.
		filter.and(new QFilter("starttime", "<=",order.getCreatetime()));
		filter.and(new QFilter("endtime", ">=",order.getCreatetime()));
		filter.and(new QFilter("policystatus", "=", "D"));
		return filter.toArray();
	}
	
	/*
	 * 返回分量信息
	 */
	private Map<Object, BigDecimal> queryLeftLimitQtys(Set<Object> ids,Date createtime) {
		Map<Object,BigDecimal> sumqtyInfo= new HashMap<Object, BigDecimal>();
		ORM orm = ORM.create();
		String placeholders = joinIdPlaceholders(ids);
		Object params[] = joinParams(ids,createtime);
		StringBuilder returnsql = new StringBuilder();
		//分量信息		
		returnsql.append("select policy.promotionpolicy.id as promotionid, sum(qtylimititems.leftlimitqty) as sumqty ");
		returnsql.append("from dpm_limit where status ='C' and enable='1' and policy.promotionpolicy.policystatus ='D' ");
		returnsql.append("and policy.promotionpolicy.id in ");
		returnsql.append(placeholders);
		// The two time placeholders follow the id list, matching the order joinParams uses.
		returnsql.append(" and starttime < ? and endtime > ?  ");
		returnsql.append("group by policy.promotionpolicy.id ");
		// These time bounds are strict, unlike the policy filter, so a limit starting or ending
		// exactly at the creation time is not summed.
		try (DataSet set = orm.queryDataSet(this.getClass().getName(), returnsql.toString(), params)) {
			for (Row row: set) {
				sumqtyInfo.put(row.get("promotionid"),row.getBigDecimal("sumqty"));
			}
		}
		return sumqtyInfo;
	}

	/*
	 *  拼接id
	 */
	private String joinIdPlaceholders(Set<Object> ids) {
		if(ids.isEmpty()) {
			return "(0)";
		}
		StringBuilder str = new StringBuilder();
		str.append("(");
		for (int i = 0; i < ids.size(); i++) {
			str.append("?,");
		}
		// For two ids "(?,?," loses its last comma and becomes "(?,?)", one placeholder per id
		// that joinParams places before the two times.
		return str.substring(0, str.length() - 1) + ")" ;
	}

	/*
	 * 拼接参数
	 */
	private Object[] joinParams(Set<Object> ids,Object nowdate) {
		if (ids != null) {
			// Every id placeholder is a bare "?", so the set's iteration order does not matter;
			// only the two times must come last.
			List<Object> newList = new ArrayList<>(ids);
			newList.add(nowdate);
			newList.add(nowdate);
			return newList.toArray();
		}
		return new Object[0];
	}

	
}
