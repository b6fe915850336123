/*
 * Feeds fixed sample invoice files into the PDF, OFD and XML readers, the converters and the
 * signature check, and compares the results with known printed fields. assertInvoice holds the
 * shared expectations, so the PDF reader, the OFD reader and a PDF converted from OFD must all
 * yield the same fields. Conversions write into HostFiles and return a URL, which the tests read
 * back with HostFiles.bytes. changeEntry rewrites one entry of an OFD zip to make a copy whose
 * content no longer matches its signature.
 */
package kd.imc.rim.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.host.HostFiles;
import kd.imc.aws.ofd.util.analysis.OfdReadUtils;
import kd.imc.rim.common.service.EInvoiceZipXmlDealService;
import kd.imc.rim.common.utils.itextpdf.ItextPdfUtils;
import kd.imc.rim.file.pdfanalysis.PdfUtil;
import kd.imc.rim.file.utils.FileConvertUtils;
import kd.imc.rim.file.utils.SignatureUtils;
import kd.imc.rim.file.utils.ofd.OfdConvertUtil;

/**
 * The file members on the invoice files of src/test/resources/files: a VAT e-invoice as PDF (and a signed copy), as OFD
 * (and a signed copy), and a digital invoice as XML.
 */
public class InvoiceFilesTest {

    private static byte[] file(String name) throws IOException {
        // The path is relative, so the tests must run with the project root as the working
        // directory.
        return Files.readAllBytes(Paths.get("src/test/resources/files", name));
    }

    /** the printed fields both the PDF and the OFD invoice carry */
    private static void assertInvoice(JSONObject invoice) {
        assertEquals("011002100111", invoice.getString("invoiceCode"));
        assertEquals("12345678", invoice.getString("invoiceNo"));
        assertEquals("2024-03-15", invoice.getString("invoiceDate"));
        assertEquals("12345678901234567890", invoice.getString("checkCode"));
        assertEquals("北京示例科技有限公司", invoice.getString("buyerName"));
        assertEquals("91110108MA01ABCD2X", invoice.getString("buyerTaxNo"));
        assertEquals("上海样例商贸有限公司", invoice.getString("salerName"));
        assertEquals("91310000MA1K9XYZ3B", invoice.getString("salerTaxNo"));
        // compareTo ignores scale, so 1050.0 and 1050.00 both count as equal to the expected
        // amount.
        assertEquals(0, new BigDecimal("1050.00").compareTo(invoice.getBigDecimal("invoiceAmount")));
        assertEquals(0, new BigDecimal("66.50").compareTo(invoice.getBigDecimal("totalTaxAmount")));
        // 1116.50 is the amount 1050.00 plus the tax 66.50.
        assertEquals(0, new BigDecimal("1116.50").compareTo(invoice.getBigDecimal("totalAmount")));
        JSONArray items = invoice.getJSONArray("items");
        // There are two lines: the first is checked by goods name, the second by rate, quantity
        // and tax.
        assertEquals(2, items.size());
        assertEquals("*信息技术服务*软件维护费", items.getJSONObject(0).getString("goodsName"));
        assertEquals("13%", items.getJSONObject(1).getString("taxRate"));
        assertEquals(0, new BigDecimal("10").compareTo(items.getJSONObject(1).getBigDecimal("num")));
        assertEquals(0, new BigDecimal("6.50").compareTo(items.getJSONObject(1).getBigDecimal("taxAmount")));
    }

    @Test
    public void pdfInvoiceFieldsReadPerPage() throws IOException {
        JSONArray invoices = PdfUtil.getAllDigitalVatInvoiceByPages(file("invoice.pdf"));
        // One page gives one invoice.
        assertEquals(1, invoices.size());
        assertInvoice(invoices.getJSONObject(0));
        // Given OFD bytes, the PDF reader returns an empty array.
        assertTrue(PdfUtil.getAllDigitalVatInvoiceByPages(file("invoice.ofd")).isEmpty());
        // the title names the invoice type
        assertEquals("1", ItextPdfUtils.analysis(file("invoice.pdf"), false).getJSONObject(0).getString("invoiceType"));
    }

    @Test
    public void xmlInvoiceReadCheckedAndSaved() throws IOException {
        // The service reads the file by its path, so it must already be in HostFiles.
        HostFiles.put("/upload/invoice.xml", file("invoice.xml"));
        JSONObject result = EInvoiceZipXmlDealService.analysisAndCheckSave("/upload/invoice.xml", "invoice.xml", 0L, new JSONObject(), null);
        JSONObject invoice = result.getJSONArray("data").getJSONObject(0);
        assertEquals("24112000000012345678", invoice.getString("invoiceNo"));
        assertEquals("26", invoice.getString("invoiceType"));
        assertEquals("/upload/invoice.xml", invoice.getString("xmlUrl"));
        // serialNo is generated, so it is only checked to be present.
        assertNotNull(invoice.getString("serialNo"));
        HostFiles.put("/upload/invoice.pdf", file("invoice.pdf"));
        // PDF bytes on the XML path return the NO_INVOICE errcode, and null arguments in the last
        // two places still give a result.
        assertEquals(EInvoiceZipXmlDealService.NO_INVOICE,
                EInvoiceZipXmlDealService.analysisAndCheckSave("/upload/invoice.pdf", "invoice.pdf", 0L, null, null).getString("errcode"));
    }

