/*
 * Shows the current user's cached Excel invoice import results in a grid and lets the user
 * download or delete them. On new data, initView reads a JSON array of result ids stored under the
 * key from getFileKey, which is built from the entityId custom parameter and the user id. It loads
 * each result's JSON from the cache into rows, newest first, then writes the array back without
 * ids whose entries have expired. Hyperlink clicks and the download_excel operation open a row's
 * url after status checks. The excel_del toolbar item removes the selected rows from the cache,
 * from the id array and from the grid.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.PermissionUtils;

/**
 * @description: 发票采集导入结果
 */
public class InvoiceImportResultPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * Key of the entry grid; it names both the grid control and the entry entity that holds its
     * rows.
     */
    private static final String importResultList = "import_result_list";

    @Override
    public void registerListener(EventObject e) {
        // Only the excel_del item does real work in itemClick; every other item just shows an
        // in-progress notice.
        Toolbar toolbarap = (Toolbar) getControl("toolbarap");
        toolbarap.addItemClickListener(this);
        EntryGrid entryGrid = getView().getControl(importResultList);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        initView();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // The event's row index selects the matching row of the entry entity, so the grid and the
        // model must list rows in the same order.
        DynamicObject dynamicObject = getView().getModel().getEntryEntity(importResultList).get(event.getRowIndex());
        String url = dynamicObject.getString("url");
        String excelImportStatus = dynamicObject.getString("resolve_status");
        if (StringUtils.isBlank(url)) {
            getView().showTipNotification(ResManager.loadKDString("您所下载的导出结果不存在。", "InvoiceImportResultPlugin_0", "imc-rim-formplugin", new Object[0]));
            return;
        }
        // Only status "0" or "1" blocks the download here, so an empty or unknown status still
        // opens the url, unlike afterDoOperation, which requires exactly "2".
        if ("0".equals(excelImportStatus) || "1".equals(excelImportStatus)) {
            getView().showTipNotification(ResManager.loadKDString("当前无可下载数据。", "InvoiceImportResultPlugin_1", "imc-rim-formplugin", new Object[0]));
            return;
        }
        // The defaults below apply when the form was opened without entityId or permItem, or with
        // empty values for them.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String entityId = "rim_invoice_collect_index";
        String permItem = "263VK6XB31JH";
        if (!ObjectUtils.isEmpty(customParams.get("entityId"))) {
            entityId = (String) customParams.get("entityId");
        }
        if (!ObjectUtils.isEmpty(customParams.get("permItem"))) {
            permItem = (String) customParams.get("permItem");
        }

        // Temp file permission is granted for the url before it is opened, scoped to the entity
        // and permission item chosen above.
        PermissionUtils.addTempFilePermission(url, entityId, permItem);
        getView().openUrl(url);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("excel_del".equals(evt.getItemKey())) {
            EntryGrid entryGrid = this.getControl(importResultList);
            int[] selectRows = entryGrid.getSelectRows();
            // With no rows selected, nothing is removed from any cache.
            if (selectRows.length < 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择需要删除的数据!",
                        "InvoiceImportResultPlugin_2", "imc-rim-formplugin", new Object[0]), 3000);
                return;
            }
            //删除列表中显示的excel数据
            List<String> needRemoveKey = new ArrayList<>(selectRows.length);
            // Only rows that have a file_num are recorded here. If rows 0 and 2 are selected and
            // row 2 has no file_num, only row 0 leaves the grid, though row 2's temp file cache
            // entry may still be removed.
            List<Integer> removedKeysList = new ArrayList<>(selectRows.length);
            for (int i = 0; i < selectRows.length; i++) {
                DynamicObject dynamicObject = getView().getModel().getEntryEntity(importResultList).get(selectRows[i]);

                String exportFileName = dynamicObject.getString("export_file_name");
                if (!StringUtils.isBlank(exportFileName)) {
                    CacheFactory.getCommonCacheFactory().getTempFileCache().remove(exportFileName);
                }
                String fileId = dynamicObject.getString("file_num");
                if (!StringUtils.isBlank(fileId)) {
                    CacheHelper.remove(fileId);
                    needRemoveKey.add(fileId);
                    removedKeysList.add(selectRows[i]);
                }
            }
            // If no selected row had a file_num, nothing leaves the grid or the id array, but temp
            // file cache entries removed in the loop stay removed.
            if (CollectionUtils.isEmpty(needRemoveKey)) {
                getView().showErrorNotification(ResManager.loadKDString("找不到需要删除的excel的id",
                        "InvoiceImportResultPlugin_3", "imc-rim-formplugin", new Object[0]));
                return;
            }

            // The key must match the one initView read, so deleted ids stop appearing when the
            // form is opened again. The array is stored back with the maximum temp file timeout.
            String fileKey = getFileKey();
            String idsStr = CacheHelper.get(fileKey);
            if (StringUtils.isNotBlank(idsStr)) {
                JSONArray ids = JSONArray.parseArray(idsStr);
                ids.removeAll(needRemoveKey);
                CacheHelper.put(fileKey, ids.toJSONString(), CommonUtils.getTempFileMaxTimeout());
            }
            // deleteEntryRows takes a primitive int array, so the collected row indexes are copied
            // into one.
            int[] removedKeys = new int[removedKeysList.size()];
            for (int i = 0; i < removedKeysList.size(); i++) {
                removedKeys[i] = removedKeysList.get(i);
            }

            // Rows are deleted only after the cache updates, so a failure in the cache steps
            // leaves the grid unchanged.
            getView().getModel().deleteEntryRows(importResultList, removedKeys);
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("功能开发中。。。",
                    "InvoiceImportResultPlugin_4", "imc-rim-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("download_excel".equals(operateKey)) {
            // The index is negative when no row is current, which is treated the same as a missing
            // result.
            int index = this.getModel().getEntryCurrentRowIndex("import_result_list");
            if (index < 0) {
                getView().showTipNotification(ResManager.loadKDString("您所下载的导出结果不存在。", "InvoiceImportResultPlugin_0", "imc-rim-formplugin", new Object[0]));
                return;
            }
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("import_result_list", index);
            String url = dynamicObject.getString("url");
            String excelImportStatus = dynamicObject.getString("resolve_status");
            if (StringUtils.isBlank(url)) {
                getView().showTipNotification(ResManager.loadKDString("您所下载的导出结果不存在。", "InvoiceImportResultPlugin_0", "imc-rim-formplugin", new Object[0]));
                return;
            }
            // Only rows with resolve status "2" can be downloaded through this operation.
            if (!"2".equals(excelImportStatus)) {
                getView().showTipNotification(ResManager.loadKDString("解析完成的文件才可下载。", "InvoiceImportResultPlugin_5", "imc-rim-formplugin", new Object[0]));
                return;
            }
            getView().openUrl(url);
        }
    }

    private void initView() {
        String userId = RequestContext.get().getUserId();
        String fileKey = getFileKey();
        // An empty array returns early, so the id array is not rewritten in that case.
        JSONArray fileResultIds = JSONArray.parseArray(CacheHelper.get(fileKey));
        List<String> needRemoveFileIds = new ArrayList<>(8);
        if (CollectionUtils.isEmpty(fileResultIds)) {
            return;
        }
        //倒序遍历，最新的结果排在前面
        for (int i = fileResultIds.size() - 1; i >= 0; i--) {
            // Blank ids are skipped but kept in the array, because they are not added to the
            // removal list.
            String fileResultId = fileResultIds.getString(i);
            if (StringUtils.isEmpty(fileResultId)) {
                continue;
            }
            // Ids whose cached result is gone, for example because it expired, are collected so
            // they can be pruned from the id array afterwards.
            if (StringUtils.isBlank(CacheHelper.get(fileResultId))) {
                needRemoveFileIds.add(fileResultId);
                continue;
            }
            JSONObject importResult = JSONObject.parseObject(CacheHelper.get(fileResultId));
            if (importResult != null) {
                // When the request has no user id, every cached result is shown; otherwise only
                // results whose operate_user equals the current user.
                if (!StringUtils.isNotEmpty(userId) || userId.equals(importResult.getString("operate_user"))) {
                    int row = this.getModel().createNewEntryRow(importResultList);
                    // The result code is turned into text before the row is filled, so the grid
                    // shows a message rather than the raw code.
                    String resolveResult = getDesByResult(importResult);
                    this.getModel().setValue("excel_name", importResult.getString("excel_name"), row);
                    this.getModel().setValue("upload_time", importResult.getDate("upload_time"), row);
                    this.getModel().setValue("resolve_status", importResult.getString("resolve_status"), row);
                    this.getModel().setValue("resolve_result", resolveResult, row);
                    this.getModel().setValue("operate_user", importResult.getString("operate_user"), row);
                    this.getModel().setValue("url", importResult.getString("url"), row);
                    this.getModel().setValue("file_num", importResult.getString("file_num"), row);
                    this.getModel().setValue("export_file_name", importResult.getString("export_file_name"), row);
                }
            }
        }
        // Only ids with no cached result are pruned; results hidden because they belong to another
        // user remain in the array.
        if (!CollectionUtils.isEmpty(needRemoveFileIds)) {
            fileResultIds.removeAll(needRemoveFileIds);
        }
        // Unlike the delete path, this put passes no timeout.
        CacheHelper.put(fileKey, fileResultIds.toJSONString());
    }

    /**
     * 根据结果码获取结果描述
     */
    private String getDesByResult(JSONObject importResult) {
        // A missing code gives an empty description. Code "2" means success, "3" means nothing to
        // import, and "4" or "5" means some records failed; any other code also gives an empty
        // string.
        String resultCode = importResult.getString("resolve_result");
        if (StringUtils.isEmpty(resultCode)) {
            return "";
        }
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // A missing entityId compares unequal to the literal below, so it falls back to the
        // invoice wording.
        String entityId = (String) customParams.get("entityId");
        if ("2".equals(resultCode)) {
            return ResManager.loadKDString("引入成功。", "ExcelImportResultPlugin_2", "imc-rim-formplugin", new Object[0]);
        }
        if ("3".equals(resultCode)) {
            return "rim_instock_bill".equals(entityId) ?
                    ResManager.loadKDString("不存在待引入的入库单数据。", "ExcelImportResultPlugin_5", "imc-rim-formplugin", new Object[0])
                    : ResManager.loadKDString("不存在待引入的发票数据。", "ExcelImportResultPlugin_3", "imc-rim-formplugin", new Object[0]);
        }

        if ("4".equals(resultCode) || "5".equals(resultCode)) {
            return "rim_instock_bill".equals(entityId) ?
                    ResManager.loadKDString("存在引入失败的入库单数据，请点击文件名下载结果文件查看失败原因。",
                            "ExcelImportResultPlugin_6", "imc-rim-formplugin", new Object[0]) :
                    ResManager.loadKDString("存在引入失败的发票数据，请点击文件名下载结果文件查看失败原因。",
                            "ExcelImportResultPlugin_4", "imc-rim-formplugin", new Object[0]);
        }

        return "";
    }

    private String getFileKey() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String userId = RequestContext.get().getUserId();
        String entityId = (String) customParams.get("entityId");
        // For user id "100", inbound bills use "excel_instock_file_id100" and every other entity
        // uses "excel_file_id100". This keeps the two result lists separate for each user.
        if ("rim_instock_bill".equals(entityId)) {
            return "excel_instock_file_id" + userId;
        } else {
            return "excel_file_id" + userId;
        }
    }


}
