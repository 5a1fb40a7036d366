/*
 * Describes ten retail price types by display name, checkbox key, price column name and
 * adjust-number column name. It also finds a type's price or adjust-number column from its
 * checkbox key.
 */
package kd.drp.dpm.common.retailpriceenum;

/**
 * @ClassName RetailPriceTypeEnum
 * @Description 价格类型枚举
 */
public enum RetailPriceTypeEnum {

    /**
     * Each constant's key, price column and adjust-number column match the checkbox, price field
     * and adjust-number mappings in PriceTypeUtil, for example rpcheckbox, retailprice and
     * rpadjustnum.
     */
    RPCHECKBOX("标准零售价", "rpcheckbox", "retailprice", "rpadjustnum"),
    FPCHECKBOX("厂家控价", "fpcheckbox", "factoryprice", "fpadjustnum"),
    UPCHECKBOX("唯一价", "upcheckbox", "uniqueprice", "upadjustnum"),
    MPCHECKBOX("会员价", "mpcheckbox", "memberprice", "mpadjustnum"),
    SPCHECKBOX("特价", "spcheckbox", "specialprice", "spadjustnum"),
    P1CHECKBOX("预留价格1", "p1checkbox", "price1", "p1adjustnum"),
    P2CHECKBOX("预留价格2", "p2checkbox", "price2", "p2adjustnum"),
    P3CHECKBOX("预留价格3", "p3checkbox", "price3", "p3adjustnum"),
    P4CHECKBOX("预留价格4", "p4checkbox", "price4", "p4adjustnum"),
    P5CHECKBOX("预留价格5", "p5checkbox", "price5", "p5adjustnum");

    private String name;
    private String key;
    private String priceColName;
    private String adjustNumColName;


    RetailPriceTypeEnum(String name, String key, String priceColName, String adjustNumColName) {
        this.name = name;
        this.key = key;
        this.priceColName = priceColName;
        this.adjustNumColName = adjustNumColName;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public String getPriceColName() {
        return priceColName;
    }

    public String getAdjustNumColName() {
        return adjustNumColName;
    }

    /**
     * This is an instance method, but it scans every constant instead of reading its own fields,
     * so any constant can be the receiver: RPCHECKBOX.getPriceColName("spcheckbox") returns
     * "specialprice".
     */
    public String getPriceColName(String key){
        for(RetailPriceTypeEnum priceType : values()){
            // The match is exact and case-sensitive, unlike PriceTypeCheckboxEnum's lookup. A key
            // outside the ten, or null, returns null.
            if(priceType.getKey().equals(key)){
                return priceType.getPriceColName();
            }
        }
        return null;
    }

    /**
     * Uses the same scan as getPriceColName(String), for example "p3checkbox" gives "p3adjustnum"
     * and an unknown key gives null.
     */
    public String getAdjustNumColName(String key){
        for(RetailPriceTypeEnum priceType : values()){
            if(priceType.getKey().equals(key)){
                return priceType.getAdjustNumColName();
            }
        }
        return null;
    }
}
