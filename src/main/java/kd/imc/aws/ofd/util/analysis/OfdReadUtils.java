/*
 * Turns an OFD invoice into the same field map that the PDF parser produces. readData opens the
 * bytes and indexes the content of every text object by its ID across the whole document. It then
 * feeds each glyph run of page one, with an estimated box, into InvoiceTextReader, whose read
 * result becomes the base map. readTags next walks the document's custom tag files and, for each
 * element listed in TAGS, replaces the field with the tag's text after normalize. Only a map that
 * carries an invoiceNo is returned.
 */
package kd.imc.aws.ofd.util.analysis;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.ofdrw.core.basicStructure.pageObj.layer.block.TextObject;
import org.ofdrw.core.basicType.ST_Box;
import org.ofdrw.core.basicType.ST_Loc;
import org.ofdrw.core.customTags.CustomTag;
import org.ofdrw.core.customTags.CustomTags;
import org.ofdrw.core.text.TextCode;
import org.ofdrw.reader.ContentExtractor;
import org.ofdrw.reader.OFDReader;
import org.ofdrw.reader.ResourceLocator;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.file.pdfanalysis.InvoiceTextReader;
import kd.imc.rim.file.utils.ConvertSupport;

/**
 * OFD 电子发票的票面数据
 */
public class OfdReadUtils {

    private static final Log LOGGER = LogFactory.getLog(OfdReadUtils.class);

    /** 发票自定义标签（元素名）与发票字段 */
    private static final Map<String, String> TAGS = new HashMap<>(16);

    /**
     * Year, month and day as digit groups separated by up to two non-digits, so dash-separated and
     * character-separated dates both match; normalize pads month and day to two digits.
     */
    private static final Pattern DATE = Pattern.compile("(\\d{4})\\D{0,2}(\\d{1,2})\\D{0,2}(\\d{1,2})");
    /**
     * Optional minus, digits with thousands commas, optional fraction: for a value such as
     * "¥1,234.50" the first match is "1,234.50", which normalize turns into 1234.50.
     */
    private static final Pattern AMOUNT = Pattern.compile("-?[\\d,]+(?:\\.\\d+)?");

    static {
        // Keys are tag element names and values are output field names; readTag ignores any
        // element not listed here but still descends into its children.
        TAGS.put("InvoiceCode", "invoiceCode");
        TAGS.put("InvoiceNo", "invoiceNo");
        TAGS.put("IssueDate", "invoiceDate");
        TAGS.put("InvoiceCheckCode", "checkCode");
        TAGS.put("BuyerName", "buyerName");
        TAGS.put("BuyerTaxID", "buyerTaxNo");
        TAGS.put("SellerName", "salerName");
        TAGS.put("SellerTaxID", "salerTaxNo");
        TAGS.put("TaxExclusiveTotalAmount", "invoiceAmount");
        TAGS.put("TaxTotalAmount", "totalTaxAmount");
        TAGS.put("TaxInclusiveTotalAmount", "totalAmount");
    }

    private OfdReadUtils() {
    }

    /**
     * 读出 OFD 发票的票面字段（与 PDF 发票解析的字段同名，含明细 items）：先按第一页的文字版面读，
     * 文件带发票自定义标签时以标签所指的内容为准。不是 OFD 或没有发票号码时返回 null。
     */
    public static Object readData(byte[] bytes) {
        try (OFDReader reader = ConvertSupport.openOfd(bytes)) {
            ContentExtractor extractor = new ContentExtractor(reader);
            Map<String, String> texts = new HashMap<>(64);
            // The ID map covers every page, so a tag's ObjectRef can point at text anywhere, while
            // only page one is laid out below.
            for (TextObject text : extractor.extractAllTextObject()) {
                texts.put(text.getID().toString(), content(text));
            }
            InvoiceTextReader page = new InvoiceTextReader();
            if (reader.getNumberOfPages() > 0) {
                for (TextObject text : extractor.getPageTextObject(1)) {
                    addText(page, text);
                }
            }
            JSONObject invoice = page.read();
            // An empty ordered map lets the tag data alone still produce a result when the layout
            // read finds nothing.
            if (invoice == null) {
                invoice = new JSONObject(true);
            }
            // Runs after the layout read, so a tag value replaces the layout value for the same
            // field.
            readTags(reader, texts, invoice);
            // Null is returned both for parse failures and for files where neither source yields
            // an invoice number.
            return invoice.getString("invoiceNo") == null ? null : invoice;
        } catch (IOException | DocumentException | RuntimeException e) {
            LOGGER.info("OFD解析失败：" + e.getMessage());
            return null;
        }
    }

