/*
 * Turns an attachment reference into a browser download. downloadAttachFile reads the path and
 * display name from a parameter map, then resolves the path through the attachment file service
 * and loads the bytes. It stores them in the temporary file cache and hands the resulting link to
 * the plugin's view. Every failed check ends the call with a tip on that same view instead of an
 * exception. getFileName supplies the final name by swapping in or appending the extension that
 * comes with the file content.
 */
package kd.imc.rim.formplugin.downloadcenter;

import java.io.ByteArrayInputStream;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

public class AttachFileDownloadService extends DownLoadService {

    /**
     * Map key callers must use for the stored attachment path; a blank value stops the download
     * with a tip.
     */
    public static String ATTACH_URL = "attachUrl";

    /**
     * Map key for the display name; when its value is empty, a random UUID becomes the base name.
     */
    public static String ATTACH_NAME = "attachName";

    private static Log LOGGER = LogFactory.getLog(AttachFileDownloadService.class);

    public void downloadAttachFile(Map<String, String> map, AbstractFormPlugin plugin) {
        if (MapUtils.isEmpty(map)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("附件参数为空", "FpzsViewAttachPlugin_1", "imc-rim-formplugin", new Object[0]));
            return;
        }
        String attachUrl = map.get(ATTACH_URL);
        String attachName = map.get(ATTACH_NAME);
        if (StringUtils.isBlank(attachUrl)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("附件地址为空", "FpzsViewAttachPlugin_2", "imc-rim-formplugin", new Object[0]));
            return;
        }
        attachUrl = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(attachUrl);
        // The left of the pair is passed to getFileName as the extension and the right holds the
        // bytes; a null pair and null bytes are both reported as empty content.
        Pair<String, byte[]> fileContent = FileUtils.getFileContent(attachUrl);
        if (fileContent == null || fileContent.getRight() == null) {
            LOGGER.info("downloadFiles-" + attachUrl + "下载内容为空");
            plugin.getView().showTipNotification(ResManager.loadKDString("下载内容为空", "FpzsViewAttachPlugin_3", "imc-rim-formplugin", new Object[0]));
            return;
        }

        if (org.apache.commons.lang3.StringUtils.isEmpty(attachName)) {
            attachName = UUID.randomUUID();
        }
        //初始化下载结果
        boolean isSuccess = false;
        //缓存下载文件
        new InvoiceFileDownloadService();
        String downloadUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(
            getFileName(attachName, fileContent.getLeft()),
            new ByteArrayInputStream(fileContent.getRight()), 30000);
        if (StringUtils.isNotEmpty(downloadUrl)) {
            isSuccess = true;
            // Before it reaches the browser, the cached link is wrapped with the current view's
            // entity id and the view permission item.
            downloadUrl = FileUtils.getOneDownloadUrl(downloadUrl, plugin.getView().getEntityId(), 0L, RimPermItemEnum.ITEM_VIEW.getPermId());
            //返回下载路径
            plugin.getView().download(downloadUrl);
        }
        // Reached with isSuccess still false only when the cache returned an empty link, because
        // every earlier failure has already returned.
        if (!isSuccess) {
            plugin.getView().showTipNotification(ResManager.loadKDString("无文件，或文件下载失败", "InvoiceCollectEditPlugin_14", "imc-rim-formplugin", new Object[0]));
        }

    }

    /**
     * Replaces everything after the last dot with fileType. For example, "report.txt" with "pdf"
     * gives "report.pdf", "report" gives "report.pdf" and "a.b.txt" gives "a.b.pdf". An empty name
     * or empty type returns the name unchanged, so a null name comes back as null.
     */
    public static String getFileName(String defaultFile, String fileType) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(fileType) || org.apache.commons.lang3.StringUtils
            .isEmpty(defaultFile)) {
            return defaultFile;
        }
        int index = defaultFile.lastIndexOf('.');
        if (index < 0) {
            return defaultFile + "." + fileType;
        }
        return defaultFile.substring(0, index + 1) + fileType;
    }

}
