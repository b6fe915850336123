/*
 * Shared steps used by the file converters. openOfd unpacks an OFD zip held in memory into a
 * temporary directory and returns an OFDReader over it. ofdToPdf replays each OFD page into an
 * iText PDF, pdfPageToJpeg renders one PDFBox page, jpeg encodes any image as JPG, and store
 * uploads bytes to the attachment file service. Every reader from openOfd must be closed by its
 * caller, as ofdToPdf, SignatureUtils and OfdConvertUtil do with try-with-resources.
 */
package kd.imc.rim.file.utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.ofdrw.converter.ItextMaker;
import org.ofdrw.reader.OFDReader;
import org.ofdrw.reader.PageInfo;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

/**
 * 文件转换的公共步骤：打开 OFD 包、OFD 转 PDF、PDF 页渲染、JPG 编码、存入文件服务。
 */
public final class ConvertSupport {

    /** 快照的渲染分辨率 */
    public static final float SNAPSHOT_DPI = 144f;
    /** 快照的 JPG 质量 */
    public static final float SNAPSHOT_QUALITY = 0.9f;
    /** OFD 包解开后的大小上限 */
    private static final long MAX_UNPACKED = 200L * 1024 * 1024;

    private ConvertSupport() {
    }

    /**
     * 打开内存中的 OFD：解包到临时目录，关闭 reader 时删除该目录。
     */
    public static OFDReader openOfd(byte[] ofd) throws IOException {
        if (ofd == null || ofd.length == 0) {
            throw new IOException("empty ofd");
        }
        // The directory exists before reading starts so that every failure below can remove it.
        // opened turns true only once the reader is built, so the finally block deletes the
        // directory on any exception, including the path and size checks.
        Path dir = Files.createTempDirectory("ofd");
        boolean opened = false;
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(ofd))) {
            long total = 0;
            byte[] buf = new byte[8192];
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                // Each entry name is resolved against the temp directory and normalized. A name
                // such as "../x" normalizes to a path outside it and is rejected, so nothing is
                // written outside the directory.
                Path target = dir.resolve(entry.getName()).normalize();
                if (!target.startsWith(dir)) {
                    throw new IOException("bad entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                // Parent directories are created here because a zip may list a file without, or
                // before, an entry for its directory.
                Files.createDirectories(target.getParent());
                try (OutputStream out = Files.newOutputStream(target)) {
                    int n;
                    while ((n = zin.read(buf)) > 0) {
                        // total counts bytes across all entries, not per entry, so the limit caps
                        // the whole package. For example, two entries of 150 MiB each fail partway
                        // through the second one.
                        total += n;
                        if (total > MAX_UNPACKED) {
                            throw new IOException("ofd too large");
                        }
                        out.write(buf, 0, n);
                    }
                }
            }
            // A package without OFD.xml at its root is rejected before any OFDReader is built.
            if (!Files.exists(dir.resolve("OFD.xml"))) {
                throw new IOException("not an ofd package");
            }
            OFDReader reader = new OFDReader(dir.toString(), true);
            opened = true;
            return reader;
        } finally {
            if (!opened) {
                FileUtils.deleteQuietly(dir.toFile());
            }
        }
    }

    /** OFD 的每一页转为 PDF 页 */
    public static byte[] ofdToPdf(byte[] ofd) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Resources close in reverse order, so the PdfDocument is finished and flushed into out
        // before the reader removes its directory. out is read only after both are closed.
        try (OFDReader reader = openOfd(ofd); PdfDocument pdf = new PdfDocument(new PdfWriter(out))) {
            ItextMaker maker = new ItextMaker(reader);
            for (PageInfo page : reader.getPageList()) {
                maker.makePage(pdf, page);
            }
        }
        return out.toByteArray();
    }

    /** PDF 的一页（从 0 起）渲染为 JPG */
    public static byte[] pdfPageToJpeg(byte[] pdf, int pageIndex, float dpi, float quality) throws IOException {
        try (PDDocument doc = PDDocument.load(pdf)) {
            // An out-of-range index becomes an IOException here instead of an error from the
            // renderer.
            if (pageIndex < 0 || pageIndex >= doc.getNumberOfPages()) {
                throw new IOException("no page " + pageIndex);
            }
            return jpeg(new PDFRenderer(doc).renderImageWithDPI(pageIndex, dpi, ImageType.RGB), quality);
        }
    }

    /** 图片编码为 JPG（透明处以白色铺底），quality 取 0~1 */
    public static byte[] jpeg(BufferedImage image, float quality) throws IOException {
        BufferedImage rgb = image;
        // Any image that is not plain RGB, such as ARGB from a PNG, is redrawn onto an RGB canvas.
        // Transparent pixels come out white, because JPG holds no alpha channel.
        if (image.getType() != BufferedImage.TYPE_INT_RGB) {
            rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.drawImage(image, 0, 0, Color.WHITE, null);
            g.dispose();
        }
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpg");
        // This takes the first registered JPG writer; the standard ImageIO installation provides
        // one.
        ImageWriter writer = writers.next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // Quality is clamped to the range 0.05 to 1. For example, 0 becomes 0.05 and 1.5
            // becomes 1.
            param.setCompressionQuality(Math.max(0.05f, Math.min(1f, quality)));
            writer.write(null, new IIOImage(rgb, null, null), param);
        } finally {
            // The writer is disposed even when write throws.
            writer.dispose();
        }
        return out.toByteArray();
    }

    /** 存入附件文件服务，返回文件地址 */
    public static String store(String path, String fileName, byte[] bytes) {
        // The returned address is whatever the file service reports for the upload; path and
        // fileName are passed through unchanged.
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, new ByteArrayInputStream(bytes)));
    }
}
