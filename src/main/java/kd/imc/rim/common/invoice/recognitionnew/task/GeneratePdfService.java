/*
 * Rebuilds a printable invoice from stored ledger data when no original file is at hand.
 * generatePdf loads the rim_invoice row by serial number and, when the invoice type maps to a type
 * entity, the matching type-table row too. draw lays both out on one 680×400 point page with iText
 * and returns the bytes. generatePdf then uploads the PDF, renders its first page to a JPEG and
 * uploads that as well. All text goes through the nested Page helper, which takes coordinates
 * measured from the top of the page and switches font between ASCII and other characters, so
 * callers never convert to PDF's bottom-up coordinates.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.itextpdf.io.font.constants.StandardFonts;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.file.model.FileConvertResult;
import kd.imc.rim.file.utils.ConvertSupport;

/**
 * 按发票数据（发票主表与类型表的明细）生成底账 PDF 及其图片
 */
public class GeneratePdfService {

    private static final Log LOGGER = LogFactory.getLog(GeneratePdfService.class);

    /** 页面宽高（点），与电子发票版面相同 */
    private static final float WIDTH = 680f;
    private static final float HEIGHT = 400f;
    private static final float SIZE = 9f;
    /** 明细各栏的横坐标：名称、规格型号、单位、数量、单价、金额、税率、税额 */
    private static final float[] COLUMN_X = { 40, 200, 260, 300, 350, 420, 490, 560 };
    /**
     * Detail-row field names, index-aligned with COLUMN_X and with the header texts in draw; all
     * three must keep the same order and length of eight.
     */
    private static final String[] ITEM_FIELDS = { "goods_name", "spec_model", "unit", "num", "unit_price", "detail_amount",
            "tax_rate", "tax_amount" };

    private GeneratePdfService() {
    }

    /**
     * @param tenantNo 租户编号（生成的文件名前缀）
     * @param invoiceType 系统发票类型编码，明细取该类型的类型表
     * @return 底账 PDF 与图片的地址（图片同时为快照）；发票不存在、没有发票号码或生成失败时为 null
     */
    public static FileConvertResult generatePdf(String tenantNo, String serialNo, long invoiceType) {
        DynamicObject main = BusinessDataServiceHelper.loadSingle("rim_invoice", new QFilter[] { new QFilter("serial_no", "=", serialNo) });
        // A missing row or a row without an invoice number ends here with null, before anything is
        // drawn or uploaded.
        if (main == null || main.getString("invoice_no").isEmpty()) {
            LOGGER.info("生成底账失败，发票不存在或没有发票号码：" + serialNo);
            return null;
        }
        // getEntity gives the type-table entity for the invoice type; when it is null no detail is
        // loaded and the page is drawn without item rows.
        String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
        DynamicObject detail = entity == null ? null
                : BusinessDataServiceHelper.loadSingle(entity, new QFilter[] { new QFilter("serial_no", "=", serialNo) });
        try {
            byte[] pdf = draw(main, detail, invoiceType);
            // File base name is "T01_S99" for tenant T01 and serial S99, or just the serial when
            // tenantNo is null; the PDF and JPEG share it and differ only in extension and
            // directory.
            String name = (tenantNo == null ? "" : tenantNo + "_") + serialNo;
            String pdfUrl = FileUploadUtils.uploadBytes(FileUploadUtils.getInvoiceDir("invoice") + name + ".pdf", name + ".pdf", pdf);
            // The snapshot is rendered from the freshly built bytes at page index 0, so it matches
            // the uploaded PDF.
            byte[] jpg = ConvertSupport.pdfPageToJpeg(pdf, 0, ConvertSupport.SNAPSHOT_DPI, ConvertSupport.SNAPSHOT_QUALITY);
            String imageUrl = FileUploadUtils.uploadBytes(FileUploadUtils.getInvoiceDir("snap") + name + ".jpg", name + ".jpg", jpg);
            // An empty URL from either upload counts as failure, even though the PDF may already
            // be stored by then.
            if (pdfUrl.isEmpty() || imageUrl.isEmpty()) {
                return null;
            }
            // The JPEG URL fills both the image slot and the snapshot slot of the result.
            return new FileConvertResult(pdfUrl, imageUrl, imageUrl);
        } catch (IOException | RuntimeException e) {
            // Drawing, conversion and upload errors are logged with the serial number and reported
            // as null, never rethrown.
            LOGGER.error("生成底账失败：" + serialNo, e);
            return null;
        }
    }

