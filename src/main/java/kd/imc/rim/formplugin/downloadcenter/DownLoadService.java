/*
 * Runs download-center work stored in bdm_download_center. deal runs export tasks and then
 * file-download tasks through the two subclasses, and dealSync starts that same work on a pool
 * thread. clear removes the result files of old finished tasks. doZip and upload are shared tools
 * the subclasses use to build a result zip and store it in the attachment service, and the address
 * upload returns is what clear later deletes.
 */
package kd.imc.rim.formplugin.downloadcenter;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 下载中心：导出和批量下载交给后台处理的任务，记录在 bdm_download_center。
 * <p>
 * 表头：filename、appid（rim）、applicant、applytime、source、file_type（1 发票导出Excel，2 发票文件，3 所选类型的发票文件，
 * 4 发票及附件）、handlestate（1 待处理，2 已完成，3 失败，4 文件已清理）；分录 invoice_detail（serial_no 发票id，
 * deal_result 0 待处理、10 已处理）和 file_detail（detail_url 附件服务中的结果文件，detail_file_name）。
 * <p>
 * 子类各自处理一种任务（InvoiceExportService 导出，InvoiceFileDownloadService 文件下载）；本类处理全部任务，
 * 提供打包、上传结果文件和清理过期文件。
 */
public class DownLoadService {

    private static final Log LOGGER = LogFactory.getLog(DownLoadService.class);

    /**
     * Package-visible so that DownloadCenterHelper creates tasks in the same entity this class
     * loads and saves.
     */
    static final String ENTITY = "bdm_download_center";

    /** 结果文件保留天数的默认值 */
    private static final int KEEP_DAYS = 7;

    /**
     * 处理全部待处理任务：先发票导出，再发票文件下载
     */
    public void deal() {
        // Exports run before file downloads, and each subclass picks up its own tasks; an
        // exception thrown by the export run also stops the download run in this call.
        new InvoiceExportService().deal();
        new InvoiceFileDownloadService().deal();
    }

    /**
     * 在后台线程处理待处理任务（本对象的 deal），调用方不等待
     */
    public void dealSync() {
        // Runs this object's deal, so on a subclass instance, such as the one DownloadCenterHelper
        // creates, that instance's deal is what runs; the caller returns at once.
        ThreadPools.executeOnceIncludeRequestContext("DownLoadService_deal", this::deal);
    }

    /**
     * 清理过期的结果文件：申请时间早于 rim_config.download_center_keep_days 天（默认7天）的已完成任务，
     * 从附件服务删除其结果文件，任务记为文件已清理（4）
     */
    public void clear() {
        // Keep days come from the download_center_keep_days config, with 7 as the default. For
        // example, 7 days moves the cutoff to the same time of day 7 days earlier, and only tasks
        // applied strictly before that moment are cleared.
        int keepDays = RimConfigUtils.getPageSizeFromConfig(KEEP_DAYS, "download_center_keep_days");
        Calendar cutoff = Calendar.getInstance();
        cutoff.setTime(new Date());
        cutoff.add(Calendar.DAY_OF_MONTH, -keepDays);
        // Only finished (2) rim tasks match, so pending, failed or already cleared (4) tasks are
        // never touched here.
        QFilter filter = new QFilter("handlestate", "=", "2").and(new QFilter("appid", "=", "rim"))
                .and(new QFilter("applytime", "<", cutoff.getTime()));
        DynamicObject[] tasks = BusinessDataServiceHelper.load(ENTITY, "id,handlestate,file_detail.detail_url",
                new QFilter[]{filter});
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        for (DynamicObject task : tasks) {
            for (DynamicObject file : task.getDynamicObjectCollection("file_detail")) {
                String url = file.getString("detail_url");
                // A file row without an address has nothing to delete.
                if (StringUtils.isEmpty(url)) {
                    continue;
                }
                try {
                    fileService.delete(url);
                } catch (RuntimeException e) {
                    LOGGER.error("下载中心文件删除失败：" + url, e);
                }
            }
            task.set("handlestate", "4");
        }
        // Nothing is saved when no task matched.
        if (tasks.length > 0) {
            SaveServiceHelper.save(tasks);
        }
        LOGGER.info("下载中心清理过期文件：{}个任务，保留{}天", tasks.length, keepDays);
    }

    /**
     * 把一个文件写进压缩包，entry 名为 dir/fileName（dir 为空时就是 fileName）。同名 entry 已在包中时抛出 ZipException
     */
    public void doZip(byte[] bytes, ZipOutputStream zipOut, String dir, String fileName) throws IOException {
        // With an empty or null dir the entry name is just fileName; "docs" and "docs/" both give
        // "docs/a.pdf" for a.pdf.
        String entryName = fileName;
        if (StringUtils.isNotEmpty(dir)) {
            entryName = (dir.endsWith("/") ? dir : dir + '/') + fileName;
        }
        zipOut.putNextEntry(new ZipEntry(entryName));
        // A null array still leaves an empty entry in the zip.
        if (bytes != null) {
            zipOut.write(bytes);
        }
        zipOut.closeEntry();
    }

    /**
     * 结果文件上传到附件服务（rim/downloadcenter 目录下），返回文件地址；没有内容或上传失败时抛出 KDBizException
     */
    public String upload(String fileName, byte[] bytes) {
        // Only null is refused; an empty array goes on to be uploaded.
        if (bytes == null) {
            throw new KDBizException(new ErrorCode("0033", String.format(ResManager.loadKDString("文件%1$s没有内容。",
                    "DownLoadService_1", "imc-rim-common"), fileName)));
        }
        // Each upload gets its own UUID.randomUUID() folder under the downloadcenter dir, with the
        // original fileName as the last part.
        String path = FileUploadUtils.getInvoiceDir("downloadcenter") + UUID.randomUUID() + '/' + fileName;
        String url = FileUploadUtils.uploadBytes(path, fileName, bytes);
        // An empty address from uploadBytes counts as failure, so callers always get either a
        // non-empty url or an exception.
        if (StringUtils.isEmpty(url)) {
            throw new KDBizException(new ErrorCode("0033", String.format(ResManager.loadKDString("文件%1$s上传失败。",
                    "DownLoadService_0", "imc-rim-common"), fileName)));
        }
        return url;
    }
}
