/*
 * Backs the invoice file list for rim_invoice_file. Clicking a link column whose key ends in url
 * opens a preview of the stored attachment. The createimage button rebuilds a PDF from an OFD and
 * a snapshot image from the PDF for each selected row. The update_img button regenerates ledger
 * images by serial number through GeneratePdfService for selected files whose original_state is
 * "2", then writes the new URLs back. Both buttons work on the selected primary keys of billlistap
 * and persist changes through SaveServiceHelper.
 */
package kd.imc.rim.formplugin.collector;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.file.FileConvertService;
import kd.imc.rim.common.invoice.recognitionnew.task.GeneratePdfService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.model.FileConvertResult;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票文件查询
 */
public class InvoiceFileListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // Only columns whose key ends in url are handled. The key is used both as the queried
        // field and as the property read, so it must match a field of rim_invoice_file.
        if (fieldName.endsWith("url")) {
            // Cancels the default link action so that only the preview below opens.
            args.setCancel(true);
            BillList billList = this.getControl("billlistap");
            ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
            Object pk = currentSelectedRowInfo.getPrimaryKeyValue();
            // The value is read again from the database by the current row's primary key, not
            // taken from the list cell.
            DynamicObject object = QueryServiceHelper.queryOne("rim_invoice_file", fieldName, new QFilter[]{new QFilter("id", "=", pk)});
            getView().openUrl(UrlServiceUtils.getAttachmentPreviewUrl(object.getString(fieldName)));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("createimage".equals(evt.getItemKey())) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection collection = billList.getSelectedRows();
            Object[] pkValues = collection.getPrimaryKeyValues();
            // With nothing selected, the button shows a tip and does nothing else.
            if (pkValues.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("没有选择文件。", "InvoiceFileListPlugin_0", "imc-rim-formplugin"), 4000);
                return;
            }
            // Loaded as full entity objects rather than query rows, because changed ones are
            // passed to SaveServiceHelper.save below.
            DynamicObject[] fileCollection = BusinessDataServiceHelper.
                    load("rim_invoice_file", "id,pdf_url,ofd_url,image_url,snapshot_url"
                            , new QFilter[]{new QFilter("id", "in", pkValues)});
            FileConvertService fileConvertService = new FileConvertService();
            for (DynamicObject obj : fileCollection) {
                // Set only when a change must be persisted. A row with neither an OFD nor a PDF
                // URL is left untouched and is not saved.
                boolean needUpdate = false;
                /**
                 * 优先ofd生成pdf
                 */
                String pdfUrl = StringUtils.trimToEmpty(obj.getString("pdf_url"));
                String ofdUrl = StringUtils.trimToEmpty(obj.getString("ofd_url"));
                String snapshotUrl = StringUtils.trimToEmpty(obj.getString("snapshot_url"));

                try {
                    if (!StringUtils.isEmpty(ofdUrl)) {
                        try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(
                                FileServiceFactory.getAttachmentFileService().getInputStream(ofdUrl))) {
                            byte[] fileContent = FileUtils.getByte(fileInputStream);
                            // With an existing PDF, the OFD is converted again under a name built
                            // from the MD5 of the old PDF URL. needUpdate is not set in this
                            // branch, so a new pdf_url is saved only if the snapshot step below
                            // also produces an image.
                            if (!StringUtils.isEmpty(pdfUrl)) {
                                String pdfimage = FileConvertUtils.ofd2pdf(fileContent, MD5.md5Hex(pdfUrl) + ".pdf", pdfUrl);
                                if (StringUtils.isNotEmpty(pdfimage)) {
                                    obj.set("pdf_url", pdfimage);
                                }
                            } else {
                                // With no PDF, whatever URL the converter returns is stored and
                                // the row is marked for saving.
                                String pdfNewUrl = FileConvertUtils.ofd2pdf(fileContent);
                                obj.set("pdf_url", pdfNewUrl);
                                needUpdate = true;
                            }
                            // Re-read so the snapshot uses whichever pdf_url the object now holds;
                            // an empty value skips the snapshot.
                            pdfUrl = obj.getString("pdf_url");
                            if (StringUtils.isNotEmpty(pdfUrl)) {
                                // The snapshot path is the snap invoice directory plus the MD5 of
                                // the PDF URL plus .jpg, so the same PDF URL always maps to the
                                // same file name.
                                String path = FileUploadUtils.getInvoiceDir("snap") + MD5.md5Hex(pdfUrl) + ".jpg";
                                String image = fileConvertService.pdf2imageByte(FileUtils.getAttachmentByte(pdfUrl), path);
                                if (StringUtils.isNotEmpty(image)) {
                                    // snapshot_url and image_url both receive the same generated
                                    // image.
                                    obj.set("snapshot_url", image);
                                    obj.set("image_url", image);
                                    needUpdate = true;
                                }
                            }
                        }
                    } else if (!StringUtils.isEmpty(pdfUrl)) {
                        // Without an OFD, an existing PDF only gets a new snapshot, and pdf_url is
                        // left as it is.
                        String path = FileUploadUtils.getInvoiceDir("snap") + MD5.md5Hex(pdfUrl) + ".jpg";
                        snapshotUrl = fileConvertService.pdf2imageByte(FileUtils.getAttachmentByte(pdfUrl), path);
                        if (StringUtils.isNotEmpty(snapshotUrl)) {
                            obj.set("snapshot_url", snapshotUrl);
                            obj.set("image_url", snapshotUrl);
                            needUpdate = true;
                        }
                    }
                    if (needUpdate) {
                        SaveServiceHelper.save(new DynamicObject[]{obj});
                    }
                } catch (Exception e) {
                    // Any failure aborts the whole loop with one generic error, while rows saved
                    // earlier in the loop keep their changes.
                    throw new KDBizException(e,
                            new ErrorCode(ResManager.loadKDString("生成快照失败", "InvoiceFileListPlugin_2", "imc-rim-formplugin"),
                                    ResManager.loadKDString("生成快照失败", "InvoiceFileListPlugin_2", "imc-rim-formplugin")));
                }
                this.getView().showTipNotification(ResManager.loadKDString("操作成功", "InvoiceFileListPlugin_4", "imc-rim-formplugin"), 4000);
            }
        }
        if ("update_img".equals(evt.getItemKey())) {
            handleUpdateImgClick();
        }

    }

    /**
     * Regenerates ledger images for the selected files and reports per-invoice results in one
     * summary dialog.
     */
    private void handleUpdateImgClick() {

        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection collection = billList.getSelectedRows();
        Object[] pkValues = collection.getPrimaryKeyValues();

        // Between 1 and 500 selected rows are accepted. Outside that range a tip is shown and
        // nothing is changed.
        if (pkValues.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("没有选择文件。", "InvoiceFileListPlugin_0", "imc-rim-formplugin"), 4000);
            return;
        }
        if (pkValues.length > 500) {
            this.getView().showTipNotification(ResManager.loadKDString("不能超过500份发票。", "InvoiceFileListPlugin_6", "imc-rim-formplugin"), 4000);
            return;
        }
        DynamicObjectCollection fileCollection = QueryServiceHelper.query("rim_invoice_file",
                "id,serial_no,original_state",
                new QFilter[]{new QFilter("id", "in", pkValues)});
        List<DynamicObject> validFiles = new ArrayList<>();
        for (DynamicObject fileObj : fileCollection) {
            String originalState = fileObj.getString("original_state");
            //原文件类型为1-底账图片state变为2,还需重新生成底账图片
            if ("2".equals(originalState)) {
                validFiles.add(fileObj);
            }
        }
        // If no selected file has original_state "2", nothing is regenerated.
        if (validFiles.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择是否源文件为'底账图片'的数据",
                    "InvoiceFileListPlugin_7",
                    "imc-rim-formplugin"),
                    4000);
            return;
        }
        // Blank serial numbers are dropped and duplicates are merged. For example, three selected
        // files with states 2, 2, 1 and serials A, A, B give the list [A].
        List<String> serialNoList = validFiles.stream()
                .map(obj -> obj.getString("serial_no"))
                .filter(StringUtils::isNotBlank)
                .distinct()
                .collect(Collectors.toList());
        if (serialNoList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有有效的流水号", "InvoiceFileListPlugin_8", "imc-rim-formplugin"),
                    4000);
            return;
        }
        QFilter serialNosFilter = new QFilter("serial_no", "in", serialNoList);
        // The invoice rows, not the files, drive the loop below, so several invoices sharing one
        // serial number would each be regenerated.
        DynamicObjectCollection mainObjs = QueryServiceHelper.query("rim_invoice",
                "serial_no,invoice_type",
                serialNosFilter.toArray());
        if (mainObjs == null || mainObjs.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("未查询到发票数据", "InvoiceFileListPlugin_9", "imc-rim-formplugin"),
                    4000);
            return;
        }
        int successCount = 0;
        int failCount = 0;
        StringBuilder message = new StringBuilder();
        // The tenant number is read once and used both for generation and to locate the file row.
        String tenantNo = TenantUtils.getTenantNo();
        for (DynamicObject mainObj : mainObjs) {
            String serialNo = mainObj.getString("serial_no");
            // invoice_type is converted to a long before it is handed to the generator, and a null
            // result counts as a failure.
            FileConvertResult fileConvertResult = GeneratePdfService.generatePdf(tenantNo, serialNo,
                    DynamicObjectUtil.getDynamicObjectLongValue(mainObj.get("invoice_type")));
            // 更新文件URL
            if (fileConvertResult != null){
                // Counted as a success as soon as a result comes back, whether or not a matching
                // file row is found next.
                successCount++;
                QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
                QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
                // Only the id is queried here. queryOne yields a single row for the tenant and
                // serial, and loadSingle reloads it as a full object that can be saved.
                DynamicObject fileIdDynamicObject = QueryServiceHelper.queryOne("rim_invoice_file", "id",
                        new QFilter[]{tenantFilter, serialFilter});
                if (fileIdDynamicObject != null){
                    fileIdDynamicObject = BusinessDataServiceHelper.loadSingle(fileIdDynamicObject.get("id"), "rim_invoice_file");
                    fileIdDynamicObject.set("original_type", "1");//原文件类型为图片，才能生成pdf并预览
                    // All three URLs are taken directly from the conversion result.
                    fileIdDynamicObject.set("pdf_url", fileConvertResult.getPdfUrl());
                    fileIdDynamicObject.set("image_url", fileConvertResult.getImageUrl());
                    fileIdDynamicObject.set("snapshot_url", fileConvertResult.getSnapshotUrl());
                    //图片类型先从1，变为2。才可以重新生成文件
                    fileIdDynamicObject.set("original_state", "2");
                    SaveServiceHelper.save(new DynamicObject[]{fileIdDynamicObject});
                }
            } else {
                // Each failure adds one line naming its serial number to the summary message.
                failCount++;
                String msg = String.format(ResManager.loadKDString("发票“%1$s”生成底账失败：生成底账图失败。",
                        "InvoiceFileListPlugin_12",
                        "imc-rim-formplugin"), serialNo);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }
        }
        // The summary dialog always shows after the loop, with the success and failure counts and
        // the collected failure lines.
        ViewUtil.showMessage(this,
                ResManager.loadKDString("重新生成底账图片", "InvoiceFileListPlugin_13", "imc-rim-formplugin"),
                message.toString(),
                successCount,
                failCount);
        // The selection is cleared and the list reloaded only when at least one invoice succeeded.
        if (successCount > 0){
            billList.clearSelection();   // 清空选中行
            billList.refresh();
        }
    }

}
