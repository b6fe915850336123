/*
 * Handles the toolbar actions of the inbound-stock bill list: downloading the Excel template,
 * opening the import-result form, exporting the selected bills, and importing an uploaded
 * workbook. registerListener subscribes this plugin to uploads from the "toolbarap" toolbar, so
 * afterUpload runs only once that has happened. An upload is checked, read from the attachment
 * file service (or from a bundled workbook in unit-test mode), and passed to
 * InstockBillExcelImportService.resolveAndSave, whose counts decide the message shown. Both the
 * import path and the closing of the result form refresh the list, so new rows appear without a
 * manual reload.
 */
package kd.imc.rim.formplugin.billmatch.instock.op;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.helper.ExcelHelper;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 入库单列表界面
 * 该类是列表界面的扩展
 */
public class InstockBillListPlugin extends AbstractListPlugin implements UploadListener {

    private static final Log logger = LogFactory.getLog(InstockBillListPlugin.class);

    /**
     * Folder and file name of the import template, passed together to
     * ExcelHelper.downloadTemplate.
     */
    private static final String TEMPLATE_DIR = "templates";
    private static final String TEMPLATE_NAME = "入库单导入模板.xlsx";

    /**
     * Toolbar item keys that itemClick compares with ItemClickEvent.getItemKey(); each must match
     * a key configured on the list's toolbar, or its click does nothing.
     */
    private static final String OPERATE_DOWNLOAD_TEMPLATE = "download_template";
    private static final String OPERATE_IMPORT = "import_data";
    private static final String OPERATE_IMPORT_RESULT = "import_result";
    private static final String OPERATE_EXPORT = "export";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this subscription the upload control never calls afterUpload, and imported files
        // would be ignored.
        Toolbar toolbar = this.getControl("toolbarap");
        toolbar.addUploadListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Keys matching none of the branches fall through with no action.
        String button = evt.getItemKey();
        if (OPERATE_DOWNLOAD_TEMPLATE.equals(button)) {
            // 下载模板
            ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, TEMPLATE_NAME);
        } else if (OPERATE_IMPORT_RESULT.equals(button)) {
            // 导入进度与结果
            showImportResult();
        } else if (OPERATE_EXPORT.equals(button)) {
            // 导出入库单
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_INSTOCK_BILL_EXPORT, button);
            exportInstockBills();
        }
    }

    /**自定义文件上传控件后调用方法 */
    @Override
    public void afterUpload(UploadEvent evt) {
        // Permission is checked before the uploaded file is inspected at all.
        PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_INSTOCK_BILL_IMPORT, OPERATE_EXPORT);
        // 导入文件
        Object[] urls = evt.getUrls();
        // An upload event with no file URLs ends silently, with no message.
        if (urls == null || urls.length == 0) {
            return;
        }
        // Only a single file is accepted; two or more produce an error and nothing is imported.
        if (urls.length >= 2) {
            getView().showErrorNotification(ResManager.loadKDString("请选择一个Excel文件上传。", "InstockBillListPlugin_0", "imc-rim-formplugin"));
            return;
        }
        String url = urls[0].toString();
        if (StringUtils.isEmpty(url)) {
            getView().showErrorNotification(ResManager.loadKDString("找不到文件路径", "InstockBillListPlugin_1", "imc-rim-formplugin"));
            return;
        }
        // The file name is the text after the last '/', for example "a/b/in.xlsx" gives "in.xlsx";
        // with no '/' lastIndexOf returns -1, and substring(0) keeps the whole URL.
        int lastSeparator = url.lastIndexOf('/');
        String fileName = url.substring(lastSeparator + 1);
        if (!FileUtils.isExcel(fileName)) {
            getView().showErrorNotification(ResManager.loadKDString("只能导入Excel文件。", "InstockBillListPlugin_2", "imc-rim-formplugin"));
            return;
        }

        // 下载文件
        InputStream fileInputStream = null;
        try {
            // In unit-test mode a workbook bundled on the classpath is read instead of the
            // uploaded URL.
            if (RimConfigUtils.isUnitTest()) {
                ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                fileInputStream = classLoader.getResourceAsStream("templates/instockexcel_unitest.xlsx");
            } else {
                FileService service = FileServiceFactory.getAttachmentFileService();
                fileInputStream = service.getInputStream(url);
                // The raw attachment stream is replaced by its decoded form, and the decoded
                // stream is the one closed in the finally block.
                fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(fileInputStream);
            }
            // 执行导入操作，并保存结果数据
            JSONObject fileParam = new JSONObject();
            fileParam.put("fileName", fileName);
            fileParam.put("fileUrl", url);
            // The service receives the stream plus a JSON carrying the file name and URL, and
            // returns a JSON from which successCount, failCount and resultFileUrl are read;
            // getIntValue yields 0 for a missing count.
            JSONObject importResult = InstockBillExcelImportService.resolveAndSave(fileInputStream, fileParam);
            int successCount = importResult.getIntValue("successCount");
            int failCount = importResult.getIntValue("failCount");
            String msg = String.format(ResManager.loadKDString("导入完成，成功%1$d条，失败%2$d条。", "InstockBillListPlugin_3", "imc-rim-formplugin"), successCount, failCount);
            // With any failed rows, a tip shows the counts and the result file opens if a URL was
            // returned; with zero failures only a success message is shown.
            if (failCount > 0) {
                // 打开导入结果文件
                getView().showTipNotification(msg);
                String resultFileUrl = importResult.getString("resultFileUrl");
                if (StringUtils.isNotEmpty(resultFileUrl)) {
                    getView().openUrl(resultFileUrl);
                }
            } else {
                getView().showSuccessNotification(msg);
            }
            // 刷新列表
            getView().invokeOperation("refresh");
        } catch (Exception e) {
            // Any exception thrown during import is logged and its message shown, and the refresh
            // above is skipped.
            logger.error(e);
            getView().showErrorNotification(e.getMessage());
        } finally {
            // Closing happens in finally so the stream is released on success and on failure
            // alike.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    logger.error(e);
                    getView().showErrorNotification(String.format(ResManager.loadKDString("关闭Excel流文件异常：%1$s。", "InstockBillListPlugin_4", "imc-rim-formplugin"),
                            e.getMessage()));
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Refreshes only when the closed form is the one opened by showImportResult under this
        // action id.
        if ("importResultCallback".equals(actionId)) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 导出入库单
     */
    private void exportInstockBills() {
        // The view is cast to IListView to reach the selected rows; nothing selected gives a tip
        // and no export.
        ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要导出的入库单", "InstockBillListPlugin_5", "imc-rim-formplugin"));
            return;
        }
        Object[] pkValues = selectedRows.getPrimaryKeyValues();
        // Each primary key is converted through its string form with Long.parseLong before being
        // handed to the export service.
        List<Long> billIds = new ArrayList<>(pkValues.length);
        for (Object pk : pkValues) {
            billIds.add(Long.parseLong(pk.toString()));
        }
        try {
            // The service returns a download URL, and an empty one is treated as meaning no bill
            // data was found.
            String downloadUrl = InstockBillExcelImportService.exportBills(billIds);
            if (StringUtils.isNotEmpty(downloadUrl)) {
                this.getView().openUrl(downloadUrl);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("未查询到入库单数据", "InstockBillListPlugin_6", "imc-rim-formplugin"));
            }
        } catch (Exception e) {
            logger.error("导出入库单异常", e);
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * Opens the shared import-result form as a modal, scoped to inbound-stock bills by the
     * entityId custom parameter; its close callback id "importResultCallback" is what
     * closedCallBack matches to refresh the list.
     */
    private void showImportResult() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setFormId("rim_collect_import_result");
        showParameter.setCustomParam("entityId", "rim_instock_bill");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "importResultCallback");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }
}
