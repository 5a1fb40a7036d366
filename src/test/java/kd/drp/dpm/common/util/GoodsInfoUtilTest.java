/*
 * Checks the QFilter builders of GoodsInfoUtil by running each filter through QueryServiceHelper
 * and comparing the ids that come back. seed saves two branches, two currencies, and four audited,
 * enabled items, each with a CNY barcode. It then adds sale-content rows that differ from the one
 * qualifying pattern (branch B1, CNY, a nonzero price, content enabled) in exactly one way each.
 * Only items 0 and 1 meet every condition, so the expected sets show which rows the filters
 * exclude.
 */
package kd.drp.dpm.common.util;

import static kd.drp.dpm.common.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class GoodsInfoUtilTest {

    private DynamicObject branch;
    private DynamicObject cny;
    private DynamicObject usd;
    /**
     * Index i of items and of barcodes belong together, since each barcode points at the item with
     * the same index.
     */
    private DynamicObject[] items = new DynamicObject[4];
    private DynamicObject[] barcodes = new DynamicObject[4];

    @BeforeEach
    void seed() {
        reset();
        branch = save("mdr_customer", "number", "B1");
        DynamicObject otherBranch = save("mdr_customer", "number", "B2");
        cny = save("bd_currency", "number", "CNY");
        usd = save("bd_currency", "number", "USD");
        for (int i = 0; i < 4; i++) {
            items[i] = save("mdr_item_info", "number", "I" + i, "status", "C", "enable", "1");
            barcodes[i] = save("mdr_item_barcode", "number", "BC" + i, "status", "C", "item", items[i], "currency",
                cny);
        }
        content(branch, cny, "10", items[0], barcodes[0], "1");
        content(branch, cny, "5", items[1], barcodes[1], "1");
        // Saved twice on purpose. The ids set collapses the repeat, so a duplicate content row
        // cannot add a second result.
        content(branch, cny, "5", items[1], barcodes[1], "1");
        content(branch, cny, "0", items[2], barcodes[2], "1");
        content(branch, usd, "8", items[2], barcodes[2], "1");
        content(otherBranch, cny, "8", items[2], barcodes[2], "1");
        content(branch, cny, "7", items[3], barcodes[3], "0");
    }

    private static void content(DynamicObject customer, DynamicObject currency, String price, DynamicObject item,
        DynamicObject barcode, String enable) {
        save("dbd_itemsale_content", "customer", customer, "currency", currency, "retailprice", new BigDecimal(price),
            "item", item, "barcode", barcode, "enable", enable);
    }

    private static long pk(DynamicObject record) {
        return (Long) record.getPkValue();
    }

    /**
     * Collects the ids into a set, so neither row order nor duplicate rows affect the comparison.
     */
    private static Set<Object> ids(String entity, QFilter filter) {
        Set<Object> ids = new HashSet<>();
        QueryServiceHelper.query(entity, "id", filter.toArray()).forEach(row -> ids.add(row.get("id")));
        return ids;
    }

    @Test
    void goodsFilterKeepsTheEnabledPricedGoodsOfTheBranchInTheCurrency() {
        // This item has a priced content row but status A, and it is left out of the expected set.
        content(branch, cny, "3", save("mdr_item_info", "status", "A", "enable", "1"), barcodes[3], "1");

        assertEquals(Set.of(items[0].getPkValue(), items[1].getPkValue()),
            ids("mdr_item_info", GoodsInfoUtil.getGoodsIdFilter(pk(branch), pk(cny))));
        // A branch with no content rows gets an empty result, not every item.
        long noContent = pk(save("mdr_customer", "number", "B3"));
        assertEquals(Set.of(), ids("mdr_item_info", GoodsInfoUtil.getGoodsIdFilter(noContent, pk(cny))));
    }

    @Test
    void barcodeFiltersKeepTheAuditedPricedBarcodesOfTheBranchOrOfOneGoods() {
        // BCX is audited and in CNY for item0, but it has no content row, and the branch filter
        // leaves it out.
        save("mdr_item_barcode", "number", "BCX", "status", "C", "item", items[0], "currency", cny);
        DynamicObject dollar = save("mdr_item_barcode", "number", "BCU", "status", "C", "item", items[2], "currency",
            usd);
        save("mdr_item_barcode", "number", "BCA", "status", "A", "item", items[2], "currency", usd);

        assertEquals(Set.of(barcodes[0].getPkValue(), barcodes[1].getPkValue()),
            ids("mdr_item_barcode", GoodsInfoUtil.getBarCodeIdFilter(pk(branch), pk(cny))));
        // The three-argument form narrows the branch filter to item1's barcode alone.
        assertEquals(Set.of(barcodes[1].getPkValue()),
            ids("mdr_item_barcode", GoodsInfoUtil.getBarCodeIdFilter(pk(branch), pk(items[1]), pk(cny))));
        // For item2 in USD, only the audited USD barcode qualifies. BCA has status A, and
        // barcodes[2] is in CNY.
        assertEquals(Set.of(dollar.getPkValue()),
            ids("mdr_item_barcode", GoodsInfoUtil.getBarCodeIdGoodsCur(pk(items[2]), pk(usd))));
    }

    @Test
    void channelInfoIsTheCustomerRecord() {
        assertEquals("B1", BasedataUtil.getChannelInfo(branch.getPkValue()).getString("number"));
    }
}
