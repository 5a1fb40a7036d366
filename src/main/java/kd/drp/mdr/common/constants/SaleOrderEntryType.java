package kd.drp.mdr.common.constants;

/**
 * Kind of a sale order line: an ordinary line, the parent line of a combination item, or one of
 * the lines a combination is split into.
 */
public enum SaleOrderEntryType {
    COMMON,
    COMBINATION,
    COMBINATION_SON
}
