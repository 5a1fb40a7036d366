/*
 * Field keys of the retail price list bill dpm_retailpricelist. They cover header fields,
 * operation fields, selection checkboxes, the price detail entry and its columns, the
 * usable-organization entry and price record fields. Code reads and writes bill data by these
 * names, so each value must match the bill's metadata key exactly. These keys differ from those in
 * DpmPriceDetail (retailprice here against retailvalue there), so use the set that belongs to the
 * object being handled.
 */
package kd.drp.dpm.common.retailpriceconst;

/**
 * 零售价表
 */
public class RetailPrice {

	// 单据实体
	public final static String TABLE_SIGN = "dpm_retailpricelist";
	// 单据头
	public final static String BILLNO = "billno";
	/**
	 * Header keys are plain names; the keys for entry fields are listed further down.
	 */
	public final static String ORG = "org";
	public final static String CHANNEL = "channel";
	public final static String DEPARTMENT = "department";
	public final static String EFFECTDATE = "effectdate";
	public final static String INVALIDDATE = "invaliddate";
	public final static String CURRENCY = "currency";
	public final static String ISTAX = "istax";
	public final static String USETERMINAL = "useterminal";
	public final static String ENABLE = "enable";
	public final static String BILLSTATUS = "billstatus";
	public final static String COMMENT = "comment";
	public final static String BILLTYPE = "billtype";
	
	/**
	 * Bill-level distribution flags. HASDISTRIBUTED, declared later, is a separate key.
	 */
	public final static String ISDISTRIBUTED = "isdistributed";
	public final static String CANDISTRIBUTE = "candistribute";
	
    /**
     * Keys linking this bill to its source bill, one by number and one by id.
     */
    public static final String SOURCEBILLNO = "sourcebillno";
    public static final String SOURCEBILLID = "sourcebillid";
	
	public static final String CONTROLTYPE = "controltype";
	
	// 操作信息
	public final static String CREATOR = "creator";
	/**
	 * Operation keys recording who created, audited, modified and disabled the bill, and when.
	 */
	public final static String CREATETIME = "createtime";
	public final static String AUDITOR = "auditor";
	public final static String AUDITDATE = "auditdate";
	public final static String MODIFIER = "modifier";
	public final static String MODIFYTIME = "modifytime";
	public final static String DISABLER = "disabler";
	public final static String DISABLETIME = "disabletime";
	/**
	 * Unlike most keys, SEQ and ENTRYID are dotted paths into pricedetailentity, the form a query
	 * uses to reach entry fields from the bill.
	 */
	public final static String SEQ = "pricedetailentity.seq";
	public final static String ISUNAUDIT = "isunaudit";
	public final static String FIRSTAUDITDATE = "firstauditdate";
	public final static String CHOOSEPRICETYPE = "choosepricetype";
	
	/**
	 * Ten checkbox keys. Each prefix matches the prefix of one price's adjustment-count key, for
	 * example rp with rpadjustnum.
	 */
	public final static String RPCHECKBOX = "rpcheckbox";
	public final static String FPCHECKBOX = "fpcheckbox";
	public final static String UPCHECKBOX = "upcheckbox";
	public final static String MPCHECKBOX = "mpcheckbox";
	public final static String SPCHECKBOX = "spcheckbox";
	public final static String P1CHECKBOX = "p1checkbox";
	public final static String P2CHECKBOX = "p2checkbox";
	public final static String P3CHECKBOX = "p3checkbox";
	public final static String P4CHECKBOX = "p4checkbox";
	public final static String P5CHECKBOX = "p5checkbox";
	
