/*
 * Numbers invoice detail lines for display and tags each one as normal, discount or discounted,
 * keyed by the line's seq. Lines are sorted by seq and walked once, remembering the last
 * non-discount line so that each following discount line can be attached to it.
 */
package kd.imc.rim.common.billmatch.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 发票明细的匹配规则
 */
public class BillMatchRuleUtil {

    /** 折扣类型：普通行 */
    public static final String NORMAL = "0";
    /** 折扣类型：折扣行（金额为负，冲减上一被折扣行） */
    public static final String DISCOUNT = "1";
    /** 折扣类型：被折扣行 */
    public static final String DISCOUNTED = "2";

    private BillMatchRuleUtil() {
    }

    /**
     * 明细行号 seq -> (显示行号, 折扣类型)。按 seq 顺序，折扣类型为1（未记折扣类型时金额为负）的行是折扣行，
     * 它前面最近的非折扣行是被折扣行；显示行号只给非折扣行递增，折扣行沿用其被折扣行的显示行号。
     */
    public static Map<Integer, Pair<Integer, String>> getShowSeqAndDiscount(DynamicObjectCollection items) {
        Map<Integer, Pair<Integer, String>> result = new LinkedHashMap<>();
        // No lines gives an empty map.
        if (items == null || items.isEmpty()) {
            return result;
        }
        List<DynamicObject> lines = new ArrayList<>(items.size());
        for (DynamicObject item : items) {
            // Lines with a blank seq are dropped; a seq that is not an integer makes parseInt
            // throw NumberFormatException, either in the sort or in the loop.
            if (item != null && StringUtils.isNotBlank(item.getString("seq"))) {
                lines.add(item);
            }
        }
        lines.sort(Comparator.comparingInt(item -> Integer.parseInt(item.getString("seq").trim())));
        int showSeq = 0;
        // Seq of the latest non-discount line; it stays null until one is seen, so a discount line
        // that comes first is numbered as a normal line.
        Integer discountedSeq = null;
        for (DynamicObject item : lines) {
            int seq = Integer.parseInt(item.getString("seq").trim());
            // 明细记有折扣类型时按它，否则看金额（境外发票的明细没有不含税金额，取净价）
            String discountType = item.containsProperty("discount_type") ? item.getString("discount_type") : null;
            BigDecimal amount = item.containsProperty("detail_amount") ? item.getBigDecimal("detail_amount")
                    : item.getBigDecimal("net_price");
            boolean discount = StringUtils.isNotBlank(discountType) ? DISCOUNT.equals(discountType)
                    : amount != null && amount.signum() < 0;
            // Example: seqs 1 (amount 100), 2 (amount -10) and 3 (amount 50) give 1 → (1, "2"), 2
            // → (1, "1") and 3 → (2, "0"). discountedSeq is not moved on a discount line, so
            // several discount lines in a row all attach to the same line.
            if (discount && discountedSeq != null) {
                result.put(discountedSeq, Pair.of(result.get(discountedSeq).getLeft(), DISCOUNTED));
                result.put(seq, Pair.of(result.get(discountedSeq).getLeft(), DISCOUNT));
                continue;
            }
            showSeq++;
            discountedSeq = seq;
            result.put(seq, Pair.of(showSeq, NORMAL));
        }
        return result;
    }
}
