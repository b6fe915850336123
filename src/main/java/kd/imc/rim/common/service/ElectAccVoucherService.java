/*
 * Finds invoice XML embedded in PDF or OFD files, given alone or inside a ZIP, and checks and
 * saves the invoices it reads. dealVoucher reads the bytes, walks the ZIP entries or takes the
 * single file, and passes each file to readVoucher. readVoucher picks pdfAttachments or
 * ofdAttachments by extension, parses each XML with EInvoiceZipXmlDealService.parse, and uploads
 * both the XML and the layout file. The collected invoices go to RecognitionCheckHelper in one
 * call, with org_id added to a copy of businessParam.
 */
package kd.imc.rim.common.service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;

/**
 * 电子会计凭证：版式文件（PDF、OFD，或装有它们的 ZIP）内嵌了发票的结构化数据（XML 附件）。读出附件中的发票，
 * 与版式文件一起查验保存。文件没有内嵌发票数据时返回 0311，由调用方改走其他识别方式。
 */
public class ElectAccVoucherService {

    private static final Log LOGGER = LogFactory.getLog(ElectAccVoucherService.class);

    /** 文件不是电子会计凭证 */
    public static final String NOT_VOUCHER = "0311";

    /**
     * @param collectType 采集方式，可为空
     * @return errcode（0000 成功，0311 不是电子会计凭证），data 为查验保存后的发票
     */
    public JSONObject dealVoucher(String fileUrl, String fileName, Long orgId, JSONObject businessParam, Object collectType) {
        byte[] bytes = RecognitionCheckHelper.readFile(fileUrl);
        List<JSONObject> invoices = new ArrayList<>(2);
        // A null name becomes empty so the extension checks work; such a file matches neither PDF
        // nor OFD and ends in NOT_VOUCHER.
        String name = fileName == null ? "" : fileName;
        try {
            if (bytes != null && name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes))) {
                    ZipEntry entry;
                    while ((entry = in.getNextEntry()) != null) {
                        // Folders are dropped from entry names, so readVoucher sees and uploads
                        // under the bare file name.
                        String entryName = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
                        if (!entry.isDirectory()) {
                            byte[] data = IOUtils.toByteArray(in);
                            // A bad entry is logged and skipped, so the other entries in the ZIP
                            // still count.
                            try {
                                readVoucher(data, entryName, invoices);
                            } catch (IOException e) {
                                LOGGER.info("电子会计凭证读取失败：" + entryName + " " + e.getMessage());
                            }
                        }
                    }
                }
            } else if (bytes != null) {
                readVoucher(bytes, name, invoices);
            }
        } catch (IOException e) {
            // A failure reading the ZIP itself or the single file is logged; invoices read before
            // it are kept, and NOT_VOUCHER follows only if there are none.
            LOGGER.info("电子会计凭证读取失败：" + name + " " + e.getMessage());
        }
        if (invoices.isEmpty()) {
            return ResultContant.createJSONObject(NOT_VOUCHER,
                    ResManager.loadKDString("文件不是电子会计凭证", "ElectAccVoucherService_0", "imc-rim-common"));
        }
        // Cloned so that org_id is added without changing the caller's object.
        JSONObject param = businessParam == null ? new JSONObject() : (JSONObject) businessParam.clone();
        if (orgId != null && orgId > 0) {
            param.put("org_id", orgId);
        }
        // The result is a success whenever at least one invoice was found, whatever the helper
        // returns for each invoice.
        List<JSONObject> saved = new RecognitionCheckHelper().checkInvoiceByRecognitionInfo(invoices, param, collectType);
        return ResultContant.createSuccessJSONObject(new JSONArray(new ArrayList<Object>(saved)));
    }

    /** PDF、OFD 中内嵌的发票 XML，发票带上这个版式文件 */
    private static void readVoucher(byte[] file, String fileName, List<JSONObject> invoices) throws IOException {
        // The extension is the text after the last dot, lower-cased; with no dot the whole name is
        // used, which matches neither pdf nor ofd.
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        List<byte[]> xmls = "pdf".equals(ext) ? pdfAttachments(file) : "ofd".equals(ext) ? ofdAttachments(file) : new ArrayList<>(0);
        // The layout file is uploaded once, on the first parsable embedded XML, and that url is
        // shared by all invoices from it; a file with no parsable XML is never uploaded.
        String layoutUrl = null;
        for (byte[] xml : xmls) {
            JSONObject invoice = EInvoiceZipXmlDealService.parse(xml);
            if (invoice == null) {
                continue;
            }
            // hash covers the whole layout file and names both its upload folder and fileHash.
            String hash = FileConvertUtils.getSHA256(file);
            if (layoutUrl == null) {
                layoutUrl = FileUploadUtils.uploadBytes(FileUploadUtils.getInvoiceDir("invoice") + hash + "/" + fileName, fileName, file);
            }
            // Strips the extension, e.g. v.pdf gives v, so the XML is stored as v.xml in a folder
            // named by the XML's own hash.
            String base = fileName.substring(0, fileName.length() - ext.length() - 1);
            String xmlHash = FileConvertUtils.getSHA256(xml);
            invoice.put("xmlUrl", FileUploadUtils.uploadBytes(FileUploadUtils.getInvoiceDir("invoice") + xmlHash + "/" + base + ".xml",
                    base + ".xml", xml));
            invoice.put(ext + "Url", layoutUrl);
            // fileType is "1" for PDF and "4" for OFD, the same values readZip uses.
            invoice.put("fileType", "pdf".equals(ext) ? "1" : "4");
            invoice.put("fileName", fileName);
            invoice.put("fileHash", hash);
            invoice.put("originalState", "1");
            invoices.add(invoice);
        }
    }

    /** PDF 的附件（内嵌文件）中的 XML */
    private static List<byte[]> pdfAttachments(byte[] pdf) throws IOException {
        List<byte[]> xmls = new ArrayList<>(1);
        try (PDDocument doc = PDDocument.load(pdf)) {
            PDDocumentNameDictionary names = doc.getDocumentCatalog().getNames();
            // A PDF with no names dictionary or no embedded files gives an empty list.
            PDEmbeddedFilesNameTreeNode tree = names == null ? null : names.getEmbeddedFiles();
            if (tree == null) {
                return xmls;
            }
            // Walks the name tree breadth-first: kids are queued and each node's own names map is
            // read, so files at any depth are found.
            List<PDNameTreeNode<PDComplexFileSpecification>> nodes = new ArrayList<>();
            nodes.add(tree);
            while (!nodes.isEmpty()) {
                PDNameTreeNode<PDComplexFileSpecification> node = nodes.remove(0);
                if (node.getKids() != null) {
                    nodes.addAll(node.getKids());
                }
                Map<String, PDComplexFileSpecification> files = node.getNames();
                if (files == null) {
                    continue;
                }
                for (Map.Entry<String, PDComplexFileSpecification> e : files.entrySet()) {
                    PDEmbeddedFile embedded = e.getValue().getEmbeddedFile();
                    // Only attachments that have data and whose name ends in .xml are kept, in
                    // tree order.
                    if (embedded != null && e.getKey().toLowerCase(Locale.ROOT).endsWith(".xml")) {
                        xmls.add(embedded.toByteArray());
                    }
                }
            }
        }
        return xmls;
    }

    /** OFD 包内的 XML 附件（Attachs 目录） */
    private static List<byte[]> ofdAttachments(byte[] ofd) throws IOException {
        List<byte[]> xmls = new ArrayList<>(1);
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(ofd))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                String path = entry.getName();
                // Matching on Attachs/ anywhere in the path lets the folder sit at any depth.
                if (!entry.isDirectory() && path.contains("Attachs/") && path.toLowerCase(Locale.ROOT).endsWith(".xml")) {
                    xmls.add(IOUtils.toByteArray(in));
                }
            }
        }
        return xmls;
    }
}
