/*
 * Runs PdfUtil over the PDF bytes to get one JSON object per invoice found, keeps only the first
 * unless isMore is set, and then maps each printed title to an entry of InputInvoiceTypeEnum.
 * typeOfTitle picks the entry by name, so a title containing several type names gets the most
 * specific one.
 */
package kd.imc.rim.common.utils.itextpdf;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.file.pdfanalysis.PdfUtil;

/**
 * 电子发票 PDF 的解析结果（带发票云的发票类型）
 */
public class ItextPdfUtils {

    private ItextPdfUtils() {
    }

    /**
     * 解析 PDF 上的发票。
     *
     * @param isMore 文件有多页时为 true：逐页解析出全部发票；为 false 时只取第一张
     * @return 发票票面字段，invoiceType 按票面标题定为发票云类型（标题不是已知发票名称时不设）
     */
    public static JSONArray analysis(byte[] pdf, boolean isMore) {
        JSONArray invoices = PdfUtil.getAllDigitalVatInvoiceByPages(pdf);
        // Trimming from the end keeps the first invoice, and an empty result stays empty.
        while (!isMore && invoices.size() > 1) {
            invoices.remove(invoices.size() - 1);
        }
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            InputInvoiceTypeEnum type = typeOfTitle(invoice.getString("title"));
            if (type != null) {
                invoice.put("invoiceType", type.getAwsType());
            }
        }
        return invoices;
    }

    /** 标题中含的最长的发票类型名称 */
    private static InputInvoiceTypeEnum typeOfTitle(String title) {
        if (title == null) {
            return null;
        }
        InputInvoiceTypeEnum best = null;
        for (InputInvoiceTypeEnum type : InputInvoiceTypeEnum.values()) {
            String name = type.getName();
            // Entries without getAwsType or a name are never chosen. When names "X" and "X Y" both
            // appear in a title, the longer one wins, and a tie in length keeps the earlier enum
            // constant.
            if (type.getAwsType() != null && name != null && title.contains(name)
                    && (best == null || name.length() > best.getName().length())) {
                best = type;
            }
        }
        return best;
    }
}
