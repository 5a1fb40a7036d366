/*
 * Operations a caller passes to PromotionChainBuilder to pick a processor chain.
 */
package kd.drp.dpm.common.chain;

/**
 * 获取促销执行链类型
 *
 */
public enum PromotionOpEnum {
    MATCH, MATCH_AND_EXECUTE, SWITCH_EXECUTION, EXECUTE;
}
