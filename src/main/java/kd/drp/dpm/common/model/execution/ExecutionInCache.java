/*
 * Flat holder for one execution entry in cache form, plus the unit-level values of its execution
 * record. AbstractExecution.handleCache fills the entry fields and loadFromCache reads them back.
 * Unlike AbstractExecution, the item id and combination id sit in separate fields. Id fields start
 * at 0L, meaning "none".
 */
package kd.drp.dpm.common.model.execution;

import java.math.BigDecimal;

/**
 * 缓存中的实体对象。<br/>
 *
 */

public class ExecutionInCache {
	//entity
	private Object id;
	/**
	 * Like id, this and the next three fields are unit-level values that
	 * AbstractExecution.handleCache and loadFromCache neither set nor read.
	 */
	private Object policyid;
	private int priority;
	private boolean isused;
	private char groupnumber;
	
	//entryentity
	private String type;
	//执行结果
	private Object resultid=0L;
	private String resultname;
	//将作用于...
	private Object entryid=0L;
	/**
	 * loadFromCache parses this field's string form and treats 0L as a combination entry, so for
	 * combination entries it must stay 0L rather than null.
	 */
	private Object itemid=0L;
	private Object combinationid=0L;
	/**
	 * As in AbstractExecution, 0L for unit or attribute means no reference.
	 */
	private Object unitid=0L;
	private Object attrid=0L;
	
	//折扣详情
	private BigDecimal qty;
	private int multiple;
	
	private BigDecimal pricediff;
	private BigDecimal amountdiff;
	
	private String sourceentryids;
	
	
	public Object getPolicyid() {
		return policyid;
	}
	public void setPolicyid(Object policyid) {
		this.policyid = policyid;
	}
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public boolean isIsused() {
		return isused;
	}
	public void setIsused(boolean isused) {
		this.isused = isused;
	}
	public char getGroupnumber() {
		return groupnumber;
	}
	public void setGroupnumber(char groupnumber) {
		this.groupnumber = groupnumber;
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
	public Object getCombinationid() {
		return combinationid;
	}
	public void setCombinationid(Object combinationid) {
		this.combinationid = combinationid;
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
	public BigDecimal getPricediff() {
		return pricediff;
	}
	public void setPricediff(BigDecimal pricediff) {
		this.pricediff = pricediff;
	}
	public BigDecimal getAmountdiff() {
		return amountdiff;
	}
	public void setAmountdiff(BigDecimal amountdiff) {
		this.amountdiff = amountdiff;
	}
	public Object getResultid() {
		return resultid;
	}
	public void setResultid(Object resultid) {
		this.resultid = resultid;
	}
	public String getResultname() {
		return resultname;
	}
	public void setResultname(String resultname) {
		this.resultname = resultname;
	}
	public Object getId() {
		return id;
	}
	public void setId(Object id) {
		this.id = id;
	}
	public String getSourceentryids() {
		return sourceentryids;
	}
	public void setSourceentryids(String sourceentryids) {
		this.sourceentryids = sourceentryids;
	}
	
	
}
