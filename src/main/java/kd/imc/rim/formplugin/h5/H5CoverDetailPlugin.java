/*
 * Shows a cover record's snapshot image in a mobile view and lets the user open the original file.
 * When new data is created, initData reads coverId and coverNo from the caller's custom parameters
 * and loads the rim_cover row. It caches cover_url in the page cache and, for cover type "1"
 * without a stored snapshot, builds a JPG snapshot and saves its URL back to the record. It then
 * passes preview URLs to the viewinvoice_custom control. Clicking view_raw reads the cached URL
 * and opens an attachment preview with session-encrypted download and preview links.
 */
package kd.imc.rim.formplugin.h5;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.session.SessionManager;
import kd.bos.url.UrlService;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.recognitionnew.task.SnapshotService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.codec.digest.DigestUtils;

public class H5CoverDetailPlugin extends AbstractMobFormPlugin {
    private static Log logger = LogFactory.getLog(H5CoverDetailPlugin.class);
    private static final String VIEWRAW_BUTTON = "view_raw";

    private String SNAPSHOT_URL = "snapshot_url";

    /**
     * Page cache key under which initData stores the cover URL; click reads it back from there.
     */
    private String COVER_URL = "cover_url";

    @Override
    public void registerListener(EventObject e) {
        // Without this registration, click never receives events from the view_raw button.
        Button viewRawButton = this.getControl(VIEWRAW_BUTTON);
        viewRawButton.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // A MsgException is shown to the user as a tip. Any other exception is logged and
        // rethrown, wrapped with a localized failure message.
        if (VIEWRAW_BUTTON.equals(control.getKey())) {
            try {
                // If initData stopped before caching a URL, previewOriginal's empty-URL check
                // shows a "file does not exist" tip instead of previewing.
                previewOriginal(getPageCache().get(this.COVER_URL));
            } catch (MsgException e) {
                this.getView().showTipNotification(e.getMessage());
            } catch (Exception ex) {
                logger.error("预览原图时发生未知错误", ex);
                throw new RuntimeException(ResManager.loadKDString("预览失败。", "H5CoverDetailPlugin_1",
                        "imc-rim-formplugin", new Object[0]), ex);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
    }

    private void initData() {
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        long id = BigDecimalUtil.transDecimal(parentCustomParams.get("coverId")).longValue();
        String coverNo = (String) parentCustomParams.get("coverNo");
        this.getModel().setValue("coverno", coverNo);
        QFilter idFilter = new QFilter("id", "=", id);
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_cover",
                "id,cover_no,cover_type,resource,cover_url,snapshot_url,create_time", new QFilter[]{idFilter});
        // With no matching cover, the cover number stays set but no image is shown and no URL is
        // cached.
        if (collection == null || collection.isEmpty()) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("封面信息不存在。", "H5CoverDetailPlugin_0", "imc-rim-formplugin",
                            new Object[0]));
            return;
        }
        String snapshotUrl = collection.get(0).getString("snapshot_url");
        String coverType = collection.get(0).getString("cover_type");
        String coverUrl = collection.get(0).getString("cover_url");
        this.getPageCache().put(this.COVER_URL, coverUrl);
        // A snapshot is generated only when none is stored and the cover type is "1". Other types
        // keep an empty snapshot, so showInvoiceImage falls back to the PDF display.
        if (StringUtils.isEmpty(snapshotUrl) && "1".equals(coverType)) {
            byte[] filebyte = FileUtils.getAttachmentByte(coverUrl);
            // The SHA-256 of the file bytes is passed to the snapshot service as the file hash.
            String fileHash = FileConvertUtils.getSHA256(filebyte);
            SnapshotService snapshotService = new SnapshotService();
            // The snapshot name comes from the cover number, so coverNo "C001" yields "C001.jpg";
            // the source is declared as pdf.
            JSONObject result = snapshotService.createSnapshot(filebyte, fileHash, coverUrl, coverNo + ".jpg", "pdf",
                    false);
            snapshotUrl = result.getString("snapshotUrl");
            // The query returned a plain row, so the entity is loaded by id in order to persist
            // snapshot_url. Later openings then find it stored and skip regeneration.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "rim_cover");
            obj.set("snapshot_url", snapshotUrl);
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }
        showInvoiceImage(snapshotUrl, coverUrl);
    }

    /**
     * Builds a single-entry list describing how the custom control should display the cover, with
     * rotation fixed at 0.
     */
    private void showInvoiceImage(String snapshotUrl, String pdfUrl) {
        List<Map<String, Object>> urlList = new ArrayList<>();
        HashMap<String, Object> urlMap = new HashMap<>();
        String imageUrl = UrlServiceUtils.getAttachmentPreviewUrl(snapshotUrl);
        pdfUrl = UrlServiceUtils.getAttachmentPreviewUrl(pdfUrl);
        JSONObject map = new JSONObject();
        urlMap.put("snapshotUrl", imageUrl);
        urlMap.put("localUrl", pdfUrl);
        urlMap.put("rotationAngle", 0);
        // With no snapshot preview URL, the PDF URL is reused as snapshotUrl and the display
        // switches to the "showOther" PDF mode. Otherwise the JPG is shown in "cuteImage" mode.
        if (StringUtils.isEmpty(imageUrl)) {
            urlMap.put("fileType", "pdf");
            map.put("displayFlag", "showOther");
            urlMap.put("snapshotUrl", pdfUrl);
        } else {
            urlMap.put("fileType", "jpg");
            map.put("displayFlag", "cuteImage");
        }

        urlList.add(urlMap);
        CustomControl customcontrol = this.getControl("viewinvoice_custom");
        map.put("pageId", this.getView().getPageId());
        map.put("list", urlList);
        map.put("flexKey", "#invoice_attach_show");
        map.put("time", System.currentTimeMillis());
        ScannerService.addCustomParam(map, "viewinvoice");
        customcontrol.setData(map);
    }

    /**
     * Builds the map that previewAttachment needs: file metadata, an MD5 of the content, and
     * encrypted download and preview links.
     */
    private void previewOriginal(String url) throws IOException {
        String domainContextUrl = UrlService.getDomainContextUrl();
        if (StringUtils.isEmpty(url)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("文件不存在", "H5InvoiceUpdatePlugin_20",
                            "imc-rim-formplugin", new Object[0]));
            return;
        }
        String fileType = FileUtils.getFileTypeByPath(url);
        // The display name is the MD5 hex of the storage path plus its extension, for example 32
        // hex characters followed by ".pdf".
        String fileName = MD5.md5Hex(url) + "." + fileType;
        QFilter billIdsFilter = new QFilter("ffileid", "=", url);
        // The attachment id is found by matching the storage path against ffileid; if no
        // attachment row exists, the user gets a tip and nothing opens.
        DynamicObject idObject = QueryServiceHelper.queryOne("bos_attachment", "id", billIdsFilter.toArray());
        if (ObjectUtils.isEmpty(idObject)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("文件不存在", "H5InvoiceUpdatePlugin_20",
                            "imc-rim-formplugin", new Object[0]));
            return;
        }
        Long id = (Long) idObject.get("id");

        String md5;
        // The whole file is streamed to compute its content MD5, and the stream is closed
        // afterwards. An IOException here reaches click's generic handler and becomes the wrapped
        // failure.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            md5 = DigestUtils.md5Hex(in);
        }
        // The path is URL-encoded once and reused in both the download and the preview links.
        String downloadUrl = this.urlEncode(url);
        String encodeDownUrl = EncreptSessionUtils
                .encryptSession(domainContextUrl + "/attachment/download.do?path=" + downloadUrl);
        String encodePreviewUrl = EncreptSessionUtils
                .encryptSession(domainContextUrl + "/attachment/preview.do?path=" + downloadUrl);
        // 对于PDF预览时需要传入csrfToken
        if ("pdf".equalsIgnoreCase(fileType)) {
            // The CSRF token is appended after encryption, so it stays outside the encrypted part
            // of the preview URL.
            String csrfTokenValue = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
            encodePreviewUrl += "&csrfTokenValue=" + csrfTokenValue;
        }
        Map<String, Object> map = new HashMap<>();
        // Only image types get a urlList; other types rely on previewUrl and downloadUrl.
        if (FileUtils.isImage(fileType)) {
            String[] urlList = {encodePreviewUrl};
            map.put("urlList", urlList);
        }

        map.put("downloadUrl", encodeDownUrl);
        map.put("fileExt", fileType);
        map.put("fileId", id);
        map.put("fileName", fileName);
        map.put("filesource", "1");
        map.put("previewType", UrlServiceUtils.getPreviewType());
        map.put("md5", md5);
        map.put("supportOnlinePreview", true);
        map.put("previewUrl", encodePreviewUrl);
        logger.info("封面预览原文件的map：{}", map);
        this.getView().previewAttachment(map);

    }

    /**
     * Encodes with UTF-8. An encoding failure becomes a MsgException, which click shows as a tip
     * instead of the generic error.
     */
    private String urlEncode(String url) {
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.info(e.getMessage(), e);
            // url转义失败
            throw new MsgException("0001", ResManager.loadKDString("url转义失败", "H5InvoiceUpdatePlugin_21",
                    "imc-rim-formplugin", new Object[0]));
        }
    }

}
