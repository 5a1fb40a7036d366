/*
 * Code values stored in the status and flag fields of the retail price list.
 */
package kd.drp.dpm.common.retailpriceconst;

/**
 * 零售价表常量
 */
public class RetailPriceConstants {

	// 单据状态
	public final static String BILL_STATUS_SAVE = "A";
	public final static String BILL_STATUS_SUBMIT = "B";
	public final static String BILL_STATUS_AUDIT = "C";
	
	// 单据启用状态
	public final static String BILL_ENABLE = "A";
	/**
	 * BILL_DISABLE shares the code B with BILL_STATUS_SUBMIT, and BILL_ENABLE shares A with
	 * BILL_STATUS_SAVE, so test each code only against its own field.
	 */
	public final static String BILL_DISABLE = "B";

	// 价格明细失效状态
	public final static String PRICE_VALID = "0";
	public final static String PRICE_INVALID = "1";

    //分支机构分配状态
    public final static String BRANCH_DISTRIBUTED = "0";
    public final static String BRANCH_ISDISTRIBUTED = "1";
}
