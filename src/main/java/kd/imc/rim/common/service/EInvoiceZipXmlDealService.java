/*
 * Turns XML invoice files into invoice records and hands them to RecognitionCheckHelper to be
 * checked and saved. analysisAndCheckSave reads the file bytes and either unpacks a ZIP with
 * readZip or treats the bytes as one XML. Both paths go through addInvoice, which calls parse to
 * pull header fields and item rows out of the XML, then tags the record with file urls, hash and
 * type. The HEADER and ITEM tables decide which XML elements fill which invoice keys. parse is
 * package-visible and is also used by ElectAccVoucherService for XML embedded in PDF and OFD
 * files.
 */
package kd.imc.rim.common.service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * XML 格式的数电发票（单个 XML 或含 XML 的 ZIP 包）：解析票面数据，查验并保存
 */
public class EInvoiceZipXmlDealService {

    private static final Log LOGGER = LogFactory.getLog(EInvoiceZipXmlDealService.class);

    /** 没有可解析的发票 XML */
    public static final String NO_INVOICE = "0310";

    /** XML 元素与发票字段 */
    private static final String[][] HEADER = { { "InvoiceNumber", "invoiceNo" }, { "EIid", "invoiceNo" },
            { "IssueTime", "invoiceDate" }, { "RequestTime", "invoiceDate" }, { "BuyerName", "buyerName" },
            { "BuyerIdNum", "buyerTaxNo" }, { "SellerName", "salerName" }, { "SellerIdNum", "salerTaxNo" },
            { "TotalAmWithoutTax", "invoiceAmount" }, { "TotalTaxAm", "totalTaxAmount" },
            { "TotalTax-includedAmount", "totalAmount" }, { "Remark", "remark" } };
    /**
     * Each pair maps an element's local name, in any namespace, to an item key; parse keeps
     * goodsName, specModel, unit and taxRate as text and turns the rest into numbers.
     */
    private static final String[][] ITEM = { { "ItemName", "goodsName" }, { "SpecMod", "specModel" }, { "MeaUnits", "unit" },
            { "Quantity", "num" }, { "UnPrice", "unitPrice" }, { "Amount", "detailAmount" }, { "TaxRate", "taxRate" },
            { "ComTaxAm", "taxAmount" } };

    private EInvoiceZipXmlDealService() {
    }

    /**
     * @param fileUrl 文件地址（临时文件或文件服务器）
     * @param orgId 采集组织
     * @param businessParam 采集参数
     * @param collectType 采集方式，可为空
     * @return errcode（0000 成功，0310 文件中没有发票 XML），data 为查验保存后的发票
     */
    public static JSONObject analysisAndCheckSave(String fileUrl, String fileName, Long orgId, JSONObject businessParam,
            Object collectType) {
        // A null result leaves the invoice list empty and leads to NO_INVOICE.
        byte[] bytes = RecognitionCheckHelper.readFile(fileUrl);
        List<JSONObject> invoices = new ArrayList<>(2);
        try {
            // Only a .zip file name, in any letter case, takes the ZIP path; any other name,
            // including null, is parsed directly as XML.
            if (bytes != null && fileName != null && fileName.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                readZip(bytes, invoices);
            } else if (bytes != null) {
                addInvoice(bytes, fileName, fileUrl, invoices);
            }
        } catch (IOException e) {
            LOGGER.info("电子发票文件读取失败：" + fileName + " " + e.getMessage());
        }
        if (invoices.isEmpty()) {
            return ResultContant.createJSONObject(NO_INVOICE,
                    ResManager.loadKDString("文件中没有可解析的电子发票XML", "EInvoiceZipXmlDealService_0", "imc-rim-common"));
        }
        // The caller's businessParam is cloned so that adding org_id does not change it.
        JSONObject param = businessParam == null ? new JSONObject() : (JSONObject) businessParam.clone();
        if (orgId != null && orgId > 0) {
            param.put("org_id", orgId);
        }
        // Whatever list the helper returns becomes the data array, under a success code regardless
        // of the outcome for each invoice.
        List<JSONObject> saved = new RecognitionCheckHelper().checkInvoiceByRecognitionInfo(invoices, param, collectType);
        return ResultContant.createSuccessJSONObject(new JSONArray(new ArrayList<Object>(saved)));
    }