	// 价格列表头
	public final static String PRICEDETAILLIST = "pricedetaillist";
	// 价格列表本地
	public final static String PRICEDETAILLOCAL = "pricedetaillocal";
	// 价格列表分录
	public final static String PRICEDETAILENTITY = "pricedetailentity";
	// 价格列表明细ID
	public final static String ENTRYID = "pricedetailentity.id";
	// 商品
	public final static String ITEM = "item";
	// 条码
	public final static String BARCODE = "barcode";
	// 单位
	public final static String PRICEUNIT = "priceunit";
	// 数量
	public final static String PRICENUM = "pricenum";
	// 库存状态
	public final static String STOCKTYPE = "stocktype";
	// 生效日期
	public final static String PRICEEFFECTDATE = "priceeffectdate";
	// 失效日期
	public final static String PRICEINVALIDDATE = "priceinvaliddate";
	// 是否无效
	public final static String PRICEISINVALID = "priceisinvalid";
	// 失效操作人
	public final static String DISABLOPER = "disabloper";
	// 失效操作日期
	public final static String DISABLEOPDATE = "disableopdate";
	// 备注
	public final static String PRICECOMMENT = "pricecomment";
	// 是否调整
	public final static String ISCHANGED = "ischanged";
	// 零售价
	public final static String RETAILPRICE = "retailprice";
	// 零售价调整次数
	public final static String RPADJUSTNUM = "rpadjustnum";
	// 网络价
	public final static String UNIQUEPRICE = "uniqueprice";
	// 网络价调整次数
	public final static String UPADJUSTNUM = "upadjustnum";
	// 出厂价
	public final static String FACTORYPRICE = "factoryprice";
	// 出厂价调整次数
	public final static String FPADJUSTNUM = "fpadjustnum";
	// 会员价
	public final static String MEMBERPRICE = "memberprice";
	// 会员价调整次数
	public final static String MPADJUSTNUM = "mpadjustnum";
	// 特价
	public final static String SPECIALPRICE = "specialprice";
	// 特价调整次数
	public final static String SPADJUSTNUM = "spadjustnum";
	// 最高零售价
	public final static String HIGHPRICE = "highprice";
	// 最高零售价调整次数
	public final static String HPADJUSTNUM = "hpadjustnum";
	// 最低零售价
	public final static String LOWPRICE = "lowprice";
	// 最低零售价调整次数
	public final static String LPADJUSTNUM = "lpadjustnum";
	// 销售价1
	public final static String PRICE1 = "price1";
	// 销售价1调整次数
	public final static String P1ADJUSTNUM = "p1adjustnum";
	// 销售价2
	public final static String PRICE2 = "price2";
	// 销售价2调整次数
	public final static String P2ADJUSTNUM = "p2adjustnum";
	// 销售价3
	public final static String PRICE3 = "price3";
	// 销售价3调整次数
	public final static String P3ADJUSTNUM = "p3adjustnum";
	// 销售价4
	public final static String PRICE4 = "price4";
	// 销售价4调整次数
	public final static String P4ADJUSTNUM = "p4adjustnum";
	// 销售价5
	public final static String PRICE5 = "price5";
	// 销售价5调整次数
	public final static String P5ADJUSTNUM = "p5adjustnum";
	// 适用组织范围
	public final static String USERANGEENTITY = "userangeentity";
	/**
	 * Organization and branch keys used with the usable-organization range. PRICEORG and
	 * PRICEBRANCH are distinct keys from ORGRANGE and BRANCHRANGE.
	 */
	public final static String PRICEORG = "priceorg";
	
	public final static String PRICEBRANCH = "pricebranch";
	public final static String PRICEENABLE = "priceenable";
	public final static String HASDISTRIBUTED = "hasdistributed"; 
	public final static String ORGRANGE = "orgrange";
	public final static String BRANCHRANGE = "branchrange";
	
	/**
	 * Keys for price change records; the flex key and the record key are separate fields.
	 */
	public final static String PRICERECORDFLEX = "pricerecordflex";
	public final static String PRICERECORD = "pricerecord";
	
    /**
     * Record columns: the changed item, barcode and unit are stored as ids, and adjustpricetype,
     * beforeprice and afterprice describe one price change at adjusttime.
     */
    public static final String ITEMID = "itemid";
    public static final String BARCODEID = "barcodeid";
    public static final String ADJUSTPRICETYPE = "adjustpricetype";
    public static final String BEFOREPRICE = "beforeprice";
    public static final String AFTERPRICE = "afterprice";
    public static final String MODERATORID = "moderatorid";
    public static final String ADJUSTTIME = "adjusttime";
    public static final String PRICEUNITID = "priceunitid";
}
