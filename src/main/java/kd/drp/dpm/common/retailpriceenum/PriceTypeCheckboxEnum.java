/*
 * Pairs each single-letter price type code, A through J, with a checkbox field key, and finds the
 * key for a given code.
 */
package kd.drp.dpm.common.retailpriceenum;

/**
 * @Description 零售价格类型
 */
public enum PriceTypeCheckboxEnum {
    RPCHECKBOX("A", "rpcheckbox"), FPCHECKBOX("B", "fpcheckbox"), UPCHECKBOX("C", "upcheckbox"), MPCHECKBOX("D", "mpcheckbox"), SPCHECKBOX("E", "spcheckbox"), P1CHECKBOX("F", "p1checkbox"), P2CHECKBOX("G", "p2checkbox"), P3CHECKBOX("H", "p3checkbox"), P4CHECKBOX("I", "p4checkbox"), P5CHECKBOX("J", "p5checkbox");

    private String priceType;
    private String checkBoxKey;

    PriceTypeCheckboxEnum(String priceType, String checkBoxKey) {
        this.priceType = priceType;
        this.checkBoxKey = checkBoxKey;
    }

    public String getPriceType() {
        return priceType;
    }

    public String getCheckBoxKey() {
        return checkBoxKey;
    }

    /**
     * Comparison ignores case, so "a" finds rpcheckbox. An unknown code returns null, and so does
     * a null code, because equalsIgnoreCase returns false for null.
     */
    public static String getCheckBoxKey(String priceType){
        for(PriceTypeCheckboxEnum type : values()){
            if(type.getPriceType().equalsIgnoreCase(priceType)){
                return type.getCheckBoxKey();
            }
        }
        return null;
    }

}