    private static void addText(InvoiceTextReader page, TextObject text) {
        ST_Box box = text.getBoundary();
        // A missing font size falls back to 3.5.
        double size = text.getSize() == null ? 3.5 : text.getSize();
        double x = 0;
        double y = 0;
        // X and Y carry over from the previous code when absent, and x advances by the estimated
        // width, so a run without its own X continues right after the previous one; at size 3.5,
        // "AB" advances x by 3.85.
        for (TextCode code : text.getTextCodes()) {
            x = code.getX() == null ? x : code.getX();
            y = code.getY() == null ? y : code.getY();
            String s = code.getContent();
            // Code positions are relative to the text object's boundary, so its top-left corner is
            // added to get page coordinates.
            double left = box.getTopLeftX() + x;
            page.add(s, left, left + width(s, size), box.getTopLeftY() + y, size);
            x += width(s, size);
        }
    }

    /** 估算的文字宽度：汉字一个字号，其他半个字号多 */
    private static double width(String s, double size) {
        double w = 0;
        // Code points from 0x2E80 upward count one full size and others count 0.55 of it: at size
        // 3.5, "发票12" is 3.5 + 3.5 + 1.925 + 1.925 = 10.85 wide.
        for (char ch : s.toCharArray()) {
            w += ch >= 0x2E80 ? size : 0.55 * size;
        }
        return w;
    }

    private static String content(TextObject text) {
        StringBuilder sb = new StringBuilder();
        for (TextCode code : text.getTextCodes()) {
            sb.append(code.getContent());
        }
        return sb.toString();
    }

    private static void readTags(OFDReader reader, Map<String, String> texts, JSONObject invoice)
            throws IOException, DocumentException {
        ST_Loc tagsLoc = reader.cdDefaultDoc().getCustomTags();
        // Without a custom tags entry the layout result stands unchanged.
        if (tagsLoc == null) {
            return;
        }
        ResourceLocator locator = reader.getResourceLocator();
        String tagsPath = locator.toAbsolutePath(tagsLoc);
        CustomTags tags = locator.get(tagsPath, CustomTags::new);
        // A relative FileLoc is resolved against the directory of the tags file: with tagsPath
        // "/Doc_0/Tags/CustomTags.xml" the base is "/Doc_0/Tags/", and loc "Tag.xml" becomes
        // "/Doc_0/Tags/Tag.xml"; an absolute location is used as given.
        String base = tagsPath.substring(0, tagsPath.lastIndexOf('/') + 1);
        for (CustomTag tag : tags.getCustomTags()) {
            String loc = tag.getFileLoc().toString();
            // The identity mapper hands back the tag file's root element unchanged.
            Element root = locator.get(loc.startsWith("/") ? loc : base + loc, e -> e);
            readTag(root, texts, invoice);
        }
    }

    private static void readTag(Element element, Map<String, String> texts, JSONObject invoice) {
        String key = TAGS.get(element.getName());
        if (key != null) {
            String value = tagText(element, texts);
            // An empty value leaves the layout value in place instead of blanking it.
            if (!value.isEmpty()) {
                invoice.put(key, normalize(key, value));
            }
        }
        // Recurses into all children, so a matching element that is nested or appears later
        // overwrites an earlier value for the same field.
        for (Element child : element.elements()) {
            readTag(child, texts, invoice);
        }
    }

    /** 标签的值：引用的文字对象的内容，没有引用时为标签文字 */
    private static String tagText(Element element, Map<String, String> texts) {
        List<Element> refs = element.elements("ObjectRef");
        if (refs.isEmpty()) {
            return element.getTextTrim();
        }
        StringBuilder sb = new StringBuilder();
        for (Element ref : refs) {
            // Unknown object IDs are skipped, so a tag whose references all miss yields an empty
            // string, which readTag ignores.
            String text = texts.get(ref.getTextTrim());
            if (text != null) {
                sb.append(text);
            }
        }
        return sb.toString().trim();
    }

    private static Object normalize(String key, String value) {
        if ("invoiceDate".equals(key)) {
            Matcher m = DATE.matcher(value);
            // The raw string is kept when no date pattern is found.
            return m.find() ? String.format("%s-%02d-%02d", m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)))
                    : value;
        }
        if (key.endsWith("Amount")) {
            Matcher m = AMOUNT.matcher(value);
            return m.find() ? new BigDecimal(m.group().replace(",", "")) : value;
        }
        // Code, number, check code and tax numbers lose all whitespace, so digits split by spaces
        // join up.
        if ("checkCode".equals(key) || key.endsWith("TaxNo") || "invoiceCode".equals(key) || "invoiceNo".equals(key)) {
            return value.replaceAll("\\s", "");
        }
        return value;
    }
}
