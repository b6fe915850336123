/*
 * Opens the attachment upload page for the opening bill. When that page closes, each uploaded
 * temporary file is stored for good, saved as an attachment record, and its new id is added to the
 * main page's collection. Files are stored under their SHA-256 hash with the original extension,
 * so identical content lands on the same path. Each failure skips only that file, with a tip.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.invoice.fpzs.FpzsAttachmentService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.formplugin.fpzs.FpzsMainPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * operate_attach_upload: opens the attachment upload page (rim_attach_upload) for the bill; the uploaded temp files
 * it returns (uploadUrls [{name, url}]) are stored as attach/&lt;sha256&gt;.&lt;ext&gt;, saved as attachments and
 * collected on the main page.
 */
public class AttachUploadOperateService extends FpzsOperateService {
    private static final Log LOGGER = LogFactory.getLog(AttachUploadOperateService.class);
    public static final String FORM_ID = "rim_attach_upload";
    public static final String KEY = "operate_attach_upload";

    public AttachUploadOperateService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        Map<String, Object> main = FpzsMainService.getCustomParam(plugin);
        Map<String, Object> params = new HashMap<>(4);
        // Only billId, billNo and entityId go to the upload page; a key missing from the
        // assistant's params is passed as null.
        for (String key : new String[]{"billId", "billNo", "entityId"}) {
            params.put(key, main.get(key));
        }
        FormShowParameter param = new FormShowParameter();
        param.setCaption(ResManager.loadKDString("上传附件", "AttachUploadOperateService_0", "imc-rim-formplugin"));
        param.setFormId(FORM_ID);
        param.setCustomParams(params);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(plugin, KEY));
        plugin.getView().showForm(param);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object data = closedCallBackEvent.getReturnData();
        // Only a non-empty uploadUrls list is handled here; other return data was already merged
        // by FpzsMainPlugin.closedCallBack.
        Object uploads = data instanceof Map ? ((Map<String, Object>) data).get("uploadUrls") : null;
        if (!(uploads instanceof List) || ((List<?>) uploads).isEmpty()) {
            return;
        }
        List<Long> attachIds = new ArrayList<>(((List<?>) uploads).size());
        for (Map<String, Object> upload : (List<Map<String, Object>>) uploads) {
            // String.valueOf turns a missing name or url into the text "null" rather than failing.
            String name = String.valueOf(upload.get("name"));
            String url = store(name, String.valueOf(upload.get("url")));
            if (StringUtils.isEmpty(url)) {
                plugin.getView().showTipNotification(String.format(
                        ResManager.loadKDString("%1$s文件上传失败，请重试。", "AttachUploadOperateService_1", "imc-rim-formplugin"), name));
                // The failed file is skipped, and the remaining files are still stored and saved.
                continue;
            }
            // The saved attachment's primary key is taken as a Long.
            attachIds.add((Long) FpzsAttachmentService.saveAttach(name, url, plugin).getPkValue());
        }
        if (!attachIds.isEmpty()) {
            // An id already collected counts as 0 new in addSelected, and the cast on the next
            // line requires the plugin to be the FpzsMainPlugin.
            FpzsMainPlugin.addSelected(plugin, FpzsMainPlugin.ATTACH_IDS, attachIds);
            ((FpzsMainPlugin) plugin).showSelectedCount();
            plugin.getView().showSuccessNotification(String.format(
                    ResManager.loadKDString("已上传附件%1$s个", "AttachUploadOperateService_2", "imc-rim-formplugin"), attachIds.size()));
        }
    }

    /** the temp file stored for good; null when it could not be read or stored */
    private static String store(String name, String tempUrl) {
        // try-with-resources closes the temp stream whether storing succeeds or fails.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl)) {
            if (in == null) {
                return null;
            }
            String hash = FileUploadUtils.getSHA256FromCache(tempUrl);
            // For a.pdf with hash h, the path is the attach dir plus h.pdf; the hash is read from
            // the cached temp file, not from this stream.
            return FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("attach") + hash + '.' + FileUtils.getFileType(name), name, in);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("附件上传失败:" + name, e);
            return null;
        }
    }
}
