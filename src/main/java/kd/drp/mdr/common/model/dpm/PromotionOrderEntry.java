package kd.drp.mdr.common.model.dpm;

import java.math.BigDecimal;

import kd.drp.dpm.common.CompareORCalculateUtil;
import kd.drp.mdr.common.constants.SaleOrderEntryType;

/**
 * One line of a PromotionOrder. A unit or attribute of 0L means none.
 */
public class PromotionOrderEntry implements Cloneable {

    private Object entryid;
    private Object itemid;
    private Object unitid = 0L;
    private Object attrid = 0L;
    private BigDecimal qty = BigDecimal.ZERO;
    private BigDecimal price = BigDecimal.ZERO;
    private BigDecimal amount = BigDecimal.ZERO;
    private SaleOrderEntryType type = SaleOrderEntryType.COMMON;
    private boolean ispresent;
    private boolean iscombination;
    /** For a COMBINATION_SON line, the entry id of its combination line. */
    private Object sourceentryid;
    /** For a present line, the comma-separated entry ids of the lines that earned it. */
    private String psourceentryid;

    public Object getEntryid() {
        return entryid;
    }

    public void setEntryid(Object entryid) {
        this.entryid = entryid;
    }

    public Object getItemid() {
        return itemid;
    }

    public void setItemid(Object itemid) {
        this.itemid = itemid;
    }

    public Object getUnitid() {
        return unitid;
    }

    public void setUnitid(Object unitid) {
        this.unitid = unitid;
    }

    public Object getAttrid() {
        return attrid;
    }

    public void setAttrid(Object attrid) {
        this.attrid = attrid;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public SaleOrderEntryType getType() {
        return type;
    }

    public void setType(SaleOrderEntryType type) {
        this.type = type;
    }

    public boolean isIspresent() {
        return ispresent;
    }

    public void setIspresent(boolean ispresent) {
        this.ispresent = ispresent;
    }

    public boolean isIscombination() {
        return iscombination;
    }

    public void setIscombination(boolean iscombination) {
        this.iscombination = iscombination;
    }

    public Object getSourceentryid() {
        return sourceentryid;
    }

    public void setSourceentryid(Object sourceentryid) {
        this.sourceentryid = sourceentryid;
    }

    public String getPsourceentryid() {
        return psourceentryid;
    }

    public void setPsourceentryid(String psourceentryid) {
        this.psourceentryid = psourceentryid;
    }

    /**
     * A new detail of this line's item, unit and attribute.
     */
    public DetailItemInfo getItemdetail() {
        return new DetailItemInfo(itemid, unitid, attrid);
    }

    /**
     * The quantity for "qty" or the amount for "amount"; any other standard throws.
     */
    public BigDecimal getQtyOrAmount(String judgestandard) {
        return CompareORCalculateUtil.getEntryQtyOrAmount(this, judgestandard);
    }

    /**
     * A copy of this line; changing one leaves the other as it was.
     */
    @Override
    public PromotionOrderEntry clone() {
        try {
            return (PromotionOrderEntry) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "PromotionOrderEntry[entryid=" + entryid + ", itemid=" + itemid + ", unitid=" + unitid
                + ", attrid=" + attrid + ", qty=" + qty + ", price=" + price + ", amount=" + amount
                + ", type=" + type + ", ispresent=" + ispresent + ", iscombination=" + iscombination
                + ", sourceentryid=" + sourceentryid + ", psourceentryid=" + psourceentryid + "]";
    }
}