    @Test
    public void ofdInvoiceFieldsRead() throws IOException {
        assertInvoice((JSONObject) OfdReadUtils.readData(file("invoice.ofd")));
        // Given PDF bytes, the OFD reader returns null.
        assertNull(OfdReadUtils.readData(file("invoice.pdf")));
    }

    @Test
    public void ofdConvertsToPdfAndImage() throws IOException {
        byte[] ofd = file("invoice.ofd");
        String pdfUrl = FileConvertUtils.ofd2pdf(ofd);
        // The PDF name is the SHA-256 of the OFD bytes, so the same input maps to the same URL.
        assertTrue(pdfUrl.endsWith(FileConvertUtils.getSHA256(ofd) + ".pdf"));
        // the converted PDF keeps the text: the same invoice is read from it
        assertInvoice(PdfUtil.getAllDigitalVatInvoiceByPages(HostFiles.bytes(pdfUrl)).getJSONObject(0));

        BufferedImage image = ImageIO.read(new ByteArrayInputStream(OfdConvertUtil.convertToImage(ofd, 0.9f, 2, 0)));
        // a 240 x 140 mm page at 2 x 72 dpi
        assertEquals(1361, image.getWidth(), 2);
        // 240 / 25.4 × 144 ≈ 1360.6 and 140 / 25.4 × 144 ≈ 793.7, so the delta of 2 absorbs
        // rounding.
        assertEquals(794, image.getHeight(), 2);
        // Input that is not OFD gives a null URL.
        assertNull(FileConvertUtils.ofd2pdf(file("invoice.pdf")));
    }

    @Test
    public void signedAndUnsignedFilesToldApart() throws IOException {
        byte[] signedPdf = file("invoice-signed.pdf");
        // isOriginal is true here only for the signed copies, and the changed copies below show
        // that the signature must still match.
        assertFalse(SignatureUtils.isOriginal(file("invoice.pdf"), "pdf"));
        assertTrue(SignatureUtils.isOriginal(signedPdf, "pdf"));
        assertTrue(SignatureUtils.isOriginal(file("invoice-signed.ofd"), "ofd"));
        assertFalse(SignatureUtils.isOriginal(file("invoice.ofd"), "ofd"));
        // For the type jpg, even the signed PDF gives false.
        assertFalse(SignatureUtils.isOriginal(signedPdf, "jpg"));

        // a changed byte inside the signed range (the header's version) breaks the PDF signature
        byte[] changedPdf = signedPdf.clone();
        // The ternary swaps '4' and '5', and any other value becomes '4', so the byte always
        // changes.
        changedPdf[7] = (byte) (changedPdf[7] == '4' ? '5' : '4');
        assertFalse(SignatureUtils.isOriginal(changedPdf, "pdf"));
        // a page content changed after signing breaks the OFD signature
        assertFalse(SignatureUtils.isOriginal(changeEntry(file("invoice-signed.ofd"), "Content.xml"), "ofd"));
    }

    @Test
    public void convertMakesSnapshotsByType() throws IOException {
        // OFD gets a PDF URL; a PDF gets no PDF URL, only a snapshot.
        assertNotNull(FileConvertUtils.convert(file("invoice.ofd"), "ofd").getPdfUrl());
        assertNull(FileConvertUtils.convert(file("invoice.pdf"), "PDF").getPdfUrl());
        assertNotNull(FileConvertUtils.convert(file("invoice.pdf"), "pdf").getSnapshotUrl());
        // The type xls returns null rather than an empty result.
        assertNull(FileConvertUtils.convert(file("invoice.pdf"), "xls"));
    }

    /** the OFD package with the invoice number changed in the first entry whose name ends so */
    private static byte[] changeEntry(byte[] ofd, String suffix) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // changed limits the edit to the first matching entry and is asserted after the loop.
        boolean changed = false;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(ofd)); ZipOutputStream zip = new ZipOutputStream(out)) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                // Each entry is read fully before it is written, so its bytes can be replaced.
                byte[] b = IOUtils.toByteArray(in);
                if (!changed && e.getName().endsWith(suffix)) {
                    // Only the first occurrence of the invoice number is replaced, through a UTF-8
                    // round trip.
                    b = new String(b, StandardCharsets.UTF_8).replaceFirst("12345678", "12345679").getBytes(StandardCharsets.UTF_8);
                    changed = true;
                }
                // A fresh ZipEntry copies only the name, so size and CRC are computed for the
                // edited bytes.
                zip.putNextEntry(new ZipEntry(e.getName()));
                zip.write(b);
            }
        }
        // If no entry matched, this fails, so a test cannot pass on an unchanged package.
        assertTrue(changed);
        // The bytes are taken after the try block has closed the zip, so the central directory is
        // complete.
        return out.toByteArray();
    }
}
