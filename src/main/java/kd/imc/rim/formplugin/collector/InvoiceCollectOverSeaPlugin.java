/*
 * Lets a user upload one overseas invoice file from the toolbar and records the upload through
 * InvoiceCollectOverSeaService. It then runs recognition on the file and saves each recognised
 * invoice through InvoiceCollectService. beforeUpload rejects empty or multi-file selections
 * before transfer, so upload works on the single stored file. If recognition or saving throws, the
 * collect record is marked with the error message and the user sees it in a notification.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.service.InvoiceCollectOverSeaService;
import kd.imc.rim.common.utils.FormFileEntity;

public class InvoiceCollectOverSeaPlugin extends LicenseFormPlugin implements UploadListener, RowClickEventListener {
    private static Log logger = LogFactory.getLog(InvoiceCollectOverSeaPlugin.class);
    /**
     * One service instance per plugin instance, reused for every recognised invoice saved in
     * upload.
     */
    private final InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

    @Override
    public void registerListener(EventObject e) {
        // The upload callbacks below rely on this plugin being registered as both item-click and
        // upload listener on toolbarap.
        Toolbar toolbarap = this.getControl("toolbarap");
        toolbarap.addItemClickListener(this);
        toolbarap.addUploadListener(this);
    }


    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        List<Map<String, Object>> attachInfos = evt.getAttachInfos();
        // Throwing here stops the upload, and a null attachment list is treated the same as an
        // empty one.
        if (attachInfos == null || attachInfos.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择文件后再上传", "InvoiceCollectOverSeaPlugin_1", "imc-rim-formplugin"));
        }
        //发票只能上传一个
        int size = attachInfos.size();
        if (size > 1) {
            throw new KDBizException(ResManager.loadKDString("一次最多只能上传一份发票，请分批上传", "InvoiceCollectOverSeaPlugin_2", "imc-rim-formplugin"));
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        Object[] names = evt.getNames();
        //上传完成，开始处理文件
        if (urls == null || names == null || urls.length != 1 || names.length != 1) {
            return;
        }
        String fileName = String.valueOf(names[0]);
        String fileUrl = String.valueOf(urls[0]);
        InvoiceCollectOverSeaService invoiceCollectOverSeaService = new InvoiceCollectOverSeaService();
        long currUserId = RequestContext.get().getCurrUserId();
        long orgId = RequestContext.get().getOrgId();
        // The collect record is saved before recognition and outside the try. A failure here
        // therefore propagates without an error record, while later failures can be written onto
        // this record.
        DynamicObject dynamicObject = invoiceCollectOverSeaService.saveCollectData(fileName, fileUrl, currUserId,orgId);

        RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
        //识别
        try {
            FormFileEntity fileEntity = recognitionCheckHelper.getFormFileEntity(fileUrl, fileName, null,"2");
            Map<String, Object> extMap = Maps.newHashMap();
            // Recognition type "2" is passed both when building the file entity and in extMap,
            // alongside the current user and org.
            extMap.put("recogType", "2");
            extMap.put("eid", currUserId);
            extMap.put("orgId", orgId);
            List<JSONObject> recognitionResultList = recognitionCheckHelper.recognitionInvoiceFile(fileEntity, extMap);
            // An empty recognition result ends the upload with no message and leaves the collect
            // record as saved.
            if (recognitionResultList == null || recognitionResultList.isEmpty()) {
                return;
            }
            for (JSONObject recognitionResult : recognitionResultList) {
                invoiceCollectService.saveInvoice(recognitionResult, null, null);
            }
        } catch (Exception e) {
            // The first exception stops the loop, so invoices saved before it stay saved while the
            // collect record takes the exception message.
            invoiceCollectOverSeaService.updateCollectDataError(dynamicObject, e.getMessage());
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("处理失败：%1$s", "InvoiceCollectOverSeaPlugin_3", "imc-rim-formplugin"),e.getMessage()));
        }
    }
}
