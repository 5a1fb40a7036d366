/*
 * Holds the string keys of the dpm_result_reductions model as constants, grouped the same way as
 * DpmResultRebate: P_name, then the header F_ keys, then E_entryentity with its EF_ fields. Where
 * the rebate model keys a discount rate, this one keys a reduction amount and a reduction price,
 * both at header level and per entry.
 */
package kd.drp.dpm.common.constants;

public class DpmResultReductions
{
    public static final String P_name = "dpm_result_reductions";

    public static final String F_itemrange = "itemrange";
    public static final String F_name = "name";
    public static final String F_owner = "owner";

    public static final String F_condition = "condition";

    public static final String F_batchtype = "batchtype";

    public static final String F_wholereductionamount = "wholereductionamount";
    public static final String F_reductiontype = "reductiontype";
    public static final String F_wholereductionprice = "wholereductionprice";

    public static final String F_isactonsingleentry = "isactonsingleentry";
    /**
	 * 满减时使用
	 */
    public static final String F_ISFULLREDUCTION="isfullreduction";
    
    /**
	 * 满减时使用
	 */
    public static final String F_FULLREDUCTIONTYPE="fullreductiontype";
    
    /**
	 * 满减时使用
	 */
    public static final String F_FULLIMPAIRMENT="fullimpairment";

    //明细字段
    public static final String E_entryentity = "entryentity";
    public static final String EF_itemclass = "itemclass";
    public static final String EF_itembrand = "itembrand";
    public static final String EF_item = "item";
    public static final String EF_unit = "unit";
    public static final String EF_attr = "attr";
    /**
     * This is the per-entry counterpart of F_wholereductionamount; EF_reductionprice pairs with
     * F_wholereductionprice in the same way.
     */
    public static final String EF_reductionamount = "reductionamount";
    
    public static final String EF_reductionprice = "reductionprice";
    
    
    public static final String EF_startorderqty = "startorderqty";
    public static final String EF_startorderamount = "startorderamount";

}
