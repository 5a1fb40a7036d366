/*
 * Accumulates limit usage per limit record id, beside a map of id lists that the caller supplies
 * whole. putQtyLimit creates a LimitContextEntry the first time it sees an id and adds to that
 * entry's base quantity afterwards. getQtyLimit and getQtyLimitIsPresent read the values back, and
 * combine merges other contexts into this one.
 */
package kd.drp.dpm.common.limit;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 限额限量扣减记录
 */
public class LimitContext
{
    /*
      key:数量限制记录
      value:限制数量/金额
     */
    private Map<Object,LimitContextEntry> qtymap = new HashMap<>();
    /**
     * 单据关联的促销规则项id集合
     */
    private Map<Object, List<Object>> orderentryids = new HashMap<>();

    public Map<Object, LimitContextEntry> getQtyLimitContext()
    {
        return qtymap;
    }

    public Set<Object> getEntryIds()
    {
        return qtymap.keySet();
   }
    public void setOrderEntryIds(Map<Object, List<Object>> orderentryid)
    {
        Map<Object,List<Object>> neworderentryids= new HashMap<>();
        // Copies into a new HashMap, so later changes to the caller's map are not seen here. A
        // null argument throws NullPointerException from putAll.
        neworderentryids.putAll(orderentryid);
        orderentryids = neworderentryids;
    }
    public Map<Object, List<Object>> getOrderEntryIds()
    {
        return orderentryids;
    } 
    public void deleteQtyLimit(Object limitQtyId)
    {
        if (!(limitQtyId ==null) && !(qtymap.get(limitQtyId) == null) )
        {
            qtymap.remove(limitQtyId);
        }
    }
    /**
     * 存放数量限制数量记录
     * @param limitQtyId 数量限制记录
     * @param qty      计量
     */
    public void putQtyLimit(Object limitQtyId,BigDecimal qty ,String type)
    {
      putQtyLimit(limitQtyId,qty,type,false);
    }
    
    /**
     * 存放数量限制数量记录
     * @param limitQtyId 数量限制记录
     * @param qty      计量
     */
    public void putQtyLimit(Object limitQtyId,BigDecimal qty ,String type,boolean ispresent)
    {
        if(!(limitQtyId==null))
        {
        	if(qtymap.get(limitQtyId)==null)
        	{
              // Only the first call's ispresent and type are kept; later calls for the same id
              // only add qty. For example, 2 and then 3 gives a base quantity of 5 with the first
              // flag.
              qtymap.put(limitQtyId,new LimitContextEntry(qty,ispresent,type));
        	}else {
        		qtymap.get(limitQtyId).add(qty);
        	}
            
        }
    }
    /**
     * 获取存放数量限制记录
     * @param obj 数量限制记录
     */
    public LimitContextEntry getLimitContextEntry(Object obj)
    {
        return qtymap.get(obj);
    }
    
    public BigDecimal getQtyLimit(Object obj)
    {
    	LimitContextEntry entry = getLimitContextEntry(obj);
    	// A null result means nothing was recorded for that id, not zero.
    	if (entry != null)
    		return entry.baseqty;
    	else 
    		return null;
    }
    public boolean getQtyLimitIsPresent(Object obj)
    {
    	LimitContextEntry entry = getLimitContextEntry(obj);
    	if (entry != null)
    		return entry.isPresent;
    	else 
    		return false;
    }
    

    public LimitContext combine(LimitContext... contexts)
    {
        for(int i=0;i<contexts.length;i++)
        {
            LimitContext context = contexts[i];
            if(context!=null)
            {
                // putAll replaces rather than adds: combining {a:2} with {a:3} yields a:3, not 5.
                // Contexts apply in argument order, so the last one wins.
                qtymap.putAll(context.qtymap);
                orderentryids.putAll(context.orderentryids);
            }
        }
        return this;
    }

	
	public Map<Object, LimitContextEntry> getEntries() {
		return qtymap;
	}
	
	/**
	 * Writes one '{id:[qty:..,isPresent:..]}' line per entry, in HashMap order; type is not
	 * printed.
	 */
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		for (Map.Entry<Object, LimitContextEntry> entry : qtymap.entrySet()) {
			str.append('{');
			str.append(entry.getKey());
			str.append(':');
			str.append(entry.getValue());
			str.append('}');
			str.append('\n');
		}
		return str.toString();
	}
}
