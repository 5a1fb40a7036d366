/*
 * Holds the string keys of the dpm_limit model as public static final constants, so other code can
 * name its fields without repeating literals. P_name names the model, F_ constants name its header
 * fields, and each E_ constant names a child entry whose own fields follow as EF_ constants.
 */
package kd.drp.dpm.common.constants;

public class DpmLimit
{
    public static final String P_name = "dpm_limit";

    public static final String F_number="number";
    public static final String F_name="name";
    public static final String F_status="status";
    public static final String F_creator="creator";
    public static final String F_modifier="modifier";
    public static final String F_enable="enable";
    public static final String F_createtime="createtime";
    public static final String F_modifytime="modifytime"; 

    public static final String F_masterid="masterid";
    public static final String F_starttime="starttime";
    public static final String F_endtime="endtime";

    public static final String F_owner="owner";
    public static final String F_customerrangeid="customerrangeid";
    public static final String F_isactonpolicy="isactonpolicy";
    public static final String F_limittype="limittype";
    public static final String F_limitamount="limitamount";
    /**
     * leftlimitamount sits beside limitamount at header level, while the per-item quantity limits
     * belong to the qtylimititems entry below.
     */
    public static final String F_leftlimitamount = "leftlimitamount";
    public static final String F_limitforpresent = "limitforpresent";
    
    //policy 子单据
    public static final String E_policy = "policy";
    public static final String EF_promotionpolicy = "promotionpolicy";
    
    //qtylimititems 子单据
    public static final String E_qtylimititems="qtylimititems";
    /**
     * Each quantity key in this entry has a base-unit twin: limitqty with limitbaseqty,
     * leftlimitqty with leftlimitbaseqty, and usedqty with usedbaseqty.
     */
    public static final String EF_unit="unit";

    public static final String EF_BASEUNIT = "baseunit";
    public static final String EF_attr="attr";

    public static final String EF_item="item";
    public static final String EF_limitqty="limitqty";
    public static final String EF_leftlimitqty = "leftlimitqty";
    public static final String EF_USEDQTY = "usedqty";

    public static final String EF_LIMITBASEQTY = "limitbaseqty";
    public static final String EF_LEFTLIMITBASEQTY = "leftlimitbaseqty";
    public static final String EF_USEDBASEQTY = "usedbaseqty";


}
