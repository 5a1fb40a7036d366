/*
 * Holds one execution-result entry row and copies it between three forms: this object, a stored
 * entry row (written by handleExecution, read by loadFromDymObj) and an ExecutionInCache (written
 * by handleCache, read by loadFromCache). For id fields, 0L means "none". On write, a zero unit,
 * attribute or item becomes a null reference, and on read an empty reference comes back as 0L
 * through getF7PKValue. A single itemid carries either an item id or a combination id, and
 * iscombination decides which reference it maps to. Subclasses supply putOnOrder from
 * IPromotionExecution.
 */
package kd.drp.dpm.common.model.execution;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.dpm.common.PromotionDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 一个对象表示一条执行结果的分录数据。<br/>
 *
 */
@SdkDeprecated
public abstract class AbstractExecution implements IPromotionExecution {
	//执行结果
	protected Object resultid=0L;
	protected String resultname;
	protected String type;
	
	//将作用于...
	protected Object entryid=0L;
	/**
	 * Item id or combination id depending on iscombination; 0L clears both references on write.
	 */
	protected Object itemid=0L;
	protected Object unitid=0L;
	protected Object attrid=0L;
	
	//折扣详情
	protected BigDecimal qty;
	protected int multiple;
	/**
	 * Chooses whether itemid is written to the "combination" or the "item" reference, and to
	 * combinationid or itemid in the cache form.
	 */
	protected boolean iscombination=false;
	
	protected BigDecimal amountdiff;
	protected BigDecimal pricediff;
	
	/**
	 * Kept as an opaque string and copied unchanged by all four transfer methods.
	 */
	protected String sourceentryids;
	protected Object policyid=0L;
	
	public String getSourceentryids() {
		return sourceentryids;
	}
	public void setSourceentryids(String sourceentryids) {
		this.sourceentryids = sourceentryids;
	}
	public Object getResultid() {
		return resultid;
	}
	public void setResultid(Object resultid) {
		this.resultid = resultid;
	}
	public Object getPolicyid() {
		return policyid;
	}
	public void setPolicyid(Object policyid) {
		this.policyid = policyid;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public Object getEntryid() {
		return entryid;
	}
	public void setEntryid(Object entryid) {
		this.entryid = entryid;
	}
	public Object getItemid() {
		return itemid;
	}
	public void setItemid(Object itemid) {
		this.itemid = itemid;
	}
	public Object getUnitid() {
		return unitid;
	}
	public void setUnitid(Object unitid) {
		this.unitid = unitid;
	}
	public Object getAttrid() {
		return attrid;
	}
	public void setAttrid(Object attrid) {
		this.attrid = attrid;
	}
	public BigDecimal getQty() {
		return qty;
	}
	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}
	public int getMultiple() {
		return multiple;
	}
	public void setMultiple(int multiple) {
		this.multiple = multiple;
	}
	public boolean isIscombination() {
		return iscombination;
	}
	public void setIscombination(boolean iscombination) {
		this.iscombination = iscombination;
	}
	public BigDecimal getAmountdiff() {
		return amountdiff;
	}
	public void setAmountdiff(BigDecimal amountdiff) {
		this.amountdiff = amountdiff;
	}
	public BigDecimal getPricediff() {
		return pricediff;
	}
	public void setPricediff(BigDecimal pricediff) {
		this.pricediff = pricediff;
	}

	//序列化
	public void handleExecution(DynamicObject obj){
		obj.set("resultid", this.resultid);
		// The stored name comes from PromotionDataServiceHelper.getResultName for resultid, not
		// from the resultname field, which only travels through the cache path.
		obj.set("resultname",PromotionDataServiceHelper.getResultName(resultid));
		obj.set("type", this.type);
		
		obj.set("entryid", this.entryid);
		obj.set("sourceentryids", this.sourceentryids);
		
		// The field is an Object and equals is type-sensitive, so both Integer 0 and Long 0L are
		// tested; Integer.valueOf(0).equals(0L) alone would be false.
		if(this.unitid.equals(0)||this.unitid.equals(0L)){
			obj.set("unit", null);
		}else{
			obj.set("unit",BusinessDataServiceHelper.loadSingle(this.unitid, "bd_measureunits", "id,number"));
		}
		if(this.attrid.equals(0)||this.attrid.equals(0L)){
			obj.set("attr", null);
		}else{
			obj.set("attr",BusinessDataServiceHelper.loadSingle(this.attrid, "mdr_item_attrvalue","id"));
		}
		
		obj.set("qty", this.qty);
		obj.set("multiple", this.multiple);
		
		obj.set("pricediff", this.pricediff);
		obj.set("amountdiff", this.amountdiff);		
		
		// itemid is compared through its string form, so Integer, Long or numeric-string ids all
		// match 0L. A non-zero id loads only one of the two references and leaves the other
		// untouched, while zero or null clears both.
		if(this.itemid!=null&&!Long.valueOf(this.itemid.toString()).equals(0L)){
			if(this.iscombination){
				obj.set("combination",BusinessDataServiceHelper.loadSingle(this.itemid, "dpm_item_combination","id"));
			}else{
				obj.set("item",BusinessDataServiceHelper.loadSingle(this.itemid, "mdr_item_info","id"));
			}
		}else{
			obj.set("combination", null);
			obj.set("item", null);
		}
	}
	
