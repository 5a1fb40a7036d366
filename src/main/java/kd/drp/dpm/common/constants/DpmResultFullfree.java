/*
 * Holds the string keys of the dpm_result_fullfree model as constants, with P_name for the model
 * itself and F_ constants for its fields, so callers reference these instead of literals. Unlike
 * DpmResultRebate and DpmResultReductions, it declares no E_ entry key.
 */
package kd.drp.dpm.common.constants;

public class DpmResultFullfree
{
    public static final String P_name = "dpm_result_fullfree";

    public static final String F_itemrange = "itemrange";
    public static final String F_isconditioneditable = "isconditioneditable";

    public static final String F_name = "name";
    public static final String F_owner = "owner";

    public static final String F_itemrangeid = "itemrangeid";
    public static final String F_batchfullfreeqty = "batchfullfreeqty";

    public static final String F_isactonsingleentry = "isactonsingleentry";

    public static final String F_maxfullfreeqty = "maxfullfreeqty";

    public static final String F_batchtype = "batchtype";

    public static final String F_batchitem = "batchitem";
    public static final String F_batchunit = "batchunit";
    public static final String F_batchattr = "batchattr";

    public static final String F_israngesplit = "israngesplit";
    public static final String F_batchstandard = "batchstandard";
    public static final String F_batchqty = "batchqty";

}
