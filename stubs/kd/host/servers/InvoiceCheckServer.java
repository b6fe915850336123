// Stand-in for the outside servers (not the real ones): the invoice cloud's invoice check (also the leqi channel's) and
// file recognition, computed from the request and the scenario's "servers"."fpy" data:
//   {"invoices": [ {...one issued invoice: invoiceType (cloud type), invoiceCode, invoiceNo, invoiceDate, invoiceAmount,
//                   totalTaxAmount, totalAmount, checkCode, buyerName, buyerTaxNo, salerName, salerTaxNo, items...} ]}
// A check looks the invoice up in that list by number (and code) and compares date, check code or amount; leqi also needs
// the buyer to be the asking tax no. A recognition reads the fields from the file it is sent: PDF and OFD invoices through
// the project's file classes, an overseas e-invoice in UBL XML by its elements; files other than layouts, XML and images
// are refused. Calls must carry a token of the cloud. The remote tenant of the multi-tenant split (TenantServer's token)
// recognises a file the same way and keeps the invoices among its own (servers.tenant.rim_invoice).
package kd.host.servers;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.host.OutsideServer;

public final class InvoiceCheckServer {

    static {
        OutsideServer.endpoint("/m3/check/invoice", (req, data) -> withClient(req, data, () -> check(req.json(), data, false)));
        OutsideServer.endpoint("/m3/check/leqi", (req, data) -> withClient(req, data, () -> check(req.json(), data, true)));
        OutsideServer.endpoint("/m5/recognition/file", (req, data) -> withClient(req, data, () -> recognize(req.json())));
        OutsideServer.endpoint("/kapi/app/rim/RecognitionCheckService/recognitionCheckInvoice",
                (req, data) -> TenantServer.withTenantToken(req, data, () -> remoteRecognize(req.json(), data)));
    }

    private InvoiceCheckServer() {
    }

    /** touched by Servers.start so the endpoints are registered */
    public static void register() {
        // the static block registers the endpoints
    }

    private static Object withClient(OutsideServer.Request req, JSONObject data, java.util.function.Supplier<Object> answer) {
        return InvoiceCloudServer.clientOf(req, data) == null ? OutsideServer.fail("A0220", "access_token无效") : answer.get();
    }

    private static Object check(JSONObject q, JSONObject data, boolean leqi) {
        String no = q.getString("invoiceNo");
        String date = digits(q.getString("invoiceDate"));
        if (isEmpty(no) || isEmpty(date) || (leqi && isEmpty(q.getString("invoiceType")))) {
            return OutsideServer.fail("0001", "查验参数错误");
        }
        JSONObject fpy = data.getJSONObject(InvoiceCloudServer.NAME);
        JSONArray issued = fpy == null ? null : fpy.getJSONArray("invoices");
        JSONObject found = null;
        for (int i = 0; issued != null && i < issued.size(); i++) {
            JSONObject inv = issued.getJSONObject(i);
            boolean sameNo = no.equals(inv.getString("invoiceNo"))
                    || (!isEmpty(q.getString("etaxInvoiceNo")) && q.getString("etaxInvoiceNo").equals(inv.getString("etaxInvoiceNo")));
            String code = q.getString("invoiceCode");
            if (sameNo && (isEmpty(code) || code.equals(inv.getString("invoiceCode")))) {
                found = inv;
                break;
            }
        }
        if (found == null) {
            return OutsideServer.fail("0009", "查无此票");
        }
        if (!date.equals(digits(found.getString("invoiceDate")))) {
            return OutsideServer.fail("0006", "发票信息不一致：开票日期");
        }
        String checkCode = q.getString("checkCode");
        BigDecimal amount = q.getBigDecimal("invoiceAmount");
        if (!isEmpty(checkCode)) {
            String issuedCode = found.getString("checkCode") == null ? "" : found.getString("checkCode");
            if (!issuedCode.endsWith(checkCode.length() > 6 ? checkCode.substring(checkCode.length() - 6) : checkCode)) {
                return OutsideServer.fail("0006", "发票信息不一致：校验码");
            }
        } else if (amount != null) {
            if (!same(amount, found.getBigDecimal("invoiceAmount")) && !same(amount, found.getBigDecimal("totalAmount"))) {
                return OutsideServer.fail("0006", "发票信息不一致：金额");
            }
        } else {
            return OutsideServer.fail("0001", "查验参数错误：金额或校验码必填");
        }
        if (leqi && !String.valueOf(q.getString("taxNo")).equals(found.getString("buyerTaxNo"))) {
            return OutsideServer.fail("1003", "不是本企业取得的发票，乐企渠道不能查验");
        }
        JSONObject invoice = (JSONObject) found.clone();
        if (isEmpty(invoice.getString("invoiceType"))) {
            invoice.put("invoiceType", q.getString("invoiceType"));
        }
        return OutsideServer.ok(invoice);
    }

