/*
 * Holds one limit record's accumulated base quantity, a present flag and a type string. Both add
 * methods grow baseqty in place and leave the flag and type unchanged. A null qty, or a null
 * baseqty passed to the constructor, makes add throw NullPointerException.
 */
package kd.drp.dpm.common.limit;

import java.math.BigDecimal;

public class LimitContextEntry {

	protected BigDecimal baseqty= BigDecimal.ZERO;
	protected boolean isPresent=false;
	protected String type="";
	public LimitContextEntry(BigDecimal baseqty, boolean isPresent,String type) {
		this.baseqty = baseqty;
		this.isPresent = isPresent;
		this.type = type;
	}
	public void add(LimitContextEntry entry)
	{
		this.baseqty = this.baseqty.add(entry.baseqty);
	}
	public void add(BigDecimal qty)
	{
		this.baseqty = this.baseqty.add(qty);
	}
	public BigDecimal getbaseQty()
	{
		return baseqty;
	}

	public boolean isPresent()
	{
		return isPresent;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	@Override
	public String toString() {
		return "[qty:"+baseqty+
				",isPresent:"+isPresent+"]";
	}
	
	
}
