/*
 * Prepares the file fields of an invoice record from a file's bytes, as a Callable so that several
 * files can run in a thread pool. call installs the request context and settles the file type and
 * hash. It uploads when asked, checks the signature, and fills the URL field for the type. For pdf
 * and ofd it can also create a snapshot and point imageUrl at it.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import java.util.Locale;
import java.util.concurrent.Callable;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.file.utils.FileConvertUtils;
import kd.imc.rim.file.utils.SignatureUtils;

/**
 * 发票文件入库：（需要时）上传文件，校验电子签名定源文件状态，（需要时）生成快照。
 * 结果为发票数据中的文件字段，可在线程池中执行。
 */
public class FileUploadAndSignTask implements Callable<JSONObject> {

    private final String fileUrl;
    private final byte[] bytes;
    private final String fileName;
    private final String fileType;
    private final String fileHash;
    private final boolean upload;
    private final String snapshot;
    private final RequestContext context;

    /**
     * @param fileUrl upload 为 true 时是上传路径，否则是已上传的文件地址
     * @param fileType pdf、ofd 或图片类型，为空时按文件名的后缀
     * @param fileHash 内容的 SHA-256，为空时计算
     * @param upload 是否先上传文件
     * @param snapshot "1" 时为 pdf、ofd 生成快照
     * @param context 执行时使用的请求上下文
     */
    public FileUploadAndSignTask(String fileUrl, byte[] bytes, String fileName, String fileType, String fileHash, boolean upload,
            String snapshot, RequestContext context) {
        this.fileUrl = fileUrl;
        this.bytes = bytes;
        this.fileName = fileName;
        this.fileType = fileType;
        this.fileHash = fileHash;
        this.upload = upload;
        this.snapshot = snapshot;
        this.context = context;
    }

    /**
     * @return fileName、fileHash、fileType（1 pdf、4 ofd、2 图片）、originalState（1 带完好签名的源文件，0 不是）、
     *         文件地址（pdfUrl / ofdUrl / imageUrl）、downloadUrl，生成了快照时有 snapshotUrl（ofd 另有转换出的 pdfUrl）
     */
    @Override
    public JSONObject call() {
        // The given context is installed before any upload or lookup runs; with null, the pool
        // thread's existing context is used.
        if (context != null) {
            RequestContext.set(context);
        }
        String type = type();
        // The hash is computed from the bytes only when none was given.
        String hash = fileHash == null || fileHash.isEmpty() ? FileConvertUtils.getSHA256(bytes) : fileHash;
        // Without upload, fileUrl is taken as the stored address and returned as is.
        String url = upload ? FileUploadUtils.uploadBytes(fileUrl, fileName, bytes) : fileUrl;
        JSONObject file = new JSONObject();
        file.put("fileName", fileName);
        file.put("fileHash", hash);
        file.put("downloadUrl", url);
        // Only Boolean.TRUE counts; false or null gives "0".
        file.put("originalState", Boolean.TRUE.equals(SignatureUtils.isOriginal(bytes, type)) ? "1" : "0");
        if ("pdf".equals(type)) {
            file.put("fileType", "1");
            file.put("pdfUrl", url);
        } else if ("ofd".equals(type)) {
            file.put("fileType", "4");
            file.put("ofdUrl", url);
        } else {
            file.put("fileType", "2");
            file.put("imageUrl", url);
            file.put("snapshotUrl", url);
        }
        // Example: snapshot "1" with type "ofd" sets snapshotUrl and imageUrl to the new snapshot
        // and pdfUrl to the converted pdf. If no snapshotUrl comes back, the fields stay as set
        // above. For images this step is skipped.
        if ("1".equals(snapshot) && ("pdf".equals(type) || "ofd".equals(type))) {
            JSONObject snap = new SnapshotService().createSnapshot(bytes, hash, url, fileName, type, false);
            String snapshotUrl = snap.getString("snapshotUrl");
            if (snapshotUrl != null) {
                file.put("snapshotUrl", snapshotUrl);
                file.put("imageUrl", snapshotUrl);
                if ("ofd".equals(type)) {
                    file.put("pdfUrl", snap.getString("pdfUrl"));
                }
            }
        }
        return file;
    }

    private String type() {
        String type = fileType;
        if (type == null || type.isEmpty()) {
            // The extension is what follows the last dot: "a.b.PDF" gives "pdf", and a name
            // without a dot gives "". Locale.ROOT keeps the lowercasing the same in every default
            // locale.
            int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
            type = dot < 0 ? "" : fileName.substring(dot + 1);
        }
        return type.toLowerCase(Locale.ROOT);
    }
}
