/*
 * Translates between the several names one retail price type has: a letter A to J stored in a
 * price type record's pricefield, a checkbox key, a price field, a price-level value field, an
 * old-value field, an adjust-number field and a display name. Six methods are fixed string
 * switches, and chains such as letter to checkbox to price field link them. Enabled price type
 * records come from the dpm_retailpricetype cache and can be listed or keyed by price field. Two
 * methods report which of the ten checkboxes are ticked on a record.
 */
package kd.drp.dpm.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @ClassName PriceTypeUtil
 * @Description 零售价格类型工具类
 */
public class PriceTypeUtil {

    /**
     * The ten checkbox keys, in the order of PRICE_FIELDS, so position n pairs with letter n, as
     * in getCheckBoxByEnum and PriceTypeCheckboxEnum. This order also sets the order of the lists
     * returned by getCurrentPriceType and getCurrentCheckBox.
     */
    private static final String[] PRICE_TYPE_CHECKS = {"rpcheckbox", "fpcheckbox", "upcheckbox", "mpcheckbox", "spcheckbox", "p1checkbox", "p2checkbox", "p3checkbox", "p4checkbox", "p5checkbox"};
    /**
     * The letters a dpm_retailpricetype record may hold in pricefield; the cache query leaves out
     * records with any other value.
     */
    private static final List<String> PRICE_FIELDS = Arrays.asList("A", "B", "C", "D", "E", "F", "G", "H", "I", "J");

    /**
     * @Function 获取已启用的零售价格类型
     */
    public static List<DynamicObject> getEnableRetailPriceTypeList() {
        // Each call reads the cache again. The list follows the iteration order of the map the
        // cache returns, and it is empty when no record is enabled.
        Map<Object, DynamicObject> priceTypesFromCache = getPriceTypesFromCache();
        List<DynamicObject> list = new ArrayList<>(priceTypesFromCache.size());
        for (Map.Entry<Object, DynamicObject> entry : priceTypesFromCache.entrySet()) {
            list.add(entry.getValue());
        }

        return list;
    }

    /**
     * @param checkBox 价格类型多选框
     * @Function 根据复选框获取价格
     */
    public static String[] getPriceTypeByCheckBox(String checkBox) {
        String[] priceTypes = null;
        // A null checkBox throws NullPointerException, because a String switch dereferences its
        // argument. An unknown key leaves priceTypes null.
        switch (checkBox) {
            // Each case returns three names in a fixed order: the price field, the price-level
            // value field and the old-value field. transPriceTypesFromCache and
            // getCurrentPriceType read only index 0.
            case "rpcheckbox":
                //零售价字段、价格等级零售价
                priceTypes = new String[]{"retailprice", "retailvalue", "oldretail"};
                break;
            case "fpcheckbox":
                //厂家控价字段、价格等级厂家控价
                priceTypes = new String[]{"factoryprice", "factoryvalue", "oldfactory"};
                break;
            case "upcheckbox":
                //唯一价字段、价格等级唯一价
                priceTypes = new String[]{"uniqueprice", "uniquevalue", "oldunique"};
                break;
            case "mpcheckbox":
                //会员价字段、价格等级会员价
                priceTypes = new String[]{"memberprice", "membervalue", "oldmember"};
                break;
            case "spcheckbox":
                //特价字段、价格等级特价
                priceTypes = new String[]{"specialprice", "specialvalue", "oldspecial"};
                break;
            case "p1checkbox":
                //预留价格1字段、价格等级预留价1
                priceTypes = new String[]{"price1", "value1", "oldvalue1"};
                break;
            case "p2checkbox":
                //预留价格2字段、价格等级预留价2
                priceTypes = new String[]{"price2", "value2", "oldvalue2"};
                break;
            case "p3checkbox":
                //预留价格3字段、价格等级预留价3
                priceTypes = new String[]{"price3", "value3", "oldvalue3"};
                break;
            case "p4checkbox":
                //预留价格4字段、价格等级预留价4
                priceTypes = new String[]{"price4", "value4", "oldvalue4"};
                break;
            case "p5checkbox":
                //预留价格5字段、价格等级预留价5
                priceTypes = new String[]{"price5", "value5", "oldvalue5"};
                break;
            default:
                break;
        }
        return priceTypes;
    }

