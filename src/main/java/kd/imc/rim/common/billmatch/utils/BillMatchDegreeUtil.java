/*
 * Sums the line-item amounts and quantities of a JSON list of invoices or inbound stock bills for
 * the match page, returning both totals in a small holder object. Each bill's lines are read from
 * its items array.
 */
package kd.imc.rim.common.billmatch.utils;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 匹配页面数据的合计
 */
public class BillMatchDegreeUtil {

    private BillMatchDegreeUtil() {
    }

    /**
     * 合计发票或入库单（每张带 items 明细）的金额与数量；amountKey 为明细的金额字段
     * （发票 detailAmount，入库单 amount），空值按0计
     */
    public static InvoiceStats processInvoicesOrInstock(JSONArray bills, String amountKey) {
        InvoiceStats stats = new InvoiceStats();
        BigDecimal quantity = BigDecimal.ZERO;
        // A null bill list, or a bill without items, adds nothing, so empty input returns two zero
        // totals.
        for (int i = 0; bills != null && i < bills.size(); i++) {
            JSONArray items = bills.getJSONObject(i).getJSONArray("items");
            for (int j = 0; items != null && j < items.size(); j++) {
                JSONObject item = items.getJSONObject(j);
                BigDecimal amount = item.getBigDecimal(amountKey);
                BigDecimal num = item.getBigDecimal("num");
                // Missing amount or num values are skipped, which counts them as zero; e.g. lines
                // with amounts 10 and null give a total of 10.
                if (amount != null) {
                    stats.totalDetailAmount = stats.totalDetailAmount.add(amount);
                }
                if (num != null) {
                    quantity = quantity.add(num);
                }
            }
        }
        // Quantity is summed in a local BigDecimal because the holder field is typed Object, which
        // cannot be added to directly.
        stats.totalQuantity = quantity;
        return stats;
    }

    /**
     * 金额合计与数量合计
     */
    public static class InvoiceStats {
        public BigDecimal totalDetailAmount = BigDecimal.ZERO;
        public Object totalQuantity = BigDecimal.ZERO;
    }
}
