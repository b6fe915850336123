/*
 * Works out file types from names, URLs or leading bytes, and fetches file contents.
 * getFileContent ties these together. It tries the attachment service through getAttachmentByte,
 * then falls back to an HTTP download for http(s) URLs. It takes the type from the URL's extension
 * via getFileTypeByPath, or from the bytes via sniffType when that extension is not in
 * KNOWN_TYPES. getInvoiceFilesMaxUpdateTimeFile picks one entry from a file list using fileUrl and
 * toTime. getOneDownloadUrl registers a temporary-file permission before extending the URL. Read
 * and download failures are logged and returned as null.
 */
package kd.imc.rim.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

/**
 * 文件类型与文件内容
 */
public class FileUtils {
    private static final Log LOGGER = LogFactory.getLog(FileUtils.class);
    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "bmp", "gif", "tif", "tiff", "webp");
    private static final List<String> EXCEL_TYPES = Arrays.asList("xls", "xlsx");
    /**
     * Extensions taken from a URL are trusted only if listed here. Anything else, including an
     * empty extension, makes getFileContent inspect the bytes instead.
     */
    private static final List<String> KNOWN_TYPES = Arrays.asList("pdf", "ofd", "xml", "zip", "jpg", "jpeg", "png", "bmp",
            "gif", "tif", "tiff", "webp", "xls", "xlsx", "txt", "doc", "docx");

    /**
     * 文件名（或地址，问号后的参数不算）的扩展名，小写；没有扩展名时为空串
     */
    public static String getFileType(String fileName) {
        if (fileName == null) {
            return "";
        }
        String name = fileName;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // A dot before the last path separator belongs to a directory name and does not count.
        // Example: "a/b.PDF?x=1" gives "pdf", while "dir.v1/file" gives "".
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        int dot = name.lastIndexOf('.');
        return dot <= slash ? "" : name.substring(dot + 1).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * 下载或预览地址所指文件的扩展名：地址带 path 参数时取该参数（解码后）的扩展名
     */
    public static String getFileTypeByPath(String url) {
        if (url == null) {
            return "";
        }
        // Only the first "path=" is used, and its value ends at the next "&". Example:
        // "...?path=%2Fa%2Fb.ofd&x=1" decodes to "/a/b.ofd" and gives "ofd".
        int index = url.indexOf("path=");
        if (index < 0) {
            return getFileType(url);
        }
        String path = url.substring(index + "path=".length());
        int amp = path.indexOf('&');
        if (amp >= 0) {
            path = path.substring(0, amp);
        }
        try {
            path = URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            LOGGER.info("地址参数无法解码：{}", path);
        }
        return getFileType(path);
    }

    public static boolean checkFileType(String fileName, String[] types) {
        String type = getFileType(fileName);
        if (type.isEmpty() || types == null) {
            return false;
        }
        for (String t : types) {
            if (type.equalsIgnoreCase(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 图片：参数可以是扩展名或文件名
     */
    public static boolean isImage(String fileTypeOrName) {
        return IMAGE_TYPES.contains(typeOf(fileTypeOrName));
    }

    public static boolean isExcel(String fileName) {
        return EXCEL_TYPES.contains(getFileType(fileName));
    }

    /**
     * 流的全部内容，流为null或没有内容时为null
     */
    public static byte[] getByte(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            byte[] bytes = IOUtils.toByteArray(in);
            // An empty stream is reported as null, so callers such as getFileContent treat it like
            // a missing file.
            return bytes.length == 0 ? null : bytes;
        } catch (IOException e) {
            LOGGER.error("读取文件流失败", e);
            return null;
        }
    }

    /**
     * 附件服务中文件的内容，不存在时为null
     */
    public static byte[] getAttachmentByte(String url) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        if (url == null || !service.exists(url)) {
            return null;
        }
        try (InputStream in = UrlServiceUtils.getAttachmentDecodedStream(service.getInputStream(url))) {
            return getByte(in);
        } catch (IOException e) {
            LOGGER.error("读取附件失败：" + url, e);
            return null;
        }
    }

    /**
     * 文件类型与内容：附件服务中的文件，或可下载的 http(s) 地址；类型取地址的扩展名，没有时按内容判断。取不到内容时为null
     */
    public static Pair<String, byte[]> getFileContent(String url) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        byte[] bytes = getAttachmentByte(url);
        // The download fallback runs only when the attachment service has no content and the URL
        // starts with "http" in any letter case.
        if (bytes == null && url.regionMatches(true, 0, "http", 0, 4)) {
            bytes = download(url);
        }
        if (bytes == null) {
            return null;
        }
        String type = getFileTypeByPath(url);
        // The sniffed type can still be "" when no signature matches. The bytes are returned
        // either way.
        return Pair.of(KNOWN_TYPES.contains(type) ? type : sniffType(bytes), bytes);
    }

    /**
     * 税局文件列表中更新时间（updateTime）最晚的文件，转为 {url, name, status}；没有可用地址时为空对象
     */
    public static JSONObject getInvoiceFilesMaxUpdateTimeFile(JSONArray invoiceFiles) {
        JSONObject latest = null;
        // The first entry with a URL is always taken. A later entry replaces it only with a
        // strictly later time, so ties keep the earlier entry.
        long latestTime = Long.MIN_VALUE;
        for (int i = 0; invoiceFiles != null && i < invoiceFiles.size(); i++) {
            JSONObject file = invoiceFiles.getJSONObject(i);
            // Entries without any usable URL are skipped, even when they are the newest.
            if (file == null || fileUrl(file) == null) {
                continue;
            }
            long time = toTime(file.getString("updateTime"));
            if (latest == null || time > latestTime) {
                latest = file;
                latestTime = time;
            }
        }
        JSONObject result = new JSONObject();
        if (latest != null) {
            result.put("url", fileUrl(latest));
            result.put("name", latest.getString("fileName"));
            result.put("status", "success");
        }
        return result;
    }

    /**
     * 一次性下载地址：登记临时文件的实体与权限项后，地址带上实体与权限项
     */
    public static String getOneDownloadUrl(String url, Object entityId, long timeout, Object permItem) {
        String entity = String.valueOf(entityId);
        String perm = String.valueOf(permItem);
        PermissionUtils.addTempFilePermission(url, entity, perm, (int) timeout);
        try {
            // The parameters are joined with "&" when the URL already has a query, otherwise with
            // "?". A null entityId or permItem becomes the text "null" through String.valueOf.
            return url + (url.contains("?") ? '&' : '?') + "entityNum=" + URLEncoder.encode(entity, "UTF-8")
                    + "&permItem=" + URLEncoder.encode(perm, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String fileUrl(JSONObject file) {
        // The keys are tried in this order and the first non-blank one wins, so downloadUrl takes
        // precedence over the others.
        for (String key : new String[]{"downloadUrl", "localUrl", "fileUrl", "url"}) {
            String value = file.getString(key);
            if (value != null && !value.trim().isEmpty()) {
                return value;
            }
        }
        return null;
    }

    private static long toTime(String value) {
        if (value == null || value.trim().isEmpty()) {
            // A missing or unparseable time ranks one above the loop's starting value, so any
            // parseable time beats it. Text of ten or more digits is taken as the number itself.
            return Long.MIN_VALUE + 1;
        }
        String text = value.trim();
        if (text.matches("\\d{10,}")) {
            return Long.parseLong(text);
        }
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                // A new SimpleDateFormat is built on each call because that class is not
                // thread-safe. Parsing uses the server's default time zone.
                return new SimpleDateFormat(pattern).parse(text).getTime();
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return Long.MIN_VALUE + 1;
    }

    private static String typeOf(String fileTypeOrName) {
        if (fileTypeOrName == null) {
            return "";
        }
        String type = getFileType(fileTypeOrName);
        // A value with no extension is treated as the type itself. Example: "PNG" gives "png", and
        // "a.png" also gives "png".
        return type.isEmpty() ? fileTypeOrName.trim().toLowerCase(Locale.ROOT) : type;
    }

    private static String sniffType(byte[] bytes) {
        // Only the first eight bytes are examined, except for archives. For those, the whole
        // content is searched for the OFD.xml entry name to tell OFD from ZIP.
        String head = new String(bytes, 0, Math.min(bytes.length, 8), StandardCharsets.ISO_8859_1);
        if (head.startsWith("%PDF")) {
            return "pdf";
        }
        if (head.startsWith("PK")) {
            return new String(bytes, StandardCharsets.ISO_8859_1).contains("OFD.xml") ? "ofd" : "zip";
        }
        if (head.startsWith("\u00ff\u00d8")) {
            return "jpg";
        }
        if (head.startsWith("\u0089PNG")) {
            return "png";
        }
        // Leading whitespace within those eight bytes is ignored before looking for "<".
        if (head.trim().startsWith("<")) {
            return "xml";
        }
        return "";
    }

    private static byte[] download(String url) {
        try {
            HttpResponse response = HttpUtil.getConnection(null).execute(new HttpGet(url));
            // The body is read before the status check. A non-200 response gives null even when it
            // has a body.
            byte[] bytes = response.getEntity() == null ? null : EntityUtils.toByteArray(response.getEntity());
            if (response.getStatusLine().getStatusCode() != 200) {
                LOGGER.info("下载文件失败：{} {}", url, response.getStatusLine().getStatusCode());
                return null;
            }
            return bytes == null || bytes.length == 0 ? null : bytes;
        } catch (IOException e) {
            LOGGER.error("下载文件失败：" + url, e);
            return null;
        }
    }
}