    /**
     * @param enumValue 价格类型枚举
     * @Function 根据价格类型枚举获取价格类型多选框
     */
    public static String getCheckBoxByEnum(String enumValue) {
        String checkBox = null;
        // Matching is case-sensitive, so "a" returns null rather than rpcheckbox, whereas
        // PriceTypeCheckboxEnum.getCheckBoxKey ignores case. A null argument throws, as in
        // getPriceTypeByCheckBox.
        switch (enumValue) {
            case "A":
                //零售价多选框
                checkBox = "rpcheckbox";
                break;
            case "B":
                //厂家控价多选框
                checkBox = "fpcheckbox";
                break;
            case "C":
                //唯一价多选框
                checkBox = "upcheckbox";
                break;
            case "D":
                //会员价多选框
                checkBox = "mpcheckbox";
                break;
            case "E":
                //特价多选框
                checkBox = "spcheckbox";
                break;
            case "F":
                //预留价格1多选框
                checkBox = "p1checkbox";
                break;
            case "G":
                //预留价格2多选框
                checkBox = "p2checkbox";
                break;
            case "H":
                //预留价格3多选框
                checkBox = "p3checkbox";
                break;
            case "I":
                //预留价格4多选框
                checkBox = "p4checkbox";
                break;
            case "J":
                //预留价格5多选框
                checkBox = "p5checkbox";
                break;
            default:
                break;
        }
        return checkBox;
    }

    /**
     * @param priceType 价格字段
     * @Function 根据价格字段获取价格类型枚举
     */
    public static String getEnumByPriceType(String priceType) {
        String enumValue = null;
        // This reverses the chain getCheckBoxByEnum then getPriceTypeByCheckBox index 0. For
        // example, "memberprice" gives "D", and "D" leads back to "memberprice". Value fields such
        // as "membervalue" return null.
        switch (priceType) {
            case "retailprice":
                //零售价
                enumValue = "A";
                break;
            case "factoryprice":
                //厂家控价
                enumValue = "B";
                break;
            case "uniqueprice":
                //唯一价
                enumValue = "C";
                break;
            case "memberprice":
                //会员价
                enumValue = "D";
                break;
            case "specialprice":
                //特价
                enumValue = "E";
                break;
            case "price1":
                //预留价格1
                enumValue = "F";
                break;
            case "price2":
                //预留价格2
                enumValue = "G";
                break;
            case "price3":
                //预留价格3
                enumValue = "H";
                break;
            case "price4":
                //预留价格4
                enumValue = "I";
                break;
            case "price5":
                //预留价格5
                enumValue = "J";
                break;
            default:
                break;
        }
        return enumValue;
    }

    /**
     * @param priceType 价格字段
     * @Function 根据价格字段获取账表调整参照数量字段
     */
    public static String getAdjustNumByPriceType(String priceType) {
        String adjustNum = null;
        // Takes the same keys as getEnumByPriceType. Each result equals RetailPriceTypeEnum's
        // adjust-number column for that price field, for example "price2" gives "p2adjustnum".
        switch (priceType) {
            case "retailprice":
                //零售价
                adjustNum = "rpadjustnum";
                break;
            case "factoryprice":
                //厂家控价
                adjustNum = "fpadjustnum";
                break;
            case "uniqueprice":
                //唯一价
                adjustNum = "upadjustnum";
                break;
            case "memberprice":
                //会员价
                adjustNum = "mpadjustnum";
                break;
            case "specialprice":
                //特价
                adjustNum = "spadjustnum";
                break;
            case "price1":
                //预留价格1
                adjustNum = "p1adjustnum";
                break;
            case "price2":
                //预留价格2
                adjustNum = "p2adjustnum";
                break;
            case "price3":
                //预留价格3
                adjustNum = "p3adjustnum";
                break;
            case "price4":
                //预留价格4
                adjustNum = "p4adjustnum";
                break;
            case "price5":
                //预留价格5
                adjustNum = "p5adjustnum";
                break;
            default:
                break;
        }
        return adjustNum;
    }