    private static Object recognize(JSONObject q) {
        String name = q.getString("fileName") == null ? "" : q.getString("fileName").toLowerCase();
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(q.getString("file") == null ? "" : q.getString("file"));
        } catch (IllegalArgumentException e) {
            return OutsideServer.fail("1001", "文件内容无法解码");
        }
        String ext = name.substring(name.lastIndexOf('.') + 1);
        if (!java.util.Arrays.asList("pdf", "ofd", "xml", "jpg", "jpeg", "png", "bmp", "tif", "tiff").contains(ext)) {
            return OutsideServer.fail("1004", "不支持的文件类型：" + ext);
        }
        JSONArray invoices = new JSONArray();
        if (name.endsWith(".pdf")) {
            invoices.addAll(kd.imc.rim.file.pdfanalysis.PdfUtil.getAllDigitalVatInvoiceByPages(bytes));
        } else if (name.endsWith(".ofd")) {
            Object ofd = kd.imc.aws.ofd.util.analysis.OfdReadUtils.readData(bytes);
            if (ofd != null) {
                invoices.add(ofd);
            }
        } else if (name.endsWith(".xml") && "2".equals(q.getString("recogType"))) {
            JSONObject ubl = readUbl(bytes);
            if (ubl != null) {
                invoices.add(ubl);
            }
        }
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject inv = invoices.getJSONObject(i);
            if (isEmpty(inv.getString("invoiceType"))) {
                inv.put("invoiceType", typeOf(inv));
            }
            inv.remove("title");
            // the seller's seal: an electronic file bearing an intact signature carries it
            inv.put("companySeal", Boolean.TRUE.equals(kd.imc.rim.file.utils.SignatureUtils.isOriginal(bytes, ext)) ? "1" : "0");
        }
        return OutsideServer.ok(invoices);
    }

    /**
     * the remote tenant of the multi-tenant split recognises the file it is sent and keeps the invoices among its own
     * (servers.tenant.rim_invoice); its answer wraps the recognition result
     */
    private static Object remoteRecognize(JSONObject q, JSONObject data) {
        JSONObject recognized = (JSONObject) recognize(q);
        JSONObject result = new JSONObject(true);
        JSONArray invoices = recognized.getJSONArray("data");
        if (!"0000".equals(recognized.getString("errcode")) || invoices == null || invoices.isEmpty()) {
            result.put("errcode", "0000".equals(recognized.getString("errcode")) ? "1003" : recognized.getString("errcode"));
            result.put("description", invoices == null || "0000".equals(recognized.getString("errcode")) ? "文件中未识别到发票"
                    : recognized.getString("description"));
            return OutsideServer.ok(result);
        }
        JSONArray kept = TenantServer.tenantInvoices(data);
        JSONArray saved = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject inv = invoices.getJSONObject(i);
            String serialNo = org.apache.commons.codec.digest.DigestUtils.md5Hex(inv.getString("invoiceCode") + ":" + inv.getString("invoiceNo"));
            JSONObject row = new JSONObject(true);
            row.put("id", kept.size() + 1);
            row.put("serial_no", serialNo);
            row.put("invoice_code", inv.getString("invoiceCode"));
            row.put("invoice_no", inv.getString("invoiceNo"));
            row.put("saler_name", inv.getString("salerName"));
            row.put("total_amount", inv.get("totalAmount"));
            row.put("expense_status", "1");
            kept.add(row);
            JSONObject back = (JSONObject) inv.clone();
            back.put("serialNo", serialNo);
            back.remove("items");
            saved.add(back);
        }
        result.put("errcode", "0000");
        result.put("description", "成功");
        result.put("data", saved);
        return OutsideServer.ok(result);
    }

    /** the cloud type a VAT invoice's title names; a 20-digit number without code is a digital invoice */
    private static String typeOf(JSONObject inv) {
        String title = inv.getString("title") == null ? "" : inv.getString("title");
        boolean special = title.contains("专用发票");
        if (title.startsWith("电子发票") || (isEmpty(inv.getString("invoiceCode")) && inv.getString("invoiceNo").length() == 20)) {
            return special ? "27" : "26";
        }
        if (title.contains("电子")) {
            return special ? "2" : "1";
        }
        return special ? "4" : "3";
    }

    /** an overseas e-invoice in UBL: number, dates, currency, parties and totals */
    private static JSONObject readUbl(byte[] bytes) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(bytes)).getDocumentElement();
            if (!"Invoice".equals(root.getLocalName())) {
                return null;
            }
            JSONObject inv = new JSONObject(true);
            inv.put("invoiceType", "33");
            inv.put("invoiceNo", child(root, "ID"));
            inv.put("invoiceDate", child(root, "IssueDate"));
            inv.put("dueDate", child(root, "DueDate"));
            inv.put("currencyName", child(root, "DocumentCurrencyCode"));
            Element seller = first(root, "AccountingSupplierParty");
            Element buyer = first(root, "AccountingCustomerParty");
            inv.put("salerName", seller == null ? null : text(first(seller, "RegistrationName"), first(seller, "Name")));
            inv.put("salerTaxNo", seller == null ? null : text(first(seller, "CompanyID")));
            inv.put("buyerName", buyer == null ? null : text(first(buyer, "RegistrationName"), first(buyer, "Name")));
            Element total = first(root, "LegalMonetaryTotal");
            inv.put("invoiceAmount", total == null ? null : amount(first(total, "TaxExclusiveAmount")));
            inv.put("totalAmount", total == null ? null : amount(first(total, "TaxInclusiveAmount")));
            Element tax = first(root, "TaxTotal");
            inv.put("totalTaxAmount", tax == null ? null : amount(first(tax, "TaxAmount")));
            return isEmpty(inv.getString("invoiceNo")) ? null : inv;
        } catch (Exception e) {
            return null;
        }
    }

    private static String child(Element parent, String local) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && local.equals(n.getLocalName())) {
                return n.getTextContent().trim();
            }
        }
        return null;
    }

    private static Element first(Element parent, String local) {
        NodeList list = parent.getElementsByTagNameNS("*", local);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    private static String text(Element... candidates) {
        for (Element e : candidates) {
            if (e != null && !e.getTextContent().trim().isEmpty()) {
                return e.getTextContent().trim();
            }
        }
        return null;
    }

    private static BigDecimal amount(Element e) {
        return e == null ? null : new BigDecimal(e.getTextContent().trim());
    }

    private static boolean same(BigDecimal a, BigDecimal b) {
        return a != null && b != null && a.compareTo(b) == 0;
    }

    private static String digits(String date) {
        return date == null ? "" : date.replaceAll("[^0-9]", "");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
