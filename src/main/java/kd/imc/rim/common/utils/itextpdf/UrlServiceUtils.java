/*
 * Builds download and preview URLs for paths held by the platform attachment service, and reads
 * stored content back through its decryption stream. Both URL builders share toUrl, which returns
 * blank or absolute http(s) values unchanged. Otherwise it prefixes the domain context URL and the
 * servlet path to the URL-encoded path. getAttachmentPreviewUrlAndType adds the file kind next to
 * the preview URL.
 */
package kd.imc.rim.common.utils.itextpdf;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.url.UrlService;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * 附件服务文件的下载、预览地址与内容
 */
public class UrlServiceUtils {
    private static final String DOWNLOAD_PATH = "/attachment/download.do?path=";
    private static final String PREVIEW_PATH = "/attachment/preview.do?path=";

    /**
     * 附件服务保存的内容（解密后）
     */
    public static InputStream getAttachmentDecodedStream(InputStream in) {
        // A null stream returns null instead of reaching the file service.
        return in == null ? null : FileServiceFactory.getAttachmentFileService().getFileServiceExt().getDecryptedStream(in);
    }

    /**
     * 附件的完整下载地址；已是 http(s) 地址时原样返回
     */
    public static String getAttachmentFullUrl(String path) {
        return toUrl(path, DOWNLOAD_PATH);
    }

    /**
     * 附件的预览地址；已是 http(s) 地址时原样返回
     */
    public static String getAttachmentPreviewUrl(String path) {
        return toUrl(path, PREVIEW_PATH);
    }

    /**
     * 预览地址（url）和文件类型（type：图片为 image，其它为扩展名）。fileName 不为空时按它判断扩展名
     */
    public static Map<String, String> getAttachmentPreviewUrlAndType(String path, String fileType, Object fileName,
            boolean isImage) {
        Map<String, String> result = new HashMap<>(4);
        result.put("url", getAttachmentPreviewUrl(path));
        // A given file name decides the extension in place of the path.
        String ext = fileName == null ? FileUtils.getFileTypeByPath(path) : FileUtils.getFileType(fileName.toString());
        // isImage true forces "image" whatever the extension is.
        result.put("type", isImage || FileUtils.isImage(ext) ? "image" : ext);
        // fileType is passed through unchanged under its own key, beside the derived type.
        result.put("fileType", fileType);
        return result;
    }

    /**
     * 附件预览方式：rim_config.attach_preview_type，默认 1
     */
    public static Object getPreviewType() {
        return ImcConfigUtil.getValue("rim_config", "attach_preview_type", "1");
    }

    private static String toUrl(String path, String action) {
        if (path == null || path.trim().isEmpty()) {
            return path;
        }
        if (path.regionMatches(true, 0, "http", 0, 4)) {
            return path;
        }
        try {
            // The whole path is encoded as UTF-8, which turns slashes into %2F and spaces into +,
            // so the servlet receives it as one query value.
            return UrlService.getDomainContextUrl() + action + URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every JVM must support UTF-8, so this branch is not expected to run; wrapping the
            // checked exception keeps callers free of it.
            throw new IllegalStateException(e);
        }
    }
}
