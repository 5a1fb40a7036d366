/*
 * A mutable holder for three ids, filled by the all-args constructor or by the setters, and
 * compared as a value by equals and hashCode. The setters change the same fields that hashing
 * reads, so a detail altered after it is put in a HashMap or HashSet lands in the wrong bucket and
 * is no longer found.
 */
package kd.drp.mdr.common.model.dpm;

import java.util.Objects;

/**
 * An item detail: item, unit and attribute. Two details are equal when all three ids are, so it
 * can key maps and sets.
 */
public class DetailItemInfo {

    private Object itemid;
    private Object unitid;
    private Object attrid;

    public DetailItemInfo() {
    }

    public DetailItemInfo(Object itemid, Object unitid, Object attrid) {
        this.itemid = itemid;
        this.unitid = unitid;
        this.attrid = attrid;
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

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DetailItemInfo)) {
            return false;
        }
        DetailItemInfo other = (DetailItemInfo) obj;
        // Objects.equals treats two null ids as equal, so details that lack a unit or an attribute
        // match each other.
        return Objects.equals(itemid, other.itemid) && Objects.equals(unitid, other.unitid)
                && Objects.equals(attrid, other.attrid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemid, unitid, attrid);
    }
}