	//反序列化
	public void loadFromDymObj(DynamicObject obj){
		this.resultid = obj.get("resultid");
		this.resultname=obj.getString("resultname");
		this.entryid = obj.get("entryid");
		this.unitid = getF7PKValue(obj,"unit");
		this.attrid = getF7PKValue(obj,"attr");
		this.qty=obj.getBigDecimal("qty");
		this.multiple=obj.getInt("multiple");
		
		this.pricediff=obj.getBigDecimal("pricediff");
		this.amountdiff=obj.getBigDecimal("amountdiff");
		
		this.type=obj.getString("type");
		
		this.sourceentryids=obj.getString("sourceentryids");
		
		// An empty "item" reference marks a combination row, and if "combination" is empty too,
		// itemid ends as 0L with iscombination still true.
		if(obj.get("item")==null){
			this.itemid=getF7PKValue(obj,"combination");
			this.iscombination=true;
		}else{
			this.itemid=getF7PKValue(obj,"item");
			this.iscombination=false;
		}
		
	}
	//序列化
	public void handleCache(ExecutionInCache cacheobj){
		// Only one of combinationid and itemid is set; the other keeps whatever the cache object
		// already held, 0L for a new instance.
		cacheobj.setResultid(this.resultid);
		cacheobj.setResultname(this.resultname);
		cacheobj.setType(this.type);
		cacheobj.setEntryid(this.entryid);
		cacheobj.setUnitid(this.unitid);
		cacheobj.setAttrid(this.attrid);
		cacheobj.setQty(this.qty);
		cacheobj.setMultiple(this.multiple);
		cacheobj.setPricediff(this.pricediff);
		cacheobj.setAmountdiff(this.amountdiff);
		cacheobj.setSourceentryids(this.sourceentryids);
		if(this.iscombination)
			cacheobj.setCombinationid(this.itemid);
		else
			cacheobj.setItemid(this.itemid);
		
	}
		//反序列化
	public void loadFromCache(ExecutionInCache cacheobj){
		this.resultid = cacheobj.getResultid();
		this.resultname=cacheobj.getResultname();
		this.entryid = cacheobj.getEntryid();
		this.unitid=cacheobj.getUnitid();
		this.attrid=cacheobj.getAttrid();
		this.qty=cacheobj.getQty();
		this.multiple=cacheobj.getMultiple();
		
		this.pricediff=cacheobj.getPricediff();
		this.amountdiff=cacheobj.getAmountdiff();
		
		this.type=cacheobj.getType();
	
		this.sourceentryids=cacheobj.getSourceentryids();
		
		// Reverses handleCache: a cache itemid of 0L means a combination. For example, itemid 0L
		// with combinationid 42 gives itemid 42 and iscombination true, while itemid 7 gives
		// itemid 7 and iscombination false.
		if(0L==Long.parseLong(cacheobj.getItemid().toString())){
			this.itemid=cacheobj.getCombinationid();
			this.iscombination=true;
		}else{
			this.itemid=cacheobj.getItemid();
			this.iscombination=false;
		}
		
	}
		//取值
	public Object getF7PKValue(DynamicObject obj,String f7Name){
		// Returns the primary key of a reference field, or 0L when it is empty, which is the same
		// zero marker handleExecution turns back into a null reference.
		DynamicObject val=obj.getDynamicObject(f7Name);
		if(val==null){
			return 0L;
		}else{
			return val.getPkValue();
		}
	}
}
