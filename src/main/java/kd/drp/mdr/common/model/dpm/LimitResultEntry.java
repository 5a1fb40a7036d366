package kd.drp.mdr.common.model.dpm;

import java.math.BigDecimal;

/**
 * Result of one limit entry: its item, unit and attribute (0L where none), the handler type, the
 * remaining base quantity, the base quantity asked for, and whether it fits.
 */
public class LimitResultEntry {

    private Object itemId;
    private Object unitId;
    private Object attrId;
    private String type;
    private BigDecimal leftLimitQty;
    private BigDecimal minusQty;
    private boolean executeResult;

    public Object getItemId() {
        return itemId;
    }

    public void setItemId(Object itemId) {
        this.itemId = itemId;
    }

    public Object getUnitId() {
        return unitId;
    }

    public void setUnitId(Object unitId) {
        this.unitId = unitId;
    }

    public Object getAttrId() {
        return attrId;
    }

    public void setAttrId(Object attrId) {
        this.attrId = attrId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public BigDecimal getLeftLimitQty() {
        return leftLimitQty;
    }

    public void setLeftLimitQty(BigDecimal leftLimitQty) {
        this.leftLimitQty = leftLimitQty;
    }

    public BigDecimal getMinusQty() {
        return minusQty;
    }

    public void setMinusQty(BigDecimal minusQty) {
        this.minusQty = minusQty;
    }

    public boolean getExecuteResult() {
        return executeResult;
    }

    public void setExecuteResult(boolean executeResult) {
        this.executeResult = executeResult;
    }
}