    /**
     * Draws the invoice face into an in-memory PDF: frame and rule lines, type title, header
     * fields, buyer, up to three item rows, totals and seller.
     */
    private static byte[] draw(DynamicObject main, DynamicObject detail, long invoiceType) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the PdfDocument at the end of this block writes the finished PDF into out, so
        // out.toByteArray() has to come after the block or the bytes would be incomplete.
        try (PdfDocument pdf = new PdfDocument(new PdfWriter(out))) {
            PdfCanvas canvas = new PdfCanvas(pdf.addNewPage(new PageSize(WIDTH, HEIGHT)));
            // One CJK font (STSong-Light with the UniGB-UCS2-H encoding) and standard Helvetica;
            // Page picks between them for each run of characters.
            Page page = new Page(canvas, PdfFontFactory.createFont("STSong-Light", "UniGB-UCS2-H", false),
                    PdfFontFactory.createFont(StandardFonts.HELVETICA));
            // rectangle takes the lower-left corner, so y = 400 − 340 = 60 with height 245 gives a
            // frame from 95 to 340 points below the top edge.
            canvas.setLineWidth(0.6f).rectangle(25, HEIGHT - 340, 630, 245).stroke();
            // Horizontal rules are given as distances from the top and flipped to PDF coordinates.
            for (float y : new float[] { 168, 228, 248, 270 }) {
                canvas.moveTo(25, HEIGHT - y).lineTo(655, HEIGHT - y).stroke();
            }
            InputInvoiceTypeEnum type = InputInvoiceTypeEnum.getInvoiceType(invoiceType);
            // Unknown types fall back to a generic localized title.
            String title = type == null ? ResManager.loadKDString("发票", "GeneratePdfService_0", "imc-rim-common") : type.getName();
            // Rough centering around x = 340 at about 8 points per character: a 4-character title
            // starts at 340 − 32 = 308.
            page.text(340 - title.length() * 8, 42, 16, title);
            page.text(230, 62, SIZE, ResManager.loadKDString("（根据发票底账数据生成）", "GeneratePdfService_1", "imc-rim-common"));
            page.label(455, 510, 40, "发票代码:", main.getString("invoice_code"));
            page.label(455, 510, 55, "发票号码:", main.getString("invoice_no"));
            Date date = main.getDate("invoice_date");
            page.label(455, 510, 70, "开票日期:", date == null ? "" : new SimpleDateFormat("yyyy年MM月dd日").format(date));
            page.label(455, 510, 85, "校 验 码:", main.getString("check_code"));
            page.text(32, 115, SIZE, "购买方");
            page.label(70, 145, 120, "名    称:", main.getString("buyer_name"));
            page.label(70, 145, 140, "纳税人识别号:", main.getString("buyer_tax_no"));
            String[] header = { "货物或应税劳务、服务名称", "规格型号", "单 位", "数 量", "单 价", "金 额", "税率", "税 额" };
            for (int i = 0; i < header.length; i++) {
                page.text(COLUMN_X[i], 180, SIZE, header[i]);
            }
            DynamicObjectCollection items = detail == null || !detail.containsProperty("items") ? null
                    : detail.getDynamicObjectCollection("items");
            // Rows start at 196 and step by 14, and the y < 226 bound allows only 196, 210 and
            // 224. At most three items fit above the 228 rule, and any further items are not
            // drawn.
            float y = 196;
            for (int r = 0; items != null && r < items.size() && y < 226; r++, y += 14) {
                DynamicObject item = items.get(r);
                for (int i = 0; i < ITEM_FIELDS.length; i++) {
                    // Unit and quantity (indexes 2 and 3) are nudged 2 points right of their
                    // headers.
                    page.text(COLUMN_X[i] + (i == 2 || i == 3 ? 2 : 0), y, SIZE, cell(item, ITEM_FIELDS[i]));
                }
            }
            page.text(90, 240, SIZE, "合    计");
            // Totals come from the main table rather than from summing the drawn items; a null
            // amount prints as 0.00.
            page.text(COLUMN_X[5], 240, SIZE, "￥" + money(main.getBigDecimal("invoice_amount")));
            page.text(COLUMN_X[7], 240, SIZE, "￥" + money(main.getBigDecimal("total_tax_amount")));
            page.text(40, 260, SIZE, "价税合计");
            page.text(460, 260, SIZE, "（小写）￥" + money(main.getBigDecimal("total_amount")));
            page.text(32, 285, SIZE, "销售方");
            page.label(70, 145, 290, "名    称:", main.getString("saler_name"));
            page.label(70, 145, 310, "纳税人识别号:", main.getString("saler_tax_no"));
            page.label(400, 430, 290, "备注:", main.getString("remark"));
        }
        return out.toByteArray();
    }

    /**
     * Formats one detail value as cell text; a null value gives an empty cell.
     */
    private static String cell(DynamicObject item, String field) {
        Object v = item.get(field);
        if (v == null) {
            return "";
        }
        if ("tax_rate".equals(field)) {
            try {
                // Rates below 1 are read as fractions: "0.13" becomes "13%" and "0.060" becomes
                // "6%". Values of 1 or more, such as "13", and unparsable text are printed as
                // stored.
                BigDecimal rate = new BigDecimal(v.toString().trim());
                return rate.compareTo(BigDecimal.ONE) < 0 ? rate.movePointRight(2).stripTrailingZeros().toPlainString() + "%"
                        : v.toString();
            } catch (NumberFormatException e) {
                return v.toString();
            }
        }
        if (v instanceof BigDecimal || v instanceof Number) {
            BigDecimal n = new BigDecimal(v.toString());
            // Quantities drop trailing zeros (2.000 → "2"); every other number prints as money
            // with two decimals.
            return "num".equals(field) ? n.stripTrailingZeros().toPlainString() : money(n);
        }
        return v.toString();
    }

    private static String money(BigDecimal amount) {
        // Two decimals, rounded half up: 12.345 → "12.35", and null → "0.00".
        return (amount == null ? BigDecimal.ZERO : amount).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** 在页面上写字，纵坐标自页面顶部量起；汉字用宋体，其余用 Helvetica */
    private static final class Page {
        private final PdfCanvas canvas;
        private final PdfFont cjk;
        private final PdfFont latin;

        private Page(PdfCanvas canvas, PdfFont cjk, PdfFont latin) {
            this.canvas = canvas;
            this.cjk = cjk;
            this.latin = latin;
        }

        /**
         * Splits the string into maximal runs of ASCII (below 0x80) and non-ASCII characters and
         * writes each run in its own text block, advancing left by the run's width in its font.
         * For example, "（小写）￥12.00" gives a five-character CJK run followed by the Helvetica run
         * "12.00" placed right after it. Empty text writes nothing.
         */
        private void text(float x, float top, float size, String text) {
            float left = x;
            int i = 0;
            while (i < text.length()) {
                boolean ascii = text.charAt(i) < 0x80;
                int j = i + 1;
                while (j < text.length() && (text.charAt(j) < 0x80) == ascii) {
                    j++;
                }
                String run = text.substring(i, j);
                PdfFont font = ascii ? latin : cjk;
                // HEIGHT − top turns the top-based coordinate into PDF's bottom-up y.
                canvas.beginText().setFontAndSize(font, size).moveText(left, HEIGHT - top).showText(run).endText();
                left += font.getWidth(run, size);
                i = j;
            }
        }

        /** 值为空时不写 */
        private void label(float x, float valueX, float top, String label, String value) {
            // The label and the value share the baseline top; the label goes at x and the value at
            // valueX.
            if (value != null && !value.isEmpty()) {
                text(x, top, SIZE, label);
                text(valueX, top, SIZE, value);
            }
        }
    }
}
