/*
 * Field keys of the price detail entry of the retail price list, used to read and write entry
 * values by name. Most price kinds come as a trio: a current-value key, an old-value key that
 * holds the price before a change, and an adjustment-count key. Keys are matched as exact strings,
 * so a changed value here must match the entry's metadata.
 */
package kd.drp.dpm.common.retailpriceconst;

/**
 * 零售价表
 * 明细
 */
public class DpmPriceDetail {

	/**
	 * Name of the entry itself; the EF_ keys below name fields inside it.
	 */
	public final static String E_pricedetail = "pricedetail";

	public final static String EF_seq = "seq";
	public final static String EF_pkid = "pkid";
	public final static String EF_entryid = "entryid";

	public final static String EF_itempk = "itempk";
	public final static String EF_barcodepk = "barcodepk";
	public final static String EF_ischanged = "ischanged";
	public final static String EF_stocktypepk = "stocktypepk";

	public final static String EF_unit = "unit";
	/**
	 * The Java name EF_qty maps to the key priceqty, not qty.
	 */
	public final static String EF_qty = "priceqty";

	//零售价
	public final static String EF_retailvalue = "retailvalue";
	/**
	 * Retail price trio: retailvalue is the current price, oldretail the previous one, and
	 * rvadjustnum the count of adjustments.
	 */
	public final static String EF_oldretail = "oldretail";
	public final static String EF_rvadjustnum = "rvadjustnum";

	//网络唯一价
	public final static String EF_uniquevalue = "uniquevalue";
	public final static String EF_oldunique = "oldunique";
	public final static String EF_uvadjustnum = "uvadjustnum";

	//出厂价
	public final static String EF_factoryvalue = "factoryvalue";
	public final static String EF_oldfactory = "oldfactory";

	//会员价
	public final static String EF_oldmember = "oldmember";
	public final static String EF_membervalue = "membervalue";

	//特价
	public final static String EF_specialvalue = "specialvalue";
	public final static String EF_oldspecial = "oldspecial";

	//最高零售价
	public final static String EF_highvalue = "highvalue";
	public final static String EF_oldhigh = "oldhigh";

	//最低零售价
	public final static String EF_lowvalue = "lowvalue";
	public final static String EF_oldlow = "oldlow";

	//销售价
	public final static String EF_value2 = "value2";
	public final static String EF_oldvalue2 = "oldvalue2";
	public final static String EF_value3 = "value3";
	public final static String EF_oldvalue3 = "oldvalue3";
	public final static String EF_value4 = "value4";
	public final static String EF_oldvalue4 = "oldvalue4";
	public final static String EF_value5 = "value5";
	public final static String EF_oldvalue5 = "oldvalue5";

	// 各价格类调整次数
	public final static String EF_fvadjustnum = "fvadjustnum";
	public final static String EF_mvadjustnum = "mvadjustnum";
	public final static String EF_svadjustnum = "svadjustnum";

	public final static String EF_v1adjustnum = "v1adjustnum";
	public final static String EF_v2adjustnum = "v2adjustnum";
	public final static String EF_v3adjustnum = "v3adjustnum";
	public final static String EF_v4adjustnum = "v4adjustnum";
	public final static String EF_v5adjustnum = "v5adjustnum";

	/**
	 * Counts for the highest and lowest retail prices.
	 */
	public final static String EF_hvadjustnum = "hvadjustnum";
	public final static String EF_lvadjustnum = "lvadjustnum";

    /**
     * 更改前的价格
     */
    public final static String EF_oldvalue1 = "oldvalue1";
    public final static String EF_value1 = "value1";

    /**
     * Keys for the entry's date, enable, disable-operator and comment fields, which sit outside
     * the price trios.
     */
    public static final String EF_efdate = "efdate";
    public static final String EF_inefdate = "inefdate";
    public static final String EF_disopdate = "disopdate";
    public static final String EF_isenable = "isenable";
    public static final String EF_disoper = "disoper";
    public static final String EF_entrycomment = "entrycomment";
}
