/*
 * Checks PriceTypeUtil's lookups between price letters, checkbox keys, price columns, value
 * columns, adjust-number columns and names against the two enums. One test also checks which saved
 * dpm_retailpricetype records count as enabled.
 */
package kd.drp.dpm.common.util;

import static kd.drp.dpm.common.TestData.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.drp.dpm.common.retailpriceenum.PriceTypeCheckboxEnum;
import kd.drp.dpm.common.retailpriceenum.RetailPriceTypeEnum;

class PriceTypeUtilTest {

    @BeforeEach
    void seed() {
        reset();
    }

    /**
     * The number joins letter, status and enable, so each saved type gets a distinct number.
     */
    private static DynamicObject type(String letter, String status, String enable) {
        return save("dpm_retailpricetype", "number", letter + status + enable, "pricefield", letter, "status", status,
            "enable", enable);
    }

    @Test
    void enabledAuditedTypesAreListedAndKeyedByTheirPriceColumn() {
        // Only the types with status C and enable 1 are listed. Type K is also audited and enabled
        // but is left out, and the map keys show that letter A maps to retailprice and E to
        // specialprice.
        DynamicObject retail = type("A", "C", "1");
        DynamicObject special = type("E", "C", "1");
        type("B", "A", "1");
        type("C", "C", "0");
        type("K", "C", "1");

        Set<Object> listed = new HashSet<>();
        PriceTypeUtil.getEnableRetailPriceTypeList().forEach(t -> listed.add(t.getPkValue()));

        assertEquals(Set.of(retail.getPkValue(), special.getPkValue()), listed);
        assertEquals(Set.of("retailprice", "specialprice"), PriceTypeUtil.getPriceMap().keySet());
        assertEquals(special.getPkValue(), PriceTypeUtil.getObjByPriceType("specialprice").getPkValue());
        // The lookup goes by price column, not by letter. An unsaved column such as factoryprice,
        // or a bare letter such as "A", gives null.
        assertNull(PriceTypeUtil.getObjByPriceType("factoryprice"));
        assertNull(PriceTypeUtil.getObjByPriceType("A"));
    }

    @Test
    void letterCheckboxPriceAdjustAndNameMapsAgreeWithTheEnums() {
        // Round-trips every checkbox enum, from letter to checkbox to price column and back to the
        // same letter.
        for (PriceTypeCheckboxEnum letter : PriceTypeCheckboxEnum.values()) {
            String checkBox = PriceTypeUtil.getCheckBoxByEnum(letter.getPriceType());
            assertEquals(letter.getCheckBoxKey(), checkBox);
            assertEquals(letter.getPriceType(),
                PriceTypeUtil.getEnumByPriceType(PriceTypeUtil.getPriceTypeByCheckBox(checkBox)[0]));
        }
        for (RetailPriceTypeEnum type : RetailPriceTypeEnum.values()) {
            // The returned array holds the price column at [0], the value column at [1] and the
            // old-value column at [2], as the p3checkbox case below shows.
            String column = PriceTypeUtil.getPriceTypeByCheckBox(type.getKey())[0];
            assertEquals(type.getPriceColName(), column);
            // the price-level value column sets this price column
            assertEquals(column, PriceTypeUtil.getPriceTypeByProp(PriceTypeUtil.getPriceTypeByCheckBox(type.getKey())[1]));
            assertEquals(type.getAdjustNumColName(), PriceTypeUtil.getAdjustNumByPriceType(column));
            assertEquals(type.getName(), PriceTypeUtil.getNameByPriceType(column));
        }
        assertArrayEquals(new String[] {"price3", "value3", "oldvalue3"},
            PriceTypeUtil.getPriceTypeByCheckBox("p3checkbox"));
        assertEquals("p1checkbox", PriceTypeUtil.getCheckBoxByEnum("F"));
        assertEquals("p2adjustnum", PriceTypeUtil.getPriceTypeByProp("v2adjustnum"));
        assertEquals("highprice", PriceTypeUtil.getPriceTypeByProp("highvalue"));
        // Here a lower-case letter gives null, while PriceTypeCheckboxEnum.getCheckBoxKey accepts
        // the same letter in either case.
        assertNull(PriceTypeUtil.getCheckBoxByEnum("a"));
        assertNull(PriceTypeUtil.getPriceTypeByCheckBox("xcheckbox"));
    }

    @Test
    void currentPriceTypesAndCheckboxesFollowTheTickedBoxesInLetterOrder() {
        // A true flag and the string "1" both count as ticked, and false does not. The order
        // follows the letters, putting retail before special, even though spcheckbox is set first.
        DynamicObject form = object("dpm_retailprice", "spcheckbox", true, "rpcheckbox", "1", "p5checkbox", false);

        assertEquals(List.of("retailprice", "specialprice"), PriceTypeUtil.getCurrentPriceType(form));
        assertEquals(List.of("rpcheckbox", "spcheckbox"), PriceTypeUtil.getCurrentCheckBox(form));
    }

    @Test
    void enumLookupsMatchLettersIgnoringCaseAndKeysExactly() {
        assertEquals("rpcheckbox", PriceTypeCheckboxEnum.getCheckBoxKey("a"));
        assertEquals("p4checkbox", PriceTypeCheckboxEnum.getCheckBoxKey("I"));
        assertNull(PriceTypeCheckboxEnum.getCheckBoxKey(null));
        // The instance lookups go by their argument, not by the constant they are called on. The
        // key must match exactly, so the upper-case RPCHECKBOX gives null.
        assertEquals("price3", RetailPriceTypeEnum.RPCHECKBOX.getPriceColName("p3checkbox"));
        assertEquals("fpadjustnum", RetailPriceTypeEnum.P5CHECKBOX.getAdjustNumColName("fpcheckbox"));
        assertNull(RetailPriceTypeEnum.RPCHECKBOX.getPriceColName("RPCHECKBOX"));
    }
}
