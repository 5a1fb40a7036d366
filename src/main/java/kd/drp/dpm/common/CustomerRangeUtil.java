/*
 * Decides whether customers belong to customer ranges, which are dpm_customerrange records whose
 * entryentity rows may name a customer, group, grade, province, city, area or sales organization
 * and may be flagged isremoved. parseCustomerRange(range) expands a range into a set of customer
 * ids through a mdr_customer query. matchCustomerByRange and checkCustomerMeetByRange test one
 * loaded customer against each row, and a matching removed row excludes the customer before any
 * kept row can include it. Each row test goes through checkCustomerMeet, which compares the
 * customer's address chain from getAddressIds, its grade, its groups and its bizgroup
 * organization.
 */
package kd.drp.dpm.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.mdr.common.util.QueryUtil;

/**
 * 
 * @Description: 客户范围vs客户的比较、提取工具。
 * 
 * 
 */
public class CustomerRangeUtil {
	
	/**
	 * 判断客户范围是否生效。
	 * @param customerrange
	 * @return
	 */
	public static boolean isCustomerRangeEfective(DynamicObject customerrange) {
		// A range counts as in effect once any row sets one of these six fields; saleorgid alone
		// does not count, and a range with no rows is not in effect.
		DynamicObjectCollection entrys = customerrange.getDynamicObjectCollection("entryentity");
		for (DynamicObject entry : entrys) {
			if (entry.get("customergroup") != null || 
				entry.get("customergrade") != null || 
				entry.get("customer") != null ||
				entry.get("province") != null ||
				entry.get("city") != null ||
				entry.get("area") != null) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * 将customerrange客户范围，站在客户分组、客户等级角度的转换等同的限定条件（定位地址、销售组织处除外）
	 * ！并不一定是正确或与原范围表达的意义一致。注意！
	 * @param rangeid
	 * @return
	 */
	public static Set<Object> parseCustomerRange(Object rangeid){  
		DynamicObject range = BusinessDataServiceHelper.loadSingle(rangeid, "dpm_customerrange");
		return parseCustomerRange(range);
	}
	
	/**
	 * 
	 * 功能描述:将customerrange客户范围，站在客户分组、客户等级角度的转换等同的限定条件（定位地址、销售组织处除外）
	 *        ！并不一定是正确或与原范围表达的意义一致。注意！
	 * @param range
	 * @return:
	 */
	public static Set<Object> parseCustomerRange(DynamicObject range){
		// Rows flagged isremoved are skipped here, so in this expansion they exclude nobody,
		// unlike in matchCustomerByRange.
		DynamicObjectCollection rangeentrys = range.getDynamicObjectCollection("entryentity"); 
		Set<Object> inidset = new HashSet<Object>();
		
		Set<Object> customergroups = new HashSet<>();
		Set<Object> customergrades = new HashSet<>();
		DynamicObject dObject = null;
		for(DynamicObject entry:rangeentrys){  	
			if(entry.getBoolean("isremoved")){
				continue;
			}
			dObject = entry.getDynamicObject("customergroup");
			if(dObject!=null && !customergroups.contains(dObject.getPkValue()))
				customergroups.add(dObject.getPkValue());
			dObject = entry.getDynamicObject("customergrade");
			if(dObject!=null && !customergrades.contains(dObject.getPkValue()))
				customergrades.add(dObject.getPkValue());
			dObject = entry.getDynamicObject("customer");
			if(dObject!=null && !inidset.contains(dObject.getPkValue()))
				inidset.add(dObject.getPkValue());
		}

		//取得属于customergruops或customergrades的客户集合
		Set<Object> customerids;
		QFilter filter = null ;
		// Grade and group filters are joined with or, so either one qualifies a customer; grades
		// {G1} and groups {K1} give grade in {G1} or custclassentity.customergroupid in {K1}.
		if(customergrades.size()>0)
			filter = new QFilter("grade","in",customergrades);
		if(customergroups.size()>0){
			if(filter==null)
				filter =   new QFilter("custclassentity.customergroupid","in",customergroups);
			else
				filter.or(new QFilter("custclassentity.customergroupid","in",customergroups));
		}	
		// With no group or grade rows no query runs, and only the directly listed customers are
		// returned; the set may be empty.
		if(filter!=null){
			customerids = QueryUtil.querySingleCol("mdr_customer","id", filter.toArray());
			inidset.addAll(customerids);
		}		
		return inidset;
	}
	
	
	
	
	/**
	 * 
	 * 功能描述: 该方法语意不清，调用者容易误解其功能
     * 应使用 isCustomerInTheRange(Object customerid, Object rangeid, String... level)进行替代
	 * @param customerid
	 * @param rangeid
	 * @return:
	 */
	@Deprecated
	public static  boolean isCustomerInRange(Object customerid, Object rangeid) {
		Set<Object> rangeset = parseCustomerRange(rangeid);
		return rangeset.contains(customerid);
	}
	
	
	/**
	 * 
	 * 功能描述: 判断客户是否在客户范围的限制范围内
	 *          ！注意！不能调用循环冗余的从rangeid读取数据的代码
	 * @param customerid
	 * @param rangeid
	 * @param level 
	 * 默认为0，则从客户范围的维度判断客户是否在该范围内（原有方法isCustomerInRange(Object customerid, Object rangeid)
	 * 的行为，即使存在语意不清但被广泛使用），从更小的维度（如从客户），从客户维度而不是客户范围维度判断。
	 * @return:
	 */
	public static boolean isCustomerInTheRange(Object customerid, Object rangeid, String... level) {		
		// Both records are loaded by id; if either is missing, the three-argument
		// parseCustomerRange returns false.
		DynamicObject customer = BusinessDataServiceHelper.loadSingle(customerid, "mdr_customer");
		DynamicObject range = BusinessDataServiceHelper.loadSingle(rangeid, "dpm_customerrange");
		return parseCustomerRange(customer, range, level);
	}
	
	
	
	/**
	 * 
	 * 功能描述: 筛选rangeids中与customerid匹配的cusRange
	 *
	 * @param customerid
	 * @param rangeids
	 * @return:
	 */
	public static Set<Object> isCustomerInTheRange(Object customerid, Set<Object> rangeids) {			
		Set<Object> ids = new HashSet<>();
		DynamicObject customer = BusinessDataServiceHelper.loadSingle(customerid, "mdr_customer");
		// Only the row fields that checkCustomerMeet reads from a range row are selected.
		String selectProperties = "entryentity.province,entryentity.city,entryentity.area,entryentity.saleorgid,entryentity.customergroup,entryentity.customergrade,entryentity.customer,entryentity.isremoved";
		DynamicObject[] cusRanges = BusinessDataServiceHelper.
				load("dpm_customerrange", selectProperties, new QFilter[] { new QFilter("id", "in", rangeids)});
		// A missing customer or no loaded ranges yields an empty set, not null.
		if (customer == null || cusRanges == null || cusRanges.length == 0) {
			return ids;
		}
		Object grade = null;
		String area = "";
		
		// Grade, address chain and group ids are derived once here and reused for every range.
		DynamicObject dObject = customer.getDynamicObject("grade");
		if (dObject != null) {
			grade = dObject.getPkValue();
		}
		Object addressid = customer.get("area");
		if (addressid != null && !addressid.equals("")) {
			area = getAddressIds(addressid);
		}
		DynamicObjectCollection custclassentitys = customer.getDynamicObjectCollection("custclassentity");
		Set<Object> customergroups = new HashSet<>();
		if (custclassentitys != null) {
			for (DynamicObject custclassentity : custclassentitys) {
				dObject = custclassentity.getDynamicObject("customergroupid");
				if (dObject != null) {
					customergroups.add(dObject.getPkValue());
				}
			}
		}
		
		// Each range is checked on its own, and its id is added when its rows accept the customer.
		for (DynamicObject range : cusRanges) {
			if (checkCustomerMeetByRange(range, customer, area, customergroups, grade)) {
				ids.add(range.getPkValue());
			}
		}
		
		return ids;
	
	}
	
	
	
	/**
	 * 
	 * 功能描述: 判断客户和客户范围范围时候对应
	 * 			！注意！不能调用循环冗余的从rangeid读取数据的代码
	 * @param customer
	 * @param range
	 * @param level
	 * @return:
	 */
	public static boolean parseCustomerRange(DynamicObject customer, DynamicObject range, String... level){
		boolean isMatch = false;
		if (customer == null || range == null) {
			return isMatch;
		}
		// Only a first level argument equal to "1" selects the customer-field-only check; any
		// other value, or no argument, uses the full row match.
		if (level != null && level.length > 0) {
			if (level[0].compareTo("1") == 0) {
				isMatch = matchRangeByCustomer(customer.getPkValue(), range);
			} else {
				isMatch = matchCustomerByRange(customer, range);
			}
		} else {
			isMatch = matchCustomerByRange(customer, range);
		}
		return isMatch;
		
	}
	
	
	
	/**
	 * 
	 * 功能描述: 从客户的角度，判断客户是否在客户范围的限制范围内
	 *
	 * @param customerid
	 * @param range
	 * @return:
	 */
	public static boolean matchRangeByCustomer(Object customerid, DynamicObject range) {
		boolean isMatch = false;
		DynamicObjectCollection rangeentrys = range.getDynamicObjectCollection("entryentity"); 
		DynamicObject dObject = null;
		List<DynamicObject> entrys = new ArrayList<>(rangeentrys.size());
		// A removed row naming this customer rejects it at once, so exclusion wins even if a kept
		// row names the same customer.
		for (DynamicObject rangeentry : rangeentrys) {
			if (rangeentry.getBoolean("isremoved")) {
				dObject =  rangeentry.getDynamicObject("customer");
				if (dObject != null && customerid.equals(dObject.getPkValue())) {
					return false;
				}
			} else {
				entrys.add(rangeentry);
			}
		}
		
		// Only kept rows naming this exact customer match; group, grade, address and organization
		// fields play no part in this view.
		for (DynamicObject entry : entrys) {
			dObject =  entry.getDynamicObject("customer");
			if (dObject != null && customerid.equals(dObject.getPkValue())) {
				return true;
			}
		}
		return isMatch;
	}

	
	/**
	 * 
	 * 功能描述: 从客户范围的角度，判断客户是否在客户范围的限制范围内
	 *
	 * @param customer
	 * @param range
	 * @return:
	 */
	public static boolean matchCustomerByRange(DynamicObject customer, DynamicObject range) {
		boolean isMatch = false;
		Object grade = null;
		String area = "";
		DynamicObject dObject = customer.getDynamicObject("grade");
		
		if (dObject != null) {
			grade = dObject.getPkValue();
		}
		Object addressid = customer.get("area");
		if (addressid != null && !addressid.equals("")) {
			area = getAddressIds(addressid);
		}
		DynamicObjectCollection custclassentitys = customer.getDynamicObjectCollection("custclassentity");
		Set<Object> customergroups = new HashSet<>();
		if (custclassentitys != null) {
			for (DynamicObject custclassentity : custclassentitys) {
				dObject = custclassentity.getDynamicObject("customergroupid");
				if (dObject != null) {
					customergroups.add(dObject.getPkValue());
				}
			}
		}

		DynamicObjectCollection rangeentrys = range.getDynamicObjectCollection("entryentity"); 
		
		// Two passes put exclusion first: a customer matching any removed row is rejected even if
		// a kept row would accept it, and with no matching kept row the result is false.
		for (DynamicObject entry : rangeentrys) {
			if (entry.getBoolean("isremoved") && checkCustomerMeet(entry, customer, area, customergroups, grade)) {
				return false;
			}
		}
		
		for (DynamicObject entry : rangeentrys) {
			if (!entry.getBoolean("isremoved") && checkCustomerMeet(entry, customer, area, customergroups, grade)) {
				return true;
			}
		}
		
		return isMatch;
	}
	
	

	
	/**
	 * Runs the same removed-then-kept check as matchCustomerByRange, but takes grade, address
	 * chain and groups from the caller so they can be reused across ranges.
	 */
	private static boolean checkCustomerMeetByRange(DynamicObject range, DynamicObject customer, String area, Set<Object> customergroups, Object grade) {
		boolean isMatch = false;
		DynamicObjectCollection rangeentrys = range.getDynamicObjectCollection("entryentity"); 
		
		for (DynamicObject entry : rangeentrys) {
			if (entry.getBoolean("isremoved") && checkCustomerMeet(entry, customer, area, customergroups, grade)) {
				return false;
			}
		}
		
		for (DynamicObject entry : rangeentrys) {
			if (!entry.getBoolean("isremoved") && checkCustomerMeet(entry, customer, area, customergroups, grade)) {
				return true;
			}
		}
		return isMatch;
	}
	
	
	/**
	 * A row accepts the customer only when every field it sets agrees with the customer; unset
	 * fields add no condition, so a row with all fields empty accepts any customer.
	 */
	private static boolean checkCustomerMeet(DynamicObject entry, DynamicObject customer, String area, Set<Object> customergroups, Object grade) {

		DynamicObject dObject = entry.getDynamicObject("customer");
		// 客户（1）
		Object customerid = customer.getPkValue();
		if (dObject != null && !customerid.equals(dObject.getPkValue())) {
			return false;
		}

		// 定位地址（1. 2.3）
		dObject = entry.getDynamicObject("province");
		// A customer in division 30 whose parent is 20 and grandparent is 10 gets chain 30_20_10;
		// wrapped as _30_20_10_ it contains _20_ but not _2_, so id 2 cannot match by prefix.
		if (dObject != null) {
			// Each id must stand whole in the customer's address chain built by getAddressIds.
			// City is only checked when province is set, and area only when city is set.
			if (!("_" + area + "_").contains("_" + dObject.getPkValue() + "_")) {
				return false;
			}
			// 定位地址（2）
			dObject = entry.getDynamicObject("city");
			if (dObject != null) {
				if (!("_" + area + "_").contains("_" + dObject.getPkValue() + "_")) {
					return false;
				}
				// 定位地址（3）
				dObject = entry.getDynamicObject("area");
				if (dObject != null && !("_" + area + "_").contains("_" + dObject.getPkValue() + "_")) {
					return false;
				}
			}
		}
		
		// 客户等级（1）
		dObject = entry.getDynamicObject("customergrade");
		// A row with a grade rejects customers that have no grade or a different one.
		if (dObject != null && (grade == null || !dObject.getPkValue().equals(grade))) {
			return false;
		}
		
		// 客户分组（1）
		dObject = entry.getDynamicObject("customergroup");
		// Belonging to any one of the customer's groups is enough.
		if (dObject != null && (customergroups == null || !customergroups.contains(dObject.getPkValue()))) {
			return false;
		}
		
		
		DynamicObject bizgroup = customer.getDynamicObject("bizgroup");
		// 销售组织
		dObject = entry.getDynamicObject("saleorgid");
		// A row with a sales organization needs the customer to have a bizgroup, and the two ids
		// are compared as longs.
		if (dObject != null) {
			if (bizgroup == null) {
				return false;
			}
			long saleorgid = dObject.getLong("id");
			long bizgroupid = bizgroup.getLong("id");
			
			//销售组织是父组织也会匹配
			if (saleorgid != bizgroupid) {
				 // If the ids differ, the row still matches when its organization is among the
				 // superior organizations that IOrgService returns for the customer's bizgroup.
				 IOrgService orgService = ServiceFactory.getService(IOrgService.class);
				 List<Long> parentIds = orgService.getAllSuperiorOrgs("15", bizgroupid);
				 if (!parentIds.contains(saleorgid)) {
					return false;
				}
			}
		}
		
		//符合的，则清空客户维度后的客户范围与customer必定是一致的
		return true;
	}
	
	
	
	/**
	 * 将地点级别在客户表中的区域赋值转换为上级多级组合的地点ids，得到字符串地点范围字符串。
	 * 用于判定域中的定位地址vs单据中的客户。
	 * @param id
	 * @return
	 */
	public static String getAddressIds(Object id) {
		// Builds the chain upward from the given division: the id first, then each parent's chain
		// after an underscore. It stops at a division with no parent or one that cannot be loaded,
		// and each level costs one loadSingle call.
		StringBuilder address = new StringBuilder();
		address.append(id);
		DynamicObject admindivision = BusinessDataServiceHelper.loadSingle(id, "bd_admindivision");
		
		if (admindivision != null) {
			DynamicObject parent = admindivision.getDynamicObject("parent");
			if (parent != null) {
				address.append('_');
				address.append(getAddressIds(parent.getPkValue()));
			}
		}
		return address.toString();
	}
	
	
}
