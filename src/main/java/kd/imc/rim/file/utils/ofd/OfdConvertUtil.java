/*
 * Renders one OFD page to JPG. It opens the OFD through ConvertSupport.openOfd, converts the zoom
 * into pixels per millimetre for ofdrw's ImageMaker, and encodes the image with
 * ConvertSupport.jpeg.
 */
package kd.imc.rim.file.utils.ofd;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.ofdrw.converter.ImageMaker;
import org.ofdrw.reader.OFDReader;

import kd.imc.rim.file.utils.ConvertSupport;

/**
 * OFD 转图片
 */
public class OfdConvertUtil {

    private static final double MM_PER_INCH = 25.4d;

    private OfdConvertUtil() {
    }

    /**
     * OFD 的一页渲染为 JPG。
     *
     * @param ofd OFD 文件内容
     * @param quality JPG 质量，0~1
     * @param zoom 放大倍数，按 72dpi 的倍数渲染（2 即 144dpi）
     * @param pageIndex 页序号，从 0 起
     * @return JPG 内容；文件不是 OFD 或没有该页时抛出异常
     */
    public static byte[] convertToImage(byte[] ofd, float quality, int zoom, int pageIndex) {
        try (OFDReader reader = ConvertSupport.openOfd(ofd)) {
            if (pageIndex < 0 || pageIndex >= reader.getNumberOfPages()) {
                throw new IllegalArgumentException("ofd has no page " + pageIndex);
            }
            // OFD page sizes are in millimetres. Zoom 2 gives 2 × 72 / 25.4 ≈ 5.67 pixels per mm,
            // which is 144 dpi; a zoom below 1 is raised to 1.
            double pixelsPerMm = Math.max(1, zoom) * 72d / MM_PER_INCH;
            return ConvertSupport.jpeg(new ImageMaker(reader, pixelsPerMm).makePage(pageIndex), quality);
        } catch (IOException e) {
            // IOException is rethrown unchecked, so callers such as FileConvertUtils must catch
            // RuntimeException to see it.
            throw new UncheckedIOException(e);
        }
    }
}
