/*
 * Collects positioned text runs of one page through add, then read groups them into lines and
 * blocks with lines() and scans every line for the header fields. Only when an invoice number is
 * found does it go on to the title, the party names and tax numbers, the detail table and the
 * totals line. The runs list is the only state, so read can be called again and recomputes
 * everything, including runs added since. Coordinates need only share one unit with the font size,
 * because every spacing threshold is a fraction of the size.
 */
package kd.imc.rim.file.pdfanalysis;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 从版式文件一页上带位置的文字读出增值税发票的票面字段。
 * <p>
 * 文字按基线分行，行内按间距分块；标签（如“发票号码:”）后同一块中的文字或右侧下一块即为值。
 * 购买方的名称、纳税人识别号在前（上方或左侧），销售方的在后；明细行在表头与“合计”行之间，
 * 按表头各栏的位置归栏。
 */
public class InvoiceTextReader {

    /**
     * These patterns run on lines with all whitespace removed, so labels split by spaces still
     * match; group 1 is the value.
     */
    private static final Pattern CODE = Pattern.compile("发票代码[:：]?(\\d{10,12})");
    private static final Pattern NUMBER = Pattern.compile("发票号码[:：]?(\\d{8,20})");
    private static final Pattern DATE = Pattern.compile("开票日期[:：]?(\\d{4})(?:年|-)(\\d{1,2})(?:月|-)(\\d{1,2})");
    private static final Pattern CHECK_CODE = Pattern.compile("校验码[:：]?(\\d{20})");
    /**
     * The amount after the lowercase marker may be negative and carry thousands commas, e.g.
     * （小写）￥1,130.00 gives 1130.00 after money.
     */
    private static final Pattern TOTAL = Pattern.compile("[（(]小写[）)][¥￥]?(-?[\\d,]+\\.\\d{1,2})");
    /**
     * Anchored at both ends, so a whole block must be a single amount; it picks the amounts out of
     * the totals line.
     */
    private static final Pattern MONEY = Pattern.compile("^[¥￥]?-?[\\d,]+\\.\\d{1,2}$");
    private static final Pattern NAME_LABEL = label("名称");
    /**
     * Allows whitespace between every character and an optional credit-code prefix before the
     * taxpayer-id label, because the blocks tested with it are not squeezed.
     */
    private static final Pattern TAX_NO_LABEL = Pattern.compile("^(?:" + spaced("统一社会信用代码") + "\\s*/\\s*)?"
            + spaced("纳税人识别号") + "\\s*[:：]?\\s*");
    /** 明细表头的栏目：表头文字中含左列词的为右列字段 */
    private static final String[][] COLUMNS = { { "名称", "goodsName" }, { "规格", "specModel" }, { "单位", "unit" },
            { "数量", "num" }, { "单价", "unitPrice" }, { "金额", "detailAmount" }, { "税率", "taxRate" },
            { "征收率", "taxRate" }, { "税额", "taxAmount" } };

    /**
     * Every non-empty run in insertion order; read sorts a copy, so this list is never reordered.
     */
    private final List<Chunk> runs = new ArrayList<>();

    /**
     * 加入一段文字。
     *
     * @param x0 左边界
     * @param x1 右边界
     * @param y 基线，自上而下增大
     * @param size 字号（与坐标同一单位）
     */
    public void add(String text, double x0, double x1, double y, double size) {
        // Null and empty texts are ignored, so they never form a line of their own.
        if (text != null && !text.isEmpty()) {
            runs.add(new Chunk(text, x0, x1, y, size));
        }
    }

