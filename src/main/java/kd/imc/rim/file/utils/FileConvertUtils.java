/*
 * Chooses a conversion by lower-cased file type and stores the results under CONVERT_DIR. File
 * names come from the SHA-256 of the input bytes, so the same content always lands at the same
 * paths. OFD produces a PDF plus a first-page JPG snapshot, PDF produces a first-page JPG, and
 * jpg/jpeg/png/bmp are re-encoded to JPG. IO and runtime failures are logged and give null, as do
 * unsupported types.
 */
package kd.imc.rim.file.utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.file.model.FileConvertResult;
import kd.imc.rim.file.utils.ofd.OfdConvertUtil;

/**
 * 发票文件转换：OFD 转 PDF，PDF/OFD/图片生成快照，结果存入文件服务。
 */
public class FileConvertUtils {

    private static final Log LOGGER = LogFactory.getLog(FileConvertUtils.class);

    /** 转换结果在文件服务中的目录 */
    static final String CONVERT_DIR = "/rim/convert/";

    private FileConvertUtils() {
    }

    /**
     * 按文件类型转换：ofd 生成 PDF 和快照，pdf 生成快照（第一页），图片转为 JPG 快照。
     * 原图地址即快照地址。其他类型或文件无法转换时返回 null。
     */
    public static FileConvertResult convert(byte[] bytes, String fileType) {
        if (bytes == null || bytes.length == 0 || fileType == null) {
            return null;
        }
        String type = fileType.toLowerCase(Locale.ROOT);
        // The hash is computed once for all outputs. For an input hashing to h, the PDF goes to
        // /rim/convert/h.pdf and the snapshot to /rim/convert/h.jpg.
        String hash = getSHA256(bytes);
        try {
            if ("ofd".equals(type)) {
                // The PDF is uploaded before the snapshot is rendered. If rendering then fails,
                // null is returned but the PDF is already stored.
                String pdfUrl = ConvertSupport.store(CONVERT_DIR + hash + ".pdf", hash + ".pdf", ConvertSupport.ofdToPdf(bytes));
                // Zoom 2 renders at 144 dpi, the same as SNAPSHOT_DPI used for PDFs.
                // OfdConvertUtil wraps IO errors as UncheckedIOException, which the
                // RuntimeException catch below handles.
                byte[] jpg = OfdConvertUtil.convertToImage(bytes, ConvertSupport.SNAPSHOT_QUALITY, 2, 0);
                String snapshot = ConvertSupport.store(CONVERT_DIR + hash + ".jpg", hash + ".jpg", jpg);
                return new FileConvertResult(pdfUrl, snapshot, snapshot);
            }
            if ("pdf".equals(type)) {
                byte[] jpg = ConvertSupport.pdfPageToJpeg(bytes, 0, ConvertSupport.SNAPSHOT_DPI, ConvertSupport.SNAPSHOT_QUALITY);
                String snapshot = ConvertSupport.store(CONVERT_DIR + hash + ".jpg", hash + ".jpg", jpg);
                return new FileConvertResult(null, snapshot, snapshot);
            }
            if ("jpg".equals(type) || "jpeg".equals(type) || "png".equals(type) || "bmp".equals(type)) {
                // ImageIO.read returns null when no registered reader understands the bytes, for
                // example a corrupt file.
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
                if (image == null) {
                    return null;
                }
                byte[] jpg = ConvertSupport.jpeg(image, ConvertSupport.SNAPSHOT_QUALITY);
                String snapshot = ConvertSupport.store(CONVERT_DIR + hash + ".jpg", hash + ".jpg", jpg);
                return new FileConvertResult(null, snapshot, snapshot);
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.error("文件转换失败：" + fileType, e);
        }
        return null;
    }

    /** 内容的 SHA-256（64 位小写十六进制），null 时为 null */
    public static String getSHA256(byte[] bytes) {
        return bytes == null ? null : DigestUtils.sha256Hex(bytes);
    }

    /** OFD 转 PDF，存在转换目录下（以 OFD 的 SHA-256 为名），返回地址；转换失败返回 null */
    public static String ofd2pdf(byte[] ofd) {
        String hash = getSHA256(ofd);
        // Uses the same naming as convert, so the PDF overwrites or matches the one convert would
        // store for the same OFD.
        return ofd2pdf(ofd, hash + ".pdf", CONVERT_DIR + hash + ".pdf");
    }

    /** OFD 转 PDF，以 fileName 存到 path，返回地址；转换失败返回 null */
    public static String ofd2pdf(byte[] ofd, String fileName, String path) {
        try {
            return ConvertSupport.store(path, fileName, ConvertSupport.ofdToPdf(ofd));
        } catch (IOException | RuntimeException e) {
            LOGGER.error("OFD转PDF失败：" + path, e);
            return null;
        }
    }
}