    /**
     * @Function 从缓存中获取零售价格类型，按价格字段组织
     */
    private static Map<String, DynamicObject> transPriceTypesFromCache() {

        // Keys each enabled record by its price field, reached through letter, checkbox and index
        // 0. For example, a record with pricefield "E" is stored under "specialprice".
        Map<Object, DynamicObject> priceTypes = getPriceTypesFromCache();

        Map<String, DynamicObject> priceMaps = new HashMap<>(10);
        String priceField = null;
        String[] priceTypeByCheckBox = null;
        for (Map.Entry<Object, DynamicObject> entry : priceTypes.entrySet()) {
            priceField = entry.getValue().getString("pricefield");
            priceTypeByCheckBox = getPriceTypeByCheckBox(getCheckBoxByEnum(priceField));
            // For the letters A to J that the cache query admits, the chain always yields a
            // three-name array. If two enabled records share a letter, the one reached later in
            // iteration replaces the earlier one under the same key.
            if (priceTypeByCheckBox != null && priceTypeByCheckBox.length > 0) {
                priceMaps.put(priceTypeByCheckBox[0], entry.getValue());
            }
        }

        return priceMaps;
    }

    /**
     * @Function 从缓存中获取零售价格类型
     */
    private static Map<Object, DynamicObject> getPriceTypesFromCache() {
        //字段A~J
        QFilter filter = new QFilter("pricefield", "in", PRICE_FIELDS);
        // The conditions are joined with and, so a record counts only if it has a letter A to J,
        // status C and enable "1".
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        // Reads through BusinessDataServiceHelper's cache. Nothing is kept in a field here, so
        // every public call that needs records repeats this lookup.
        return BusinessDataServiceHelper.loadFromCache("dpm_retailpricetype", new QFilter[]{filter});
    }

    /**
     * @param priceType
     * @Function 获取已启用的零售价格类型
     */
    public static DynamicObject getObjByPriceType(String priceType) {
        // Looks up by price field, not by letter. For example, "retailprice" finds the record
        // whose pricefield is "A". A price field with no enabled record, or a null key, returns
        // null.
        return transPriceTypesFromCache().get(priceType);
    }

    /**
     * @Function 获取已启用的零售价格类型map
     */
    public static Map<String, DynamicObject> getPriceMap() {
        // Returns a HashMap newly built on each call, so a caller's changes to it never reach
        // later calls.
        return transPriceTypesFromCache();
    }


    /**
     * @param priceType 价格字段
     * @Function 根据价格字段获取价格类型名称
     */
    public static String getNameByPriceType(String priceType) {
        String priceName = null;
        // The display names equal RetailPriceTypeEnum's name for the same price field. Unknown
        // fields return null, and a null argument throws.
        switch (priceType) {
            case "retailprice":
                priceName = "标准零售价";
                break;
            case "factoryprice":
                priceName = "厂家控价";
                break;
            case "uniqueprice":
                priceName = "唯一价";
                break;
            case "memberprice":
                priceName = "会员价";
                break;
            case "specialprice":
                priceName = "特价";
                break;
            case "price1":
                priceName = "预留价格1";
                break;
            case "price2":
                priceName = "预留价格2";
                break;
            case "price3":
                priceName = "预留价格3";
                break;
            case "price4":
                priceName = "预留价格4";
                break;
            case "price5":
                priceName = "预留价格5";
                break;
            default:
                break;
        }
        return priceName;
    }

