package kd.drp.mdr.common.handler;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.mdr.common.util.ItemUtil;

/**
 * Converts quantities between a unit and the base unit of the item's material, by the
 * numerator / denominator of the material's bd_multimeasureunit row for that unit. The base unit,
 * a unit of 0 or null, and a unit without a conversion row convert 1:1 (the quantity is returned
 * as given).
 */
public class UnitBatchHandler {

    private static final int SCALE = 10;

    /**
     * qty * numerator / denominator.
     */
    public BigDecimal getBaseQty(Object itemid, BigDecimal qty, Object unitid) {
        BigDecimal[] rate = getRate(itemid, unitid);
        return rate == null ? qty : convert(qty, rate[0], rate[1]);
    }

    /**
     * baseqty * denominator / numerator, the inverse of getBaseQty.
     */
    public BigDecimal getUnitQty(Object itemid, Object unitid, BigDecimal baseqty) {
        BigDecimal[] rate = getRate(itemid, unitid);
        return rate == null ? baseqty : convert(baseqty, rate[1], rate[0]);
    }

    /**
     * [numerator, denominator] of the unit, or null when it converts 1:1.
     */
    private BigDecimal[] getRate(Object itemid, Object unitid) {
        if (unitid == null || (unitid instanceof Number && ((Number) unitid).longValue() == 0L)) {
            return null;
        }
        DynamicObject item = ItemUtil.getInfoByQFilter(new QFilter("id", "=", itemid), "material");
        if (item == null) {
            return null;
        }
        Object materialid = item.get("material");
        DynamicObject material = QueryServiceHelper.queryOne("bd_material", "baseunit",
                new QFilter("id", "=", materialid).toArray());
        if (material != null && unitid.equals(material.get("baseunit"))) {
            return null;
        }
        QFilter filter = new QFilter("materialid", "=", materialid);
        filter.and(new QFilter("measureunitid", "=", unitid));
        DynamicObject row = QueryServiceHelper.queryOne("bd_multimeasureunit", "numerator,denominator",
                filter.toArray());
        if (row == null) {
            return null;
        }
        BigDecimal numerator = row.getBigDecimal("numerator");
        BigDecimal denominator = row.getBigDecimal("denominator");
        // A row without a usable rate cannot convert, so it counts as 1:1 too.
        if (numerator == null || denominator == null || numerator.signum() == 0 || denominator.signum() == 0) {
            return null;
        }
        return new BigDecimal[] {numerator, denominator};
    }

    /**
     * qty * multiplier / divisor, to at most 10 places without trailing zeros.
     */
    private static BigDecimal convert(BigDecimal qty, BigDecimal multiplier, BigDecimal divisor) {
        BigDecimal result = qty.multiply(multiplier).divide(divisor, SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
        return result.scale() < 0 ? result.setScale(0) : result;
    }
}
