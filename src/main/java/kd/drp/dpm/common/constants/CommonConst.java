package kd.drp.dpm.common.constants;

/**
 * 促销应用通用常量
 */
public class CommonConst
{
    /**
     * 抽象单据主键字段属性名称
     */
    public static final String KEY_PKVALUE="id";
    /**
     * 单据体标识 - 分支机构
     */
    public static final String FORM_BRANCHLIST = "dpm_pricedistributebranch";
    /**
     * 应用的标识
     */
    public static final String APPID = "dpm";
    /**
     * 一键调价的权限控制单据的权限点
     */
    public static final String RIGHT_DISTRIBUTE = "0VN0B56L7GJW";
    /**
     * 一键调价取消的权限控制单据的权限点
     */
    public static final String RIGHT_CANCELDISTRIBUTE = "0VN0E34Z0MOL";
    /**
     * Map传参key - 分支机构
     */
    public static final String MAPKEY_BRANCHS = "branchlist";
    /**
     * 单据类型ID - 总部调价单
     */
    public static final String BILLTYPEID_HEADQUARTER = "920045548189278208";
    /**
     * 单据类型ID - 分支机构调价单
     */
    public static final String BILLTYPEID_BRANCH = "920289759207803904";
    /**
     * 参数名称 - 单据类型
     */
    public static final String PARAM_BILLTYPE = "billtype";
    /**
     * 操作类型 - 保存
     */
    public static final String OP_SAVE = "save";
    /**
     * 操作类型 - 新增
     */
    public static final String OP_NEW = "new";
    /**
     * 操作类型 - 提交
     */
    public static final String OP_SUBMIT = "submit";
    /**
     * 商品条码单据
     */
    public static final String MDR_ITEM_BARCODE = "mdr_item_barcode";
    /**
     * 商品价签映射单据
     */
    public static final String DBD_ITEMSALE_CONTENT = "dbd_itemsale_content";
    /**
     * 商品项
     */
    public static final String ITEMID = "item.id";
    /**
     * 客户
     */
    public static final String CUSTOMERID = "customerid.id";
    /**
     * 条码
     */
    public static final String BARCODEID = "barcode.Id";
}