    /**
     * @return 票面字段；页面上没有发票号码时为 null
     */
    public JSONObject read() {
        List<List<Chunk>> lines = lines();
        JSONObject invoice = new JSONObject(true);
        String invoiceNo = null;
        for (List<Chunk> line : lines) {
            String text = squeeze(line);
            putFirst(invoice, "invoiceCode", CODE, text);
            // Only the first number found is kept, and later matches on other lines are ignored.
            if (invoiceNo == null) {
                Matcher m = NUMBER.matcher(text);
                invoiceNo = m.find() ? m.group(1) : null;
            }
            Matcher date = DATE.matcher(text);
            // Month and day are zero-padded to two digits, so single-digit parts from either the
            // character form or the dash form end up as yyyy-MM-dd.
            if (!invoice.containsKey("invoiceDate") && date.find()) {
                invoice.put("invoiceDate", String.format("%s-%02d-%02d", date.group(1), Integer.parseInt(date.group(2)),
                        Integer.parseInt(date.group(3))));
            }
            putFirst(invoice, "checkCode", CHECK_CODE, text);
            Matcher total = TOTAL.matcher(text);
            if (!invoice.containsKey("totalAmount") && total.find()) {
                invoice.put("totalAmount", money(total.group(1)));
            }
        }
        // Without a number the page counts as no invoice, and none of the other fields are
        // returned.
        if (invoiceNo == null) {
            return null;
        }
        invoice.put("invoiceNo", invoiceNo);
        String title = title(lines);
        if (title != null) {
            invoice.put("title", title);
        }
        int header = -1;
        int totalLine = lines.size();
        for (int i = 0; i < lines.size(); i++) {
            String text = squeeze(lines.get(i));
            // The header is the first line holding the name, amount and tax-amount words, and the
            // totals line is the first later line starting with 合计; without such a line the table
            // runs to the end of the page.
            if (header < 0 && text.contains("名称") && text.contains("金额") && text.contains("税额")) {
                header = i;
            } else if (header >= 0 && text.startsWith("合计")) {
                totalLine = i;
                break;
            }
        }
        List<String> names = new ArrayList<>(2);
        List<String> taxNos = new ArrayList<>(2);
        for (int i = 0; i < lines.size(); i++) {
            // Detail-table lines are skipped, because the 名称 column heading and goods names would
            // otherwise be read as party names.
            if (header >= 0 && i >= header && i < totalLine) {
                continue;
            }
            names.addAll(valuesAfter(lines.get(i), NAME_LABEL));
            taxNos.addAll(valuesAfter(lines.get(i), TAX_NO_LABEL));
        }
        // With only one name found, the seller fields stay unset.
        putAt(invoice, "buyerName", names, 0, false);
        // Tax numbers are passed with code true, so whitespace is removed and letters are
        // upper-cased.
        putAt(invoice, "buyerTaxNo", taxNos, 0, true);
        putAt(invoice, "salerName", names, 1, false);
        putAt(invoice, "salerTaxNo", taxNos, 1, true);
        if (header >= 0) {
            invoice.put("items", items(lines, header, totalLine));
            // Totals are read only when a 合计 line exists after the header.
            if (totalLine < lines.size()) {
                readTotals(lines.get(totalLine), invoice);
            }
        }
        return invoice;
    }

    private void readTotals(List<Chunk> line, JSONObject invoice) {
        List<BigDecimal> amounts = new ArrayList<>(2);
        for (Chunk c : line) {
            String t = squeeze(c.text);
            if (MONEY.matcher(t).matches()) {
                amounts.add(money(t));
            }
        }
        if (!amounts.isEmpty()) {
            // The first amount on the line is the net amount and the second is the tax; e.g.
            // blocks 1,000.00 and 130.00 give 1000.00 and 130.00.
            invoice.put("invoiceAmount", amounts.get(0));
            // 免税发票税额印作 ***
            invoice.put("totalTaxAmount", amounts.size() > 1 ? amounts.get(1) : BigDecimal.ZERO);
        }
    }

    private JSONArray items(List<List<Chunk>> lines, int header, int totalLine) {
        Map<String, double[]> columns = new LinkedHashMap<>();
        StringBuilder buf = new StringBuilder();
        double start = 0;
        // Header blocks are joined until the text holds a column word. That column then spans from
        // the first to the last block used, and the buffer restarts. putIfAbsent keeps the first
        // span, so a later 征收率 does not move a taxRate already placed by 税率.
        for (Chunk c : lines.get(header)) {
            if (buf.length() == 0) {
                start = c.x0;
            }
            buf.append(squeeze(c.text));
            for (String[] col : COLUMNS) {
                if (buf.indexOf(col[0]) >= 0) {
                    columns.putIfAbsent(col[1], new double[] { start, c.x1 });
                    buf.setLength(0);
                    break;
                }
            }
        }
        JSONArray items = new JSONArray();
        for (int i = header + 1; i < totalLine; i++) {
            Map<String, String> cells = new LinkedHashMap<>();
            for (Chunk c : lines.get(i)) {
                String key = column(columns, c);
                // Blocks that fall into the same column are joined with a space, in left-to-right
                // order.
                cells.merge(key, c.text.trim(), (a, b) -> a + " " + b);
            }
            // Only rows with an amount cell become items. A row holding nothing but a goods-name
            // cell is appended to the previous item's name without a separator, and any other row
            // is dropped.
            if (cells.containsKey("detailAmount")) {
                JSONObject item = new JSONObject(true);
                for (Map.Entry<String, String> cell : cells.entrySet()) {
                    String key = cell.getKey();
                    // Numeric columns go through money, which yields null rather than failing when
                    // the cell text is not a number.
                    boolean number = "num".equals(key) || "unitPrice".equals(key) || "detailAmount".equals(key)
                            || "taxAmount".equals(key);
                    item.put(key, number ? money(cell.getValue()) : cell.getValue());
                }
                items.add(item);
            } else if (cells.size() == 1 && cells.containsKey("goodsName") && !items.isEmpty()) {
                // 名称过长折行
                JSONObject last = items.getJSONObject(items.size() - 1);
                last.put("goodsName", last.getString("goodsName") + cells.get("goodsName"));
            }
        }
        return items;
    }

