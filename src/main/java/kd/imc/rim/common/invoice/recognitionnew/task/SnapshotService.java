/*
 * Produces one preview image per distinct file and tracks it in rim_invoice_snapshot, keyed by the
 * file's content hash. The byte-based createSnapshot finds or creates the record and either
 * generates at once or only queues it as waiting. The list-based createSnapshot later processes
 * queued records by id, reading each file back from its stored URL. Both routes use make, which
 * only updates the record in memory, so each caller saves afterwards.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.file.utils.ConvertSupport;
import kd.imc.rim.file.utils.FileConvertUtils;
import kd.imc.rim.file.utils.ofd.OfdConvertUtil;

/**
 * 发票文件快照。每个文件（按内容的 SHA-256）在 rim_invoice_snapshot 有一条任务记录：
 * status 0 待生成、1 已生成、2 失败；deal_times 为生成次数。已生成的直接复用。
 */
public class SnapshotService {

    private static final Log LOGGER = LogFactory.getLog(SnapshotService.class);

    private static final String ENTITY = "rim_invoice_snapshot";
    /**
     * Both lookups load only these columns, and make and the result JSON read from them.
     */
    private static final String FIELDS = "id,file_hash,file_url,file_name,file_type,snapshot_url,pdf_url,status,deal_times,"
            + "description,create_time,update_time";
    private static final String STATUS_WAIT = "0";
    private static final String STATUS_DONE = "1";
    private static final String STATUS_FAIL = "2";

    public SnapshotService() {
        // 无状态
    }

