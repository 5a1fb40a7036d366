/*
 * Field keys of the retail price type entity dpm_retailpricetype. As interface fields they are
 * implicitly public static final, and any implementing class inherits them unqualified.
 */
package kd.drp.dpm.common.retailpriceconst;

/**
 * 零售价类型
 * dpm_retailpricetype
 */
public interface RetailPriceType {

	// 基本信息
	public final static String TABLE_SIGN = "dpm_retailpricetype";//零售价类型实体
	/**
	 * The primary key is the only value here with an uppercase letter, so match it exactly as Id.
	 */
	public final static String PKVALUE = "Id";//主键
	public final static String NUMBER = "number";//编码
	public final static String SHORTNUMBER = "shortnumber";//简称
	public final static String NAME = "name";//零售价类型
	public final static String ISCONTROLPRICE = "iscontrolprice";//是否管控
	public final static String ISALLOWADJUST = "isallowadjust";//是否允许调整次数
	public final static String ALLOWADJUSTNUM = "allowadjustnum";//允许的调整次数
	public final static String PRICEFIELD = "pricefield";//价格字段
	public final static String LEVEL = "level";//层级
	public final static String USETERMINAL = "useterminal";//是否使用终端限制
	public final static String ENABLE = "enable";//启用状态
	public final static String ISSYSPRESET = "issyspreset";//是否系统预设数据
	public final static String COMMENT = "comment";//备注
	public final static String STATUS = "status";//业务状态
	public final static String MASTERID = "masterid";//主版本ID
	public final static String CREATOR = "creator";//创建人
	public final static String CREATETIME = "createtime";//创建时间
	public final static String MODIFIER = "modifier";//修改人
	public final static String MODIFYTIME = "modifytime";//修改时间
	public final static String AUDITOR = "auditor";//审核人
	public final static String AUDITTIME = "audittime";//审核时间
	/**
	 * DISABLER and DISABLETIME have the same values as in RetailPrice, but AUDITTIME here is
	 * audittime while RetailPrice uses auditdate.
	 */
	public final static String DISABLER = "disabler";//失效操作人
	public final static String DISABLETIME = "disabletime";//失效操作时间
}