    /**
     * @param property 字段名
     * @Function 根据取值条件字段获取操作字段
     */
    public static String getPriceTypeByProp(String property) {
        String prop = null;
        // Maps a price-level value or adjust field to the field it targets by swapping value for
        // price, for example "fvadjustnum" to "fpadjustnum" and "value3" to "price3". highvalue
        // and lowvalue map to highprice and lowprice, which have no checkbox. The last three cases
        // pair names exactly as they stand. Unknown names return null.
        switch (property) {
            case "retailvalue":
                //零售价
                prop = "retailprice";
                break;
            case "rvadjustnum":
                //零售价
                prop = "rpadjustnum";
                break;
            case "factoryvalue":
                //厂家控价
                prop = "factoryprice";
                break;
            case "fvadjustnum":
                //厂家控价
                prop = "fpadjustnum";
                break;
            case "uniquevalue":
                //唯一价
                prop = "uniqueprice";
                break;
            case "uvadjustnum":
                //唯一价
                prop = "upadjustnum";
                break;
            case "membervalue":
                //会员价
                prop = "memberprice";
                break;
            case "mvadjustnum":
                //会员价
                prop = "mpadjustnum";
                break;
            case "specialvalue":
                //特价
                prop = "specialprice";
                break;
            case "svadjustnum":
                //特价
                prop = "spadjustnum";
                break;
            case "highvalue":
                //最高价
                prop = "highprice";
                break;
            case "lowvalue":
                //最低价
                prop = "lowprice";
                break;
            case "value1":
                //预留价格1
                prop = "price1";
                break;
            case "v1adjustnum":
                //预留价格1
                prop = "p1adjustnum";
                break;
            case "value2":
                //预留价格2
                prop = "price2";
                break;
            case "v2adjustnum":
                //预留价格2
                prop = "p2adjustnum";
                break;
            case "value3":
                //预留价格3
                prop = "price3";
                break;
            case "v3adjustnum":
                //预留价格3
                prop = "p3adjustnum";
                break;
            case "value4":
                //预留价格4
                prop = "price4";
                break;
            case "v4adjustnum":
                //预留价格4
                prop = "p4adjustnum";
                break;
            case "value5":
                //预留价格5
                prop = "price5";
                break;
            case "v5adjustnum":
                //预留价格5
                prop = "p5adjustnum";
                break;
            case "isenable":
                prop = "priceisinvalid";
                break;
            case "disopdate":
                prop = "disableopdate";
                break;
            case "disoper":
                prop = "disabloper";
                break;
            default:
                break;
        }
        return prop;
    }

    /**
     * @param object 零售价格类型
     * @Function 根据零售价格类型获取，当前操作的全部类型
     */
    public static List<String> getCurrentPriceType(DynamicObject object) {
        // Checks the ten checkbox fields in PRICE_TYPE_CHECKS order and collects the price field
        // of each ticked one. With rpcheckbox and spcheckbox ticked, the result is [retailprice,
        // specialprice]; with none ticked, the list is empty.
        List<String> list = new ArrayList<>(10);
        for (String checkBox : PRICE_TYPE_CHECKS) {
            if (object.getBoolean(checkBox)) {
                String[] priceTypeByCheckBox = getPriceTypeByCheckBox(checkBox);
                if (priceTypeByCheckBox != null && priceTypeByCheckBox.length > 0) {
                    list.add(priceTypeByCheckBox[0]);
                }
            }
        }
        return list;
    }

    /**
     * Runs the same scan as getCurrentPriceType but returns the ticked checkbox keys themselves,
     * for example [rpcheckbox, spcheckbox].
     */
    public static List<String> getCurrentCheckBox(DynamicObject object) {
        List<String> list = new ArrayList<>(10);
        for (String checkBox : PRICE_TYPE_CHECKS) {
            if (object.getBoolean(checkBox)) {
                list.add(checkBox);
            }
        }
        return list;
    }
}
