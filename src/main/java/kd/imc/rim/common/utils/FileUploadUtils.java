/*
 * Builds storage paths for invoice files, uploads streams or byte arrays to the attachment file
 * service, and hashes files held in the temporary-file cache. It also saves streams as temporary
 * files whose URL is registered with PermissionUtils. Upload failures are logged and come back as
 * an empty string, not an exception, so callers must test the returned URL.
 */
package kd.imc.rim.common.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.digest.DigestUtils;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 发票文件上传到附件服务、临时文件
 */
public class FileUploadUtils {
    private static final Log LOGGER = LogFactory.getLog(FileUploadUtils.class);

    /**
     * 发票文件目录：/租户/账套/rim/类型/年月/
     */
    public static String getInvoiceDir(String type) {
        RequestContext ctx = RequestContext.get();
        // The month comes from the server clock at call time, so files uploaded in different
        // months land in different directories.
        return '/' + ctx.getTenantId() + '/' + ctx.getAccountId() + "/rim/" + type + '/'
                + new SimpleDateFormat("yyyyMM").format(new Date()) + '/';
    }

    /**
     * 临时文件内容的 SHA-256（十六进制），临时文件不存在时为null
     */
    public static String getSHA256FromCache(String tempUrl) {
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl)) {
            // A missing temp file gives a null stream and so a null hash. A read failure is logged
            // and also gives null.
            return in == null ? null : DigestUtils.sha256Hex(in);
        } catch (IOException e) {
            LOGGER.error("读取临时文件失败：" + tempUrl, e);
            return null;
        }
    }

    /**
     * 上传到附件服务，返回文件地址；失败时为空串
     */
    public static String upload(String path, String fileName, InputStream in) {
        try {
            String url = FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, in));
            return url == null ? "" : url;
        } catch (RuntimeException e) {
            LOGGER.error("文件上传失败：" + path, e);
            return "";
        }
    }

    public static String uploadBytes(String path, String fileName, byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        return upload(path, fileName, new ByteArrayInputStream(bytes));
    }

    /**
     * 保存为临时文件并绑定实体与权限项，返回临时文件地址
     */
    public static String getTempFileUrl(String fileName, InputStream in, int timeout, String entity, String permItem) {
        // The same timeout is passed to both the temp file and its permission registration.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, timeout);
        PermissionUtils.addTempFilePermission(url, entity, permItem, timeout);
        return url;
    }
}