    /** 与文字块水平距离最近的栏目 */
    private static String column(Map<String, double[]> columns, Chunk c) {
        // The gap is 0 when the block's center lies inside a column's span, and otherwise the
        // distance to the nearer edge. Ties go to the column whose middle is nearer. E.g. center
        // 105 with spans [90,100] and [110,130] gives gaps 5 and 5, middles 10 and 15 away, so the
        // first wins. With no columns the result is null.
        double center = (c.x0 + c.x1) / 2;
        String best = null;
        double bestGap = Double.MAX_VALUE;
        double bestCenter = Double.MAX_VALUE;
        for (Map.Entry<String, double[]> col : columns.entrySet()) {
            double[] r = col.getValue();
            double gap = Math.max(0, Math.max(r[0] - center, center - r[1]));
            double toCenter = Math.abs(center - (r[0] + r[1]) / 2);
            if (gap < bestGap || (gap == bestGap && toCenter < bestCenter)) {
                best = col.getKey();
                bestGap = gap;
                bestCenter = toCenter;
            }
        }
        return best;
    }

    /** 行内各处标签后的值 */
    private static List<String> valuesAfter(List<Chunk> line, Pattern label) {
        List<String> values = new ArrayList<>(2);
        // Up to three blocks are joined by spaces and tested, so a label split over blocks such as
        // "纳税人" and "识别号:" still matches; ends records where each block stops in that text.
        int i = 0;
        while (i < line.size()) {
            StringBuilder sb = new StringBuilder();
            List<Integer> ends = new ArrayList<>(3);
            for (int k = i; k < Math.min(line.size(), i + 3); k++) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(line.get(k).text);
                ends.add(sb.length());
            }
            Matcher m = label.matcher(sb);
            if (!m.lookingAt()) {
                i++;
                continue;
            }
            int k = 0;
            // k becomes the block in which the label ends, and the text after the label in that
            // block is the value.
            while (k < ends.size() - 1 && m.end() > ends.get(k)) {
                k++;
            }
            String rest = m.end() < ends.get(k) ? sb.substring(m.end(), ends.get(k)).trim() : "";
            int chunk = i + k;
            // When the label fills its block, the next block is the value unless it is a label
            // itself; e.g. "名称:" then "X" gives X, while "名称:" then "纳税人识别号:" gives an empty
            // value.
            if (rest.isEmpty() && chunk + 1 < line.size() && !isLabel(line.get(chunk + 1).text)) {
                rest = line.get(chunk + 1).text.trim();
                chunk++;
            }
            // Empty values are still added so that buyer and seller keep their positions; putAt
            // skips them.
            values.add(rest);
            // Scanning resumes after the value block, so a second label in the same line yields a
            // second value.
            i = chunk + 1;
        }
        return values;
    }

    private static boolean isLabel(String text) {
        // Besides the two known labels, any block ending in a half- or full-width colon counts as
        // a label, so another field's label is never taken as a value.
        return NAME_LABEL.matcher(text).lookingAt() || TAX_NO_LABEL.matcher(text).lookingAt()
                || text.trim().endsWith(":") || text.trim().endsWith("：");
    }

    /** 字号最大的含“发票”的文字为标题 */
    private static String title(List<List<Chunk>> lines) {
        Chunk best = null;
        for (List<Chunk> line : lines) {
            for (Chunk c : line) {
                // Only a strictly larger size wins, so among equal sizes the first in reading
                // order is kept.
                if (c.text.contains("发票") && (best == null || c.size > best.size)) {
                    best = c;
                }
            }
        }
        return best == null ? null : squeeze(best.text);
    }

    /** 文字按基线分行，行内按横坐标排列并把相邻的合成块 */
    private List<List<Chunk>> lines() {
        List<Chunk> sorted = new ArrayList<>(runs);
        // Sorting by baseline and then by x puts the runs in reading order before rows are cut.
        sorted.sort(Comparator.comparingDouble((Chunk c) -> c.y).thenComparingDouble(c -> c.x0));
        List<List<Chunk>> rows = new ArrayList<>();
        List<Chunk> row = null;
        double rowY = 0;
        double rowSize = 0;
        for (Chunk c : sorted) {
            // A run starts a new row when its baseline is more than 0.35 of the larger font size
            // away from the row's first baseline, e.g. size 10 allows 3.5 units. The reference is
            // the row's first run, not the previous one.
            if (row == null || Math.abs(c.y - rowY) > 0.35 * Math.max(rowSize, c.size)) {
                row = new ArrayList<>();
                rows.add(row);
                rowY = c.y;
                rowSize = c.size;
            }
            row.add(c);
        }
        List<List<Chunk>> lines = new ArrayList<>(rows.size());
        for (List<Chunk> r : rows) {
            r.sort(Comparator.comparingDouble(c -> c.x0));
            List<Chunk> line = new ArrayList<>();
            Chunk cur = null;
            for (Chunk c : r) {
                double gap = cur == null ? 0 : c.x0 - cur.x1;
                // A run that starts well inside the current block, overlapping by more than 0.3 of
                // its size, is dropped when the block already ends with its text, so text drawn
                // twice in the same place is read once.
                if (cur != null && gap < -0.3 * c.size && cur.text.endsWith(c.text)) {
                    continue;
                }
                // Runs closer than 0.6 of the larger size join the current block, and a space goes
                // in only when the gap exceeds 0.2 of the size. At size 10, a gap of 1 joins
                // without a space, 4 joins with a space and 7 starts a new block.
                if (cur != null && gap <= 0.6 * Math.max(cur.size, c.size)) {
                    cur = new Chunk(cur.text + (gap > 0.2 * c.size ? " " : "") + c.text, cur.x0, Math.max(cur.x1, c.x1),
                            cur.y, Math.max(cur.size, c.size));
                    line.set(line.size() - 1, cur);
                } else {
                    cur = new Chunk(c.text, c.x0, c.x1, c.y, c.size);
                    line.add(cur);
                }
            }
            lines.add(line);
        }
        return lines;
    }

    private static void putFirst(JSONObject invoice, String key, Pattern pattern, String text) {
        if (!invoice.containsKey(key)) {
            Matcher m = pattern.matcher(text);
            if (m.find()) {
                invoice.put(key, m.group(1));
            }
        }
    }

    private static void putAt(JSONObject invoice, String key, List<String> values, int index, boolean code) {
        if (values.size() > index && !values.get(index).isEmpty()) {
            // Empty values are never written, so a missing field stays absent rather than blank.
            invoice.put(key, code ? values.get(index).replaceAll("\\s", "").toUpperCase() : values.get(index));
        }
    }

    private static BigDecimal money(String text) {
        // Whitespace, both yen signs and thousands commas are removed; text that is still not a
        // number, e.g. "abc", gives null instead of an exception.
        String t = text.replaceAll("[\\s¥￥,]", "");
        try {
            return new BigDecimal(t);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String squeeze(List<Chunk> line) {
        StringBuilder sb = new StringBuilder();
        for (Chunk c : line) {
            sb.append(c.text);
        }
        return squeeze(sb.toString());
    }

    private static String squeeze(String text) {
        // Removes ASCII whitespace and the ideographic space U+3000, so text spaced out for layout
        // compares equal to the plain label.
        return text.replaceAll("[\\s\\u3000]", "");
    }

    private static String spaced(String label) {
        StringBuilder sb = new StringBuilder();
        for (char ch : label.toCharArray()) {
            if (sb.length() > 0) {
                sb.append("\\s*");
            }
            // Each character is quoted, so the label matches literally, with optional whitespace
            // between characters.
            sb.append(Pattern.quote(String.valueOf(ch)));
        }
        return sb.toString();
    }

    private static Pattern label(String label) {
        return Pattern.compile("^" + spaced(label) + "\\s*[:：]?\\s*");
    }

    /**
     * One positioned text run or merged block, which is never changed after construction; merging
     * in lines() always makes a new instance.
     */
    private static final class Chunk {
        private final String text;
        private final double x0;
        private final double x1;
        private final double y;
        private final double size;

        private Chunk(String text, double x0, double x1, double y, double size) {
            this.text = text;
            this.x0 = x0;
            this.x1 = x1;
            this.y = y;
            this.size = size;
        }
    }
}
