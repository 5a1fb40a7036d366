/*
 * Finds the promotion policies a customer may use at the current moment and loads them into a
 * PromotionAvailableContext, with remaining limited quantities when asked. When the promotion
 * system parameter is on, it reads dpm_policy rows for the owner with status D whose start and end
 * times cover now, sorted by isexclusive descending, then priority, then newest modify time. Rows
 * must fit the source form key, name a non-zero customer range and pass the day, week or month
 * schedule. CustomerRangeUtil then keeps the ranges holding the customer. The matching Promotion
 * objects go into the context in query order, and when the context sets a limit, summed
 * leftlimitqty values from dpm_limit are set on them.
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
import kd.bos.servicehelper.TimeServiceHelper;
import kd.drp.dpm.common.CustomerRangeUtil;
import kd.drp.dpm.common.cache.DPMAppCache;
import kd.drp.dpm.common.execute.PromotionAvailableContext;
import kd.drp.dpm.common.model.Promotion;
import kd.drp.mdr.common.util.SysParamsUtil;

/**
 *  可用促销的处理类
 */
public class MatchAvailablePromotionProcessor implements IPromotionProcessor {

	/**
	 * The sort uses isexclusive, priority and modifytime, and the loop reads applicability,
	 * customerrange.id, the schedule fields and id, so each must stay in this list.
	 */
	private static String QUERY_FIELDS = "id,priority,applicability,isexclusive,customerrange.id,scheduletype,schedulevalues,modifytime";
	protected static Log log = LogFactory.getLog(DPMAppCache.class);
	@Override
	public void process(PromotionAvailableContext ctx) {
		matchPolicys(ctx);
	}

	private void matchPolicys(PromotionAvailableContext context) {
		if(!SysParamsUtil.isUsePromotion()) {
			return;
		}
		log.info(String.format("渠道云：MatchAvailablePromotionProcessor,%s,%s", context.getOwnerid(),context.getCustomerid()));
		ORM orm = ORM.create();
		// One instant serves the policy filter, the schedule check and the limit query, so all
		// three judge the same moment.
		Date now = TimeServiceHelper.now();
		Set<Object> promotionids = new HashSet<>();
		Set<Object> rangeids = new HashSet<>();
		Map<Object, List<Object>> rangePromotions = new HashMap<>();
		// Promotion.getPromotions returns a Set, so this list of policy ids in query order is what
		// later places promotions in sorted order.
		List<Object> sortids = new ArrayList<Object>();
		Object policyid = null;
		String sourceformkey = context.getSourceFromKey();
		// For example, a row with the higher isexclusive value and priority 5 comes before one
		// with the lower value and priority 1; between equal priorities the most recently modified
		// comes first.
		try (DataSet dataset = orm.queryDataSet(this.getClass().getName(), "dpm_policy",
				QUERY_FIELDS, buildQFilters(context.getOwnerid(),now))
				.orderBy(new String[] {"isexclusive desc", "priority","modifytime desc"})) {
			while (dataset.hasNext()) {
				Row row = dataset.next();
				String applicability = row.getString("applicability");
				// A null or empty source form key accepts every policy; a policy with no
				// applicability fits no other key.
				if (sourceformkey==null||sourceformkey.isEmpty()||applicability!=null&&applicability.contains(sourceformkey)) {
					Long rangeid = row.getLong("customerrange.id");
					// A null or 0 range id, or a schedule that excludes today, drops the policy
					// before its range is ever checked.
					if (rangeid!=null&&!rangeid.equals(0L)&& isPolicyInSchedule(row.getString("scheduletype"),row.getString("schedulevalues"),now)) {
						rangeids.add(rangeid);
						policyid =row.get("id"); 
						// Every policy on the range is kept, in query order.
						rangePromotions.computeIfAbsent(rangeid, k -> new ArrayList<>()).add(policyid);
						sortids.add(policyid);
					}
				}
			}
			Set<Object> ids = CustomerRangeUtil.isCustomerInTheRange(context.getCustomerid(), rangeids);
			Set<Object> policyids = new HashSet<Object>();			
			// With no matching range the method returns here, skipping the limit step and the
			// closing log line and adding nothing to the context.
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
			// Walking sortids rather than the set keeps the query order; ids whose range did not
			// hold the customer have no entry and are skipped.
			for (Object sortid : sortids) {
				promotion = mapPromotions.get(sortid);
				if (promotion != null) {
					promotionids.add(promotion.getId());
					context.put(promotion,null);
				}
			}
		}
		// If ranges matched but no Promotion was loaded, promotionids is empty, and the limit
		// query runs with "(0)" and only the two time parameters.
		if (context.getIslimit()) {
			Map<Object, BigDecimal> leftlimitqtys = queryLeftLimitQtys(promotionids,now);
			BigDecimal leftlimitqty = BigDecimal.ZERO;
			for (Promotion promotion : context.getPromotions()) {
				// Promotions without a dpm_limit sum get null and keep their current left
				// quantity.
				leftlimitqty = leftlimitqtys.get(promotion.getId());
				if (leftlimitqty!=null) {
					promotion.setLeftLimitqty(leftlimitqty);
				}
			}
		}
		log.info("渠道云：MatchAvailablePromotionProcessor"+context.getPromotions());
	}

	/*
	 * 校验当前时间是否在设置的范围
	 */
	private boolean isPolicyInSchedule(String type,String schedulevalues, Date promotiontime) {
		// A missing, blank or "day" type puts the policy on every day; types other than day, week
		// or month never match.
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
		// Values must be bare comma-separated integers. For example, "2,3" on a Tuesday (3) gives
		// true. No values match no day; a blank or spaced entry throws NumberFormatException.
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
	private QFilter[] buildQFilters(Object ownerid,Date createtime) {
		QFilter filter = new QFilter("owner", "=", ownerid);
		filter.and(new QFilter("starttime", "<=",createtime));
		filter.and(new QFilter("endtime", ">=",createtime));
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
		// Parameters go in placeholder order: the ids first, then the same time twice.
		// joinParams builds them in that order.
		returnsql.append(" and starttime < ? and endtime > ?  ");
		returnsql.append("group by policy.promotionpolicy.id ");
		// Unlike the inclusive policy filter, these time bounds are strict, so a limit starting or
		// ending exactly at the given time is not summed.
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
		// The literal "(0)" has no placeholder, so the two time values from joinParams still line
		// up with the two remaining question marks.
		if(ids.isEmpty()) {
			return "(0)";
		}
		StringBuilder str = new StringBuilder();
		str.append("(");
		for (int i = 0; i < ids.size(); i++) {
			str.append("?,");
		}
		// For three ids the builder holds "(?,?,?," and dropping the last comma gives "(?,?,?)".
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
