/*
 * Renders the first page of a PDF as a JPEG snapshot and uploads it to a given storage path. The
 * method keeps no state between calls.
 */
package kd.imc.rim.common.invoice.file;

import java.io.IOException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.file.utils.ConvertSupport;

/**
 * 发票文件转换
 */
public class FileConvertService {

    public FileConvertService() {
        // 无状态
    }

    /**
     * PDF 第一页生成 JPG 快照，存到 path，返回文件地址（上传失败为空串）。
     *
     * @throws KDBizException 内容不是可渲染的 PDF
     */
    public String pdf2imageByte(byte[] pdf, String path) {
        byte[] jpg;
        try {
            // Page index 0 is the first page; resolution and quality are fixed by the
            // ConvertSupport snapshot constants.
            jpg = ConvertSupport.pdfPageToJpeg(pdf, 0, ConvertSupport.SNAPSHOT_DPI, ConvertSupport.SNAPSHOT_QUALITY);
        } catch (IOException | RuntimeException e) {
            // Both I/O errors and runtime failures while rendering become one business error, so
            // callers see a single error code whatever the cause.
            throw new KDBizException(e, new ErrorCode("pdf2image",
                    ResManager.loadKDString("PDF生成快照失败", "FileConvertService_0", "imc-rim-common")));
        }
        // The upload name is the part of path after the last '/', so "cover/a.jpg" gives "a.jpg";
        // a path without '/' gives -1 + 1 = 0 and uses the whole path.
        return FileUploadUtils.uploadBytes(path, path.substring(path.lastIndexOf('/') + 1), jpg);
    }
}
