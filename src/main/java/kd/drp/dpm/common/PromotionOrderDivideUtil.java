/*
 * Spreads an order-level difference over order entries in proportion to their amounts.
 * sortByAmount first orders the list ascending in place. divideEntrys then gives each entry a
 * share rounded to 2 decimals, and the last, largest entry takes the remainder, so the shares add
 * up exactly to the difference. Both the list order and the entry amounts are changed.
 */
package kd.drp.dpm.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;
import kd.sdk.annotation.SdkDeprecated;

/**
 * <h3> 促销订单拆单工具类 </h3>
 * <p> 用于促销订单拆单，使减值均摊到各个分录上 </p>
 */
@SdkDeprecated
public class PromotionOrderDivideUtil {

    /**
     * 对原始订单的分录按照金额排序
     * @param entrys 订单明细
     */
    public static void sortByAmount(List<PromotionOrderEntry> entrys){
        // Bubble sort, ascending; entries swap only when strictly greater, so equal amounts keep
        // their order.
        for(int i=0; i < entrys.size() - 1;i++){
            for(int j=0; j < entrys.size() - 1 - i; j++ ){
                if(entrys.get(j).getAmount().compareTo(entrys.get(j+1).getAmount()) > 0){
                    PromotionOrderEntry entry = entrys.get(j);
                    entrys.set(j,entrys.get(j+1));
                    entrys.set(j+1,entry);
                }
            }
        }
    }

    /**
     *  对单据分录按照金额比例分摊减值
     * @param entrys 订单对象分录
     * @param oldamount 订单原始金额
     * @param substractamount 需要分摊的差额，减值为负数
     */
    public static void divideEntrys(List<PromotionOrderEntry> entrys,BigDecimal oldamount,BigDecimal substractamount){
        if(entrys == null)
            return;
        // Sorting puts the largest amount last, so it absorbs the rounding remainder.
        sortByAmount(entrys);
        BigDecimal alreadydiff = BigDecimal.ZERO ;
        int size = entrys.size();
        for(int i=0; i < size; i++){
            PromotionOrderEntry entry = entrys.get(i);
            BigDecimal entrydiff = null;
            if(i == size - 1){
                // Example: amounts 10, 20, 30, oldamount 60, difference -10 give shares -1.67 and
                // -3.33, and the last takes -10 - (-5.00) = -5.00, leaving 8.33, 16.67 and 25.00.
                entrydiff = substractamount.subtract(alreadydiff);
            }
            else{
                if(oldamount.compareTo(BigDecimal.ZERO) == 0){
                    // With a zero original amount, each entry but the last gets an equal share of
                    // the difference.
                    entrydiff = substractamount.divide(BigDecimal.valueOf(size),2,RoundingMode.HALF_UP);
                }
                else{
                    entrydiff = substractamount.multiply(entry.getAmount()).divide(oldamount,2,RoundingMode.HALF_UP);
                }
                alreadydiff = alreadydiff.add(entrydiff);
            }
            // An empty list skips the loop and changes nothing.
            entry.setAmount(entry.getAmount().add(entrydiff));
        }
    }
}