    /** ZIP 中每个 XML 为一张发票，同名的 PDF、OFD 作为它的版式文件 */
    private static void readZip(byte[] zip, List<JSONObject> invoices) throws IOException {
        // Entries are keyed by file name without folders, so a later entry of the same name in
        // another folder replaces an earlier one.
        Map<String, byte[]> entries = new HashMap<>(8);
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    String name = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
                    // Each whole entry is read into memory so that its layout partners can be
                    // looked up by name afterwards.
                    entries.put(name, IOUtils.toByteArray(in));
                }
            }
        }
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            String name = e.getKey();
            // Only .xml entries start invoices; PDF and OFD entries are used only as partners of
            // an XML with the same base name.
            if (!name.toLowerCase(Locale.ROOT).endsWith(".xml")) {
                continue;
            }
            int before = invoices.size();
            addInvoice(e.getValue(), name, null, invoices);
            // The size check shows whether parse accepted this XML, and the new invoice sits at
            // index before. E.g. a.xml with a.pdf and a.ofd gets both pdfUrl and ofdUrl, and
            // fileType ends as "4" because ofd is tried last.
            if (invoices.size() > before) {
                // Dropping the four characters of ".xml" gives the base name; e.g. a.XML gives a,
                // and the partners are then looked up as a.pdf and a.ofd.
                String base = name.substring(0, name.length() - 4);
                JSONObject invoice = invoices.get(before);
                for (String type : new String[] { "pdf", "ofd" }) {
                    byte[] layout = entries.get(base + "." + type);
                    if (layout != null) {
                        invoice.put(type + "Url", store(layout, base + "." + type));
                        invoice.put("fileType", "pdf".equals(type) ? "1" : "4");
                    }
                }
            }
        }
    }

    /**
     * Parses one XML and adds it only if it is an invoice. fileType starts as "5" and readZip may
     * overwrite it with a layout type. A given fileUrl is reused; otherwise the bytes are uploaded
     * through store.
     */
    private static void addInvoice(byte[] xml, String fileName, String fileUrl, List<JSONObject> invoices) {
        JSONObject invoice = parse(xml);
        if (invoice == null) {
            return;
        }
        // fileHash is always the hash of the XML bytes, even when a layout file is attached later.
        String hash = FileConvertUtils.getSHA256(xml);
        invoice.put("xmlUrl", fileUrl == null ? store(xml, fileName) : fileUrl);
        invoice.put("fileType", "5");
        invoice.put("fileName", fileName);
        invoice.put("fileHash", hash);
        invoice.put("originalState", "1");
        invoices.add(invoice);
    }

    /**
     * Uploads into a folder under the invoice directory that is named by the content hash, so
     * identical bytes always map to the same path, e.g. <dir><hash>/a.pdf.
     */
    private static String store(byte[] bytes, String fileName) {
        String hash = FileConvertUtils.getSHA256(bytes);
        return FileUploadUtils.uploadBytes(FileUploadUtils.getInvoiceDir("invoice") + hash + "/" + fileName, fileName, bytes);
    }

    /** 发票 XML 的票面数据；不是发票 XML（没有发票号码）时为 null */
    static JSONObject parse(byte[] xml) {
        Document doc;
        try {
            // A document with a DOCTYPE fails to parse and so returns null. Namespace awareness is
            // needed for the "*" namespace lookups below.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            return null;
        }
        Element root = doc.getDocumentElement();
        // The true argument makes the object keep keys in insertion order.
        JSONObject invoice = new JSONObject(true);
        // HEADER lists fallbacks for the same key in order, and the first element with a value
        // wins; e.g. with both InvoiceNumber and EIid present, invoiceNo comes from InvoiceNumber.
        for (String[] field : HEADER) {
            String value = first(root, field[0]);
            if (value != null && !invoice.containsKey(field[1])) {
                invoice.put(field[1], value);
            }
        }
        // Without an invoice number the XML is not treated as an invoice.
        if (invoice.getString("invoiceNo") == null) {
            return null;
        }
        String date = invoice.getString("invoiceDate");
        // Keeps the first ten characters, e.g. yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd.
        if (date != null && date.length() > 10) {
            invoice.put("invoiceDate", date.substring(0, 10));
        }
        // Each amount becomes a BigDecimal, or null when the text cannot be parsed, which replaces
        // the original text.
        for (String amount : new String[] { "invoiceAmount", "totalTaxAmount", "totalAmount" }) {
            invoice.put(amount, number(invoice.getString(amount)));
        }
        // A LabelName containing 专用 gives the special type; any other label, or none, gives the
        // ordinary type.
        String label = first(root, "LabelName");
        InputInvoiceTypeEnum type = label != null && label.contains("专用") ? InputInvoiceTypeEnum.ELECTRIC_SPECIAL
                : InputInvoiceTypeEnum.ELECTRIC_ORDINARY;
        invoice.put("invoiceType", type.getAwsType());
        JSONArray items = new JSONArray();
        // Every IssuItemInformation element in the document becomes one item, in document order,
        // even an empty one.
        NodeList rows = root.getElementsByTagNameNS("*", "IssuItemInformation");
        for (int i = 0; i < rows.getLength(); i++) {
            Element row = (Element) rows.item(i);
            JSONObject item = new JSONObject(true);
            for (String[] field : ITEM) {
                // first searches only the descendants of this row, so item fields never come from
                // another row.
                String value = first(row, field[0]);
                if (value != null) {
                    boolean text = "goodsName".equals(field[1]) || "specModel".equals(field[1]) || "unit".equals(field[1])
                            || "taxRate".equals(field[1]);
                    item.put(field[1], text ? value : number(value));
                }
            }
            items.add(item);
        }
        invoice.put("items", items);
        return invoice;
    }

    /**
     * Returns the trimmed text of the first descendant with this local name whose text is not
     * blank, or null when there is none. Text content includes nested elements, so a container
     * element gives its children's text joined together.
     */
    private static String first(Element parent, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            String text = node.getTextContent() == null ? "" : node.getTextContent().trim();
            if (!text.isEmpty()) {
                return text;
            }
        }
        return null;
    }

    /**
     * Strips thousands separators before parsing, e.g. "1,234.50" gives 1234.50; any other
     * unparsable text gives null.
     */
    private static BigDecimal number(String value) {
        if (value == null) {
            return null;
        }
        try {
            return new BigDecimal(value.replace(",", "").trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
