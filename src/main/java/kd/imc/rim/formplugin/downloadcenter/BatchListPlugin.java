/*
 * Drives the list of download center records ("rim_download_center") that the current user applied
 * for. setFilter limits the rows to that user. billListHyperLinkClick uses each record's state to
 * decide whether to open its file, open a modal picker for several files, or only show a tip.
 * showParameter builds the "fileDetail" and "type" custom parameters that BatchDownloadFormPlugin
 * reads. beforeDoOperation removes the stored files before a delete and runs
 * DownLoadService.dealSync before every other operation.
 */
package kd.imc.rim.formplugin.downloadcenter;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

public class BatchListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners(new String[] {"_toolbar_"});
        super.registerListener(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // A delete is recognised by the simple class name of the operation source, not by an
        // operation key.
        if ("Delete".equals(args.getSource().getClass().getSimpleName())) {
            ListSelectedRowCollection selectCollection = ((IListView)this.getView()).getSelectedRows();
            QFilter filter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
            // Selecting the detail entry field yields one result row per upload_detail entry, so a
            // record with two files appears twice and both URLs are deleted.
            DynamicObjectCollection collect = QueryServiceHelper.query("rim_download_center",
                "state,upload_detail.service_url as service_url", new QFilter[] {filter});
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            for (DynamicObject file : collect) {
                // Records in state 4, which the link handler reports as already cleaned up, are
                // skipped. Exceptions from the file service are caught per file, so the remaining
                // files are still processed.
                if (!"4".equals(file.getString("state"))) {
                    String url = file.getString("service_url");
                    try {
                        fileService.delete(url);

                    } catch (Exception e) {
                    }
                }

            }
        } else {
            new DownLoadService().dealSync();
        }
    }

    public void setFilter(SetFilterEvent e) {
        // The filter is added on every list load, so each user sees only records where they are
        // the applicant.
        long userId = UserServiceHelper.getCurrentUserId();
        // 设置过滤条件
        e.getQFilters().add(new QFilter("applicant.id", "=", Long.valueOf(userId)));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        Object focusRowPkId = getFocusRowPkId();
        DynamicObject selectData = BusinessDataServiceHelper.loadSingle(focusRowPkId, "rim_download_center");
        // Only state 2 leads to a download; states 3 and 4 and every other value end with a tip.
        if (selectData.getInt("state") == 2) {
            DynamicObjectCollection upload_detail = selectData.getDynamicObjectCollection("upload_detail");
            if (upload_detail == null || upload_detail.size() == 0) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("暂无可用下载记录。", "BatchListPlugin_0", "imc-rim-formplugin",
                        new Object[0]), 3000);
                args.setCancel(true);
                return;
            }
            // Several files go to the modal picker: source "0" maps to type "excel", so those URLs
            // open unchanged, and anything else maps to "zip", so they are expanded to full
            // attachment URLs. A single file is expanded and opened directly.
            if (upload_detail.size() > 1) {
                String source = "";
                if ("0".equals(selectData.get("source"))) {
                    source = "excel";
                } else {
                    source = "zip";
                }
                showParameter(upload_detail, source);
            } else {
                this.getView().openUrl(
                    UrlServiceUtils.getAttachmentFullUrl(upload_detail.get(0).getString("service_url")));
            }
        } else if (selectData.getInt("state") == 4) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("文件已清理，请重新下载。", "BatchListPlugin_1", "imc-rim-formplugin",
                    new Object[0]), 3000);
        } else if (selectData.getInt("state") == 3) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("文件处理失败，请重新下载。", "BatchListPlugin_2", "imc-rim-formplugin",
                    new Object[0]), 3000);
        } else {
            this.getView()
                .showTipNotification(ResManager.loadKDString("正在处理中，请耐心等待。", "BatchListPlugin_3", "imc-rim-formplugin",
                    new Object[0]), 3000);
        }
        // The click is cancelled on every path, including the early return above, so the list's
        // default link handling never runs.
        args.setCancel(true);
    }

    /**
     * Maps each detail's file name to its service URL, and entries with the same file name
     * overwrite each other, so only the last URL survives. Both keys are put inside the loop, so
     * an empty collection leaves them unset.
     */
    private void showParameter(DynamicObjectCollection upload_detail, String type) {
        Map<String, Object> parameter = new HashMap<String, Object>();
        Map<String, Object> fileDetail = new HashMap<String, Object>();
        for (DynamicObject dynamicObject : upload_detail) {
            fileDetail.put(dynamicObject.getString("filename"), dynamicObject.get("service_url"));
            parameter.put("fileDetail", fileDetail);
            parameter.put("type", type);
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("rim_download_batch");
        formShowParameter.setCustomParams(parameter);
        // 设置弹出方式
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 显示弹出页面
        this.getView().showForm(formShowParameter);
    }
}
