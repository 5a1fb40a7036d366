/*
 * Holds the string keys of the dpm_result_rebate model as constants. P_name names the model, the
 * F_ constants name its header fields, and E_entryentity names the single entry whose fields are
 * the EF_ constants. Several header keys (itemrange, name, owner, condition, batchtype,
 * isactonsingleentry) reuse the same literals as DpmResultReductions.
 */
package kd.drp.dpm.common.constants;

public class DpmResultRebate
{
    public static final String P_name = "dpm_result_rebate";

    public static final String F_itemrange = "itemrange";
    public static final String F_name = "name";
    public static final String F_owner = "owner";

    public static final String F_condition = "condition";
    public static final String F_lowprice = "lowprice";
    public static final String F_maxamount = "maxamount";

    public static final String F_batchtype = "batchtype";

    public static final String F_wholediscountrate = "wholediscountrate";

    public static final String F_isactonsingleentry = "isactonsingleentry";

    /**
     * The EF_ constants that follow belong to this entry, per the E_/EF_ grouping used across this
     * package.
     */
    public static final String E_entryentity = "entryentity";
    public static final String EF_itemclass = "itemclass";
    public static final String EF_itembrand = "itembrand";
    public static final String EF_item = "item";
    public static final String EF_unit = "unit";
    public static final String EF_attr = "attr";
    public static final String EF_discountrate = "discountrate";
    public static final String EF_loopqty = "loopqty";
    public static final String EF_discountlowestprice = "discountlowestprice";
    public static final String EF_maximumdiscountamount = "maximumdiscountamount";
    public static final String EF_startorderqty = "startorderqty";
    public static final String EF_startorderamount = "startorderamount";

}
