/*
 * Reads VAT electronic invoices out of a PDF one page at a time. For each page, a PDFTextStripper
 * limited to that page feeds every glyph into a fresh InvoiceTextReader, and its read() gives that
 * page's invoice or null. A page whose invoice number and code match the previous invoice is
 * folded into it by mergePage, so an invoice printed across several pages comes out as one JSON
 * object. A load or parse IOException is logged, and the invoices collected before it are still
 * returned.
 */
package kd.imc.rim.file.pdfanalysis;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 电子发票 PDF 的票面解析
 */
public class PdfUtil {

    private static final Log LOGGER = LogFactory.getLog(PdfUtil.class);

    private PdfUtil() {
    }

    /**
     * 逐页读出 PDF 上的增值税电子发票：发票代码、号码、开票日期、校验码、购销双方名称与纳税人识别号、金额、税额、
     * 价税合计和明细（items）。同一张发票跨页时（后页印着同一发票号码）明细并入前一张。没有发票的页跳过；
     * 不是 PDF 时返回空数组。
     */
    public static JSONArray getAllDigitalVatInvoiceByPages(byte[] bytes) {
        JSONArray invoices = new JSONArray();
        if (bytes == null || bytes.length == 0) {
            return invoices;
        }
        try (PDDocument doc = PDDocument.load(bytes)) {
            // Pages are counted from 1 here because PDFTextStripper's start and end page settings
            // are 1-based.
            for (int page = 1; page <= doc.getNumberOfPages(); page++) {
                JSONObject invoice = readPage(doc, page);
                if (invoice == null) {
                    continue;
                }
                JSONObject last = invoices.isEmpty() ? null : invoices.getJSONObject(invoices.size() - 1);
                // Only the last collected invoice is compared. An invoice that reappears after a
                // different one is added as a new entry. Codes go through String.valueOf, so two
                // pages that both lack a code compare equal as "null".
                if (last != null && invoice.getString("invoiceNo").equals(last.getString("invoiceNo"))
                        && String.valueOf(invoice.get("invoiceCode")).equals(String.valueOf(last.get("invoiceCode")))) {
                    mergePage(last, invoice);
                } else {
                    invoices.add(invoice);
                }
            }
        } catch (IOException e) {
            LOGGER.info("PDF解析失败：" + e.getMessage());
        }
        return invoices;
    }

    private static JSONObject readPage(PDDocument doc, int page) throws IOException {
        InvoiceTextReader reader = new InvoiceTextReader();
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void processTextPosition(TextPosition text) {
                // Each glyph is passed as its left x, its right x (left plus width), its y, all in
                // the text direction, and its font size in points.
                reader.add(text.getUnicode(), text.getXDirAdj(), text.getXDirAdj() + text.getWidthDirAdj(), text.getYDirAdj(),
                        text.getFontSizeInPt());
            }
        };
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        // The text returned by getText is discarded; the reader is filled only through the
        // processTextPosition callbacks.
        stripper.getText(doc);
        return reader.read();
    }

    /**
     * Items from the later page are appended to the earlier list, or adopted if the earlier
     * invoice had none. Other keys only fill gaps, so header values from the first page always
     * win.
     */
    private static void mergePage(JSONObject invoice, JSONObject next) {
        JSONArray items = invoice.getJSONArray("items");
        JSONArray more = next.getJSONArray("items");
        if (items == null) {
            invoice.put("items", more);
        } else if (more != null) {
            items.addAll(more);
        }
        for (String key : next.keySet()) {
            invoice.putIfAbsent(key, next.get(key));
        }
    }
}
