/*
 * Builds query filters that limit barcode or goods lookups to what a branch sells in a given
 * currency. getSaleItemContent reads dbd_itemsale_content rows for the branch and currency that
 * have a nonzero retail price, and turns each row into a goodsid and barcode pair.
 * getGoodsInfoList keeps one side of those pairs, without duplicates. Most public methods wrap
 * those ids in an "id in" condition. getBarCodeIdGoodsCur is the exception: it filters only by
 * goods and currency and never consults the branch.
 */
package kd.drp.dpm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.mdr.common.f7.F7Utils;

public class GoodsInfoUtil {

    /**
     * Barcodes must have status C and appear in the branch's sale content for this currency.
     */
    public static QFilter getBarCodeIdFilter(long branchId, long currencyId) {
        QFilter qFilter = new QFilter("status", "=", "C");
        List<Long> lstBarCodeId = getGoodsInfoList(branchId, currencyId, Boolean.FALSE);
        qFilter.and("id", "in", lstBarCodeId.stream().distinct().toArray());
        return qFilter;
    }

    public static QFilter getBarCodeIdGoodsCur(long goodsId, long currencyId) {
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and("item.Id", "=", goodsId);
        qFilter.and("currency.Id", "=", currencyId);
        return qFilter;
    }


    /**
     * Narrows the branch and currency barcode filter to one goods id. A barcode must both appear
     * in the branch's sale content and belong to that item.
     */
    public static QFilter getBarCodeIdFilter(long branchId, long goodsId, long currencyId) {
        QFilter qFilter = getBarCodeIdFilter(branchId, currencyId);
        qFilter.and("item.Id", "=", goodsId);
        return qFilter;
    }

    /**
     * Goods ids come from the same sale content, combined with the common status filter from
     * F7Utils instead of status C.
     */
    public static QFilter getGoodsIdFilter(long branchId, long currencyId) {
        QFilter qFilter = F7Utils.getCommonStatusFilter();
        List<Long> lstGoodsId = getGoodsInfoList(branchId, currencyId, Boolean.TRUE);
        qFilter.and("id", "in", lstGoodsId.stream().distinct().toArray());
        return qFilter;
    }

    private static List<Long> getGoodsInfoList(long branchId, long currencyId, boolean type) {

        List<Map<String, Long>> data = getSaleItemContent(branchId, currencyId);
        if (data.isEmpty()) {
            return new ArrayList<>();
        }

        List<Long> result = new ArrayList<>();
        // A true type picks goods ids and a false type picks barcode ids. For example, rows (goods
        // 10, barcode 100) and (goods 10, barcode 101) give [10] or [100, 101].
        if (type) {
            result.clear();
            data.forEach(p -> result.add(p.get("goodsid")));
        } else {
            result.clear();
            data.forEach(p -> result.add(p.get("barcode")));
        }

        return result.stream().distinct().collect(Collectors.toList());
    }

    private static List<Map<String, Long>> getSaleItemContent(long branchId, long currencyId) {
        QFilter filter = F7Utils.getEnableFilter();
        filter.and("customer.Id", "=", branchId);
        // Rows with a zero retail price are left out, so their goods and barcodes never reach any
        // of the filters.
        filter.and("retailprice", "!=", BigDecimal.ZERO);
        filter.and("currency.Id", "=", currencyId);

        DynamicObjectCollection data = QueryServiceHelper.query(
                "dbd_itemsale_content",
                "Id,barcode.Id,item.Id",
                filter.toArray());

        if(data != null && !data.isEmpty()){
            List<Map<String, Long>> result = new ArrayList<>();
            for (DynamicObject item : data) {
                Map<String, Long> map = new HashMap<>(2);
                map.put("goodsid", item.getLong("item.Id"));
                map.put("barcode", item.getLong("barcode.Id"));
                result.add(map);
            }

            return result;
        }else{
            return new ArrayList<>();
        }
    }
}
