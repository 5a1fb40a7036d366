/*
 * Serializable holder for one ladder step of a promotion result: its seq, the start and end values
 * that bound the step, and a matched quantity.
 */
package kd.drp.dpm.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

public class PromotionResult implements Serializable {

	private static final long serialVersionUID = 1L;
	private int seq = 0;	// 促销阶梯
	/**
	 * Each BigDecimal field starts at ZERO rather than null, so its getter returns zero until the
	 * setter is called.
	 */
	private BigDecimal startladderqty = BigDecimal.ZERO; // 规则起始鉴定值
	private BigDecimal endladderqty = BigDecimal.ZERO;; // 规则结束鉴定值
	private BigDecimal matchqty = BigDecimal.ZERO;// 匹配量，如果为商品用于记录赠送的数量
	
	public void setSeq(int seq) {
		this.seq = seq;
	}

	public void setStartLadderQty(BigDecimal startladderqty) {
		this.startladderqty = startladderqty;
	}

	public void setEndLadderQty(BigDecimal endladderqty) {
		this.endladderqty = endladderqty;
	}

	public void setMatchQty(BigDecimal matchqty) 
	{	this.matchqty = matchqty;}

	public int getSeq() 			{ return seq;}
	
	public BigDecimal getStartLadderQty() 	{ return startladderqty;}

	public BigDecimal getEndLadderQty() 		{ return endladderqty;}

	public BigDecimal getMatchQty() 
	{	return matchqty;}
}
