package kd.drp.mdr.common.model.dpm;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

/**
 * A promotion a customer may use, with the item details it applies to. It is cached as JSON, so
 * every property has a matching getter and setter (getstarttime and setStarttime both map to
 * "starttime").
 */
public class UsablePromotionResult {

    private Object id;
    private String number;
    private String name;
    private int priority;
    private Date starttime;
    private Date endtime;
    private BigDecimal leftLimitqty;
    private Set<DetailItemInfo> itemRanges;

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Date getstarttime() {
        return starttime;
    }

    public void setStarttime(Date starttime) {
        this.starttime = starttime;
    }

    public Date getendtime() {
        return endtime;
    }

    public void setEndtime(Date endtime) {
        this.endtime = endtime;
    }

    public BigDecimal getLeftLimitqty() {
        return leftLimitqty;
    }

    public void setLeftLimitqty(BigDecimal leftLimitqty) {
        this.leftLimitqty = leftLimitqty;
    }

    public Set<DetailItemInfo> getItemRanges() {
        return itemRanges;
    }

    public void setItemRanges(Set<DetailItemInfo> itemRanges) {
        this.itemRanges = itemRanges;
    }
}
