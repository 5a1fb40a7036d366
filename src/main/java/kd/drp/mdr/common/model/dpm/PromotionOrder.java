package kd.drp.mdr.common.model.dpm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.drp.mdr.common.constants.SaleOrderEntryType;

/**
 * The order the promotion engine works on. totalamount and totalqty are set by the caller;
 * executions change totalamount and the lines.
 */
public class PromotionOrder implements Cloneable {

    private Object ownerid;
    private Object customerid;
    private Date createtime;
    private String sourcefromkey;
    private String promotioncachekey;
    private List<PromotionOrderEntry> entries = new ArrayList<>();
    /** The lines that hit a promotion policy, set by the caller; null when not set. */
    private List<PromotionOrderEntry> policyentries;
    private BigDecimal totalamount = BigDecimal.ZERO;
    private BigDecimal totalqty = BigDecimal.ZERO;

    public Object getOwnerid() {
        return ownerid;
    }

    public void setOwnerid(Object ownerid) {
        this.ownerid = ownerid;
    }

    public Object getCustomerid() {
        return customerid;
    }

    public void setCustomerid(Object customerid) {
        this.customerid = customerid;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public void setSourceFromKey(String sourcefromkey) {
        this.sourcefromkey = sourcefromkey;
    }

    /**
     * Reads the value stored by setSourceFromKey.
     */
    public String getSourceFromKey() {
        return sourcefromkey;
    }

    public String getPromotioncachekey() {
        return promotioncachekey;
    }

    public void setPromotioncachekey(String promotioncachekey) {
        this.promotioncachekey = promotioncachekey;
    }

    /**
     * Returns the live list, so callers' changes alter this order.
     */
    public List<PromotionOrderEntry> getEntries() {
        return entries;
    }

    public void setEntries(List<PromotionOrderEntry> entries) {
        this.entries = entries;
    }

    public void addEntry(PromotionOrderEntry entry) {
        entries.add(entry);
    }

    public List<PromotionOrderEntry> getPolicyEntries() {
        return policyentries;
    }

    public void setPolicyEntries(List<PromotionOrderEntry> policyentries) {
        this.policyentries = policyentries;
    }

    public BigDecimal getTotalamount() {
        return totalamount;
    }

    public void setTotalamount(BigDecimal totalamount) {
        this.totalamount = totalamount;
    }

    public BigDecimal getTotalqty() {
        return totalqty;
    }

    public void setTotalqty(BigDecimal totalqty) {
        this.totalqty = totalqty;
    }

    /**
     * The first line with this entry id, or null.
     */
    public PromotionOrderEntry getEntryById(Object entryid) {
        for (PromotionOrderEntry entry : entries) {
            if (Objects.equals(entry.getEntryid(), entryid)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The COMBINATION_SON lines split from the combination line with this entry id, in a new list.
     */
    public List<PromotionOrderEntry> getChildEntrysByEntryid(Object entryid) {
        List<PromotionOrderEntry> children = new ArrayList<>();
        for (PromotionOrderEntry entry : entries) {
            if (SaleOrderEntryType.COMBINATION_SON.equals(entry.getType())
                    && Objects.equals(entry.getSourceentryid(), entryid)) {
                children.add(entry);
            }
        }
        return children;
    }

    /**
     * A copy with its own list and its own lines, so filtering or changing the copy leaves this
     * order as it was.
     */
    @Override
    public PromotionOrder clone() {
        PromotionOrder copy;
        try {
            copy = (PromotionOrder) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        copy.entries = new ArrayList<>(entries.size());
        for (PromotionOrderEntry entry : entries) {
            copy.entries.add(entry.clone());
        }
        return copy;
    }

    @Override
    public String toString() {
        return "PromotionOrder[ownerid=" + ownerid + ", customerid=" + customerid + ", createtime=" + createtime
                + ", sourcefromkey=" + sourcefromkey + ", promotioncachekey=" + promotioncachekey
                + ", totalamount=" + totalamount + ", totalqty=" + totalqty + ", entries=" + entries
                + ", policyentries=" + policyentries + "]";
    }
}