    /**
     * 为选中的快照任务生成快照：读出任务记录的文件重新生成并保存结果。
     */
    public void createSnapshot(List<Object> pks) {
        if (pks == null || pks.isEmpty()) {
            return;
        }
        // All selected records are loaded in one query; ids without a record are simply absent.
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter[] { new QFilter("id", "in", pks) });
        for (DynamicObject row : rows) {
            // If the bytes come back null or empty, make marks the record failed instead of
            // stopping the batch.
            byte[] bytes = RecognitionCheckHelper.readFile(row.getString("file_url"));
            make(row, bytes);
        }
        // One save for the whole batch after every record is processed, so succeeded and failed
        // records are stored together.
        SaveServiceHelper.save(rows);
    }

    /**
     * 文件的快照：已生成过的复用；async 为 true 时只登记待生成的任务。
     *
     * @param fileType pdf、ofd 或图片类型，为空时按文件名的后缀
     * @return fileHash、status；生成成功时有 snapshotUrl、pdfUrl（ofd 为转换出的 PDF，pdf 为原文件），失败时有 description
     */
    public JSONObject createSnapshot(byte[] bytes, String fileHash, String fileUrl, String fileName, String fileType,
            boolean async) {
        // A supplied hash is used as given; only when it is blank is SHA-256 computed from the
        // bytes.
        String hash = isEmpty(fileHash) ? FileConvertUtils.getSHA256(bytes) : fileHash;
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS,
                new QFilter[] { new QFilter("file_hash", "=", hash) });
        // First sight of this file: a waiting record with zero attempts.
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("file_hash", hash);
            row.set("status", STATUS_WAIT);
            row.set("deal_times", 0);
            row.set("create_time", new Date());
        }
        // Regenerates unless a finished snapshot exists, so repeated uploads of the same content
        // reuse the stored URLs; a done record without snapshot_url is redone.
        if (!STATUS_DONE.equals(row.getString("status")) || isEmpty(row.getString("snapshot_url"))) {
            row.set("file_url", fileUrl);
            row.set("file_name", fileName);
            // Without a given type, the lower-cased file-name extension is used, e.g. "scan.PDF" →
            // "pdf".
            row.set("file_type", isEmpty(fileType) ? extension(fileName) : fileType.toLowerCase(Locale.ROOT));
            // Async only marks the record waiting and leaves deal_times alone; the list-based
            // createSnapshot does the work later.
            if (async) {
                row.set("status", STATUS_WAIT);
                row.set("update_time", new Date());
            } else {
                make(row, bytes);
            }
            // Saved only when something changed; reused records are not written again.
            SaveServiceHelper.save(new DynamicObject[] { row });
        }
        JSONObject result = new JSONObject();
        result.put("fileHash", hash);
        result.put("status", row.getString("status"));
        if (STATUS_DONE.equals(row.getString("status"))) {
            result.put("snapshotUrl", row.getString("snapshot_url"));
            result.put("pdfUrl", row.getString("pdf_url"));
        } else if (STATUS_FAIL.equals(row.getString("status"))) {
            result.put("description", row.getString("description"));
        }
        return result;
    }

    /** 生成快照，结果记入任务记录（不保存） */
    private void make(DynamicObject row, byte[] bytes) {
        // The attempt count rises before the work starts, so failed attempts are counted too.
        row.set("deal_times", row.getInt("deal_times") + 1);
        row.set("update_time", new Date());
        String hash = row.getString("file_hash");
        String type = row.getString("file_type");
        try {
            if (bytes == null || bytes.length == 0) {
                throw new IllegalStateException(ResManager.loadKDString("文件不存在", "SnapshotService_0", "imc-rim-common"));
            }
            String pdfUrl;
            String snapshotUrl;
            // For pdf, the original file is the PDF, and its first page becomes the JPEG snapshot.
            if ("pdf".equals(type)) {
                pdfUrl = row.getString("file_url");
                snapshotUrl = upload(hash, ConvertSupport.pdfPageToJpeg(bytes, 0, ConvertSupport.SNAPSHOT_DPI,
                        ConvertSupport.SNAPSHOT_QUALITY));
            } else if ("ofd".equals(type)) {
                // For ofd, the file is converted to a PDF stored under the hash name in the
                // invoice directory, and rendered separately to an image for the snapshot.
                pdfUrl = FileConvertUtils.ofd2pdf(bytes, hash + ".pdf", FileUploadUtils.getInvoiceDir("invoice") + hash + ".pdf");
                snapshotUrl = upload(hash, OfdConvertUtil.convertToImage(bytes, ConvertSupport.SNAPSHOT_QUALITY, 2, 0));
            } else if ("jpg".equals(type) || "jpeg".equals(type) || "png".equals(type) || "bmp".equals(type)) {
                // Image files serve as their own snapshot, and no PDF is recorded.
                pdfUrl = null;
                snapshotUrl = row.getString("file_url");
            } else {
                throw new IllegalStateException(String.format(ResManager.loadKDString("不支持生成快照的文件类型：%s",
                        "SnapshotService_1", "imc-rim-common"), type));
            }
            // An empty upload URL is treated as failure.
            if (isEmpty(snapshotUrl)) {
                throw new IllegalStateException(ResManager.loadKDString("快照上传失败", "SnapshotService_2", "imc-rim-common"));
            }
            row.set("pdf_url", pdfUrl);
            row.set("snapshot_url", snapshotUrl);
            row.set("status", STATUS_DONE);
            // Clears any message left by an earlier failed attempt.
            row.set("description", null);
        } catch (Exception e) {
            LOGGER.info("生成快照失败：" + row.getString("file_url") + " " + e.getMessage());
            // Every failure, including an unsupported type and missing bytes, ends as status 2
            // with the exception message rather than as an exception to the caller.
            row.set("status", STATUS_FAIL);
            row.set("description", e.getMessage());
        }
    }

    private static String upload(String hash, byte[] jpg) {
        return FileUploadUtils.uploadBytes(FileUploadUtils.getInvoiceDir("snap") + hash + ".jpg", hash + ".jpg", jpg);
    }

    /**
     * Lower-cased text after the last dot: "a.tar.GZ" → "gz"; no dot or a null name gives "".
     */
    private static String extension(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
