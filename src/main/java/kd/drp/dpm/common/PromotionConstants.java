/*
 * Shared keys for the promotion code: entity numbers of the dpm forms, policy status codes, the
 * regexes for condition and result expressions, and the stored values of execution type, judge
 * standard, schedule type, comparison and condition type fields.
 */
package kd.drp.dpm.common;

/**
 * <h3> 促销常量 </h3>
 */
public class PromotionConstants {
    /**
     * Entity numbers passed to load and delete calls, for example DPM_CONDITION,
     * DPM_RESULT_RELATION and DPM_ITEMRANGE in PromotionDataServiceHelper.
     */
    public static final String DPM_POLICY = "dpm_policy";
    public static final String DPM_UNIT = "dpm_unit";
    public static final String DPM_POLICY_EDIT = "dpm_policy_edit";
    public static final String DPM_UNIT_EDIT = "dpm_unit_edit";
    public static final String DPM_CONDITION = "dpm_condition";
    public static final String DPM_RESULTTYPE = "dpm_resulttype";
    public static final String DPM_RESULT_RELATION = "dpm_result_relation";
    public static final String DPM_EXECUTION = "dpm_execution";
    public static final String DPM_CUSTOMERRANGE = "dpm_customerrange";
    public static final String DPM_ITEMRANGE = "dpm_itemrange";
    public static final String DPM_POLICYVALIDDAYS = "dpm_policyvaliddays";
    public static final String DPM_ITEMCOMBINATION_F7 = "dpm_itemcombination_f7";
    public static final String DPM_ITEM_COMBINATION = "dpm_item_combination";
    public static final String DPM_ORDER_RELATION = "dpm_order_relation";
    public static final String DPM_EXECUTION_SHOW = "dpm_execution_show";
    public static final String DPM_RESULT_PRESENT = "dpm_result_present";
    public static final String DPM_RESULT_FULLFREE = "dpm_result_fullfree";
    public static final String DPM_RESULT_REDUCTIONS = "dpm_result_reductions";
    public static final String DPM_RESULT_REBATE = "dpm_result_rebate";
    public static final String DPM_LIMIT = "dpm_limit";
    public static final String DPM_LIMIT_CONTENT = "dpm_limit_content";

    /**
     * Single-letter codes A to E stored for the policy status, in the order save, submit, audit,
     * using, over.
     */
    public static final String POLICY_STATUS_SAVE = "A";
    public static final String POLICY_STATUS_SUBMIT = "B";
    public static final String POLICY_STATUS_AUDIT = "C";
    public static final String POLICY_STATUS_USING = "D";
    public static final String POLICY_STATUS_OVER = "E";
    /**
     * Matches digit ids joined by AND or OR with no spaces: "12AND34OR5" matches, "12 AND 34" and
     * "AND12" do not.
     */
    public static final String EXP_REX = "^\\d{1,}((AND|OR)\\d{1,})*$";
    /**
     * Splitting "12AND34OR5" gives "12", "34" and "5"; the operators are dropped, so only the ids
     * survive.
     */
    public static final String SPLIT_REX = "AND|OR";

    /**
    *  执行类型
    */
    public static final String EXECUTION_PRESENT = "addpresent";
    public static final String EXECUTION_PRESENTBAG = "addpresentbag";
    public static final String EXECUTION_ENTRYAMOUNTDIFF = "entryamountdiff";
    public static final String EXECUTION_ENTRYPRICEDIFF = "entrypricediff";
    public static final String EXECUTION_ORDERDIFF = "orderdiff";

    /**
     * 判断标准
     */
    public static final String JUDGESTANDRAD_QTY = "qty";
    public static final String JUDGESTANDRAD_AMOUNT = "amount";

    /**
     * 执行周期
     */
    public static final String SCHEDULETYPE_DAY = "day";
    public static final String SCHEDULETYPE_WEEK = "week";
    public static final String SCHEDULETYPE_MONTH = "month";

    /**
     * 条件比较符
     */
    public static final int CONDITIONCOMPARISON_MORE = 0;
    public static final int CONDITIONCOMPARISON_MOREEQUALS = 1;

    /**
     *条件类型
     */
    public static final String CONDITION_TYPE = "conditiontype";
    public static final String CON_TYPE_ITEM_RANGE = "itemrange";
    public static final String CON_TYPE_SINGLE_ITEM = "singleitem";
    public static final String CON_TYPE_WHOLE_ORDER = "wholeorder";



}
