/*
 * Shows a dialog listing a bill's attachments, taken from the billId and entityId custom
 * parameters, where the user can delete attachments and, if configured, upload new ones. Deletions
 * are only staged: the attachid values go into the page cache under DELETED_KEY and the grid rows
 * are removed, and the real delete runs when the user clicks submit. An added attachment is
 * uploaded, saved and linked to the bill at once, and the isAddNewAttach cache flag it sets makes
 * submit notify imaging again. Submit applies the staged deletes, updates the bill's attachment
 * info from the view, returns optType=submit to the parent and closes. Cancel returns
 * optType=close without applying anything, and beforeClosed drops the staged ids.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.fpzs.FpzsAttachmentService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.multitenant.service.impl.FpzsLocalService;
import kd.imc.rim.common.service.InvoiceAutoFillBillService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * @description 删除附件插件
 */
public class AttachDelAttachPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(AttachDelAttachPlugin.class);

    /**
     * del_attach and add_attach are toolbar item keys and entry_attach is the attachment grid; the
     * two button keys are handled in click().
     */
    private static final String DELETE_ATTACH = "del_attach";

    private static final String ADD_ATTACH = "add_attach";

    private static final String ENTRY_ATTACH = "entry_attach";

    private static final String CANCEL_BUTTON = "cancelbutton";

    private static final String SUBMIT_BUTTON = "submitbutton";

    /**
     * 删除的附件存储
     */
    private static final String DELETED_KEY = "deleted_attach";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The submit and cancel buttons get both item-click and click listeners; their handling
        // happens in click(), because itemClick only reacts to the delete and add keys.
        this.addItemClickListeners("toolbarap_attach", SUBMIT_BUTTON, CANCEL_BUTTON);
        this.addClickListeners(SUBMIT_BUTTON, CANCEL_BUTTON);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The add button starts hidden and is shown only when rim_config delete_attach_page_addbtn
        // is "1"; the default is "0", which keeps it hidden.
        this.getView().setVisible(false, ADD_ATTACH);
        String needAddAttachBtn = ImcConfigUtil.getValue("rim_config", "delete_attach_page_addbtn", "0");
        if ("1".equals(needAddAttachBtn)) {
            this.getView().setVisible(true, ADD_ATTACH);
        }

        // 查询需要展示的附件列表
        showAttachList();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String item = evt.getItemKey();
        if (DELETE_ATTACH.equals(item)) {
            // 删除操作
            multiDelete();
        } else if (ADD_ATTACH.equals(item)) {
            // 新增附件
            addAttach();
        }
    }

    private void addAttach() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setFormId("rim_attach_upload");
        // The upload form receives this dialog's own custom parameters unchanged, so billId,
        // entityId and the rest reach it too.
        Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        //业务数据id
        showParameter.setCustomParams(customParam);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置弹出后的回调事件
        CloseCallBack closeCallBack = new CloseCallBack(this, "addAttachAction");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Returns from other action ids are ignored, because every step below sits inside the
        // addAttachAction branch.
        Map<String, Object> callBackData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        //进行新增附件关闭回调
        if ("addAttachAction".equals(closedCallBackEvent.getActionId())) {
            //页面未选择或上传任何附件
            if (callBackData == null || callBackData.isEmpty()) {
                return;
            }
            // 上传了则插入附件列表
            List<Map<String, Object>> attachInfos = (List<Map<String, Object>>) callBackData.get("uploadUrls");

            if (!attachInfos.isEmpty()) {

                // The new attachment ids are collected so that relation records can be written for
                // all of them after the grid rows are filled.
                List<Long> addAttachIds = new ArrayList<>(attachInfos.size());

                for (Map<String, Object> attach : attachInfos) {
                    // 存储的附件名称：xxxxxxx.pdf
                    String name = String.valueOf(attach.get("name"));
                    // 临时文件url
                    String strUrl = String.valueOf(attach.get("url"));
                    // 上传到全局云存储
                    String url = uploadTempUrl(name, strUrl);

                    // 保存附件
                    DynamicObject dynamicObject = FpzsAttachmentService.saveAttach(name, url, this);
                    // The saved object's primary key is cast to Long, and that id becomes the
                    // row's attachid.
                    Long attachId = (Long) dynamicObject.getPkValue();
                    addAttachIds.add(attachId);

                    int attachIndex = this.getModel().createNewEntryRow(ENTRY_ATTACH);
                    this.getModel().setValue("attach_name", name, attachIndex);

                    // 动态获取文件后缀进行赋值
                    Object attachType = attach.get("attach_type");
                    if (name != null && name.contains(".")) {
                        String suffix = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
                        if (FileUtils.isImage(suffix)) {
                            attachType = "2";
                        } else if ("pdf".equalsIgnoreCase(suffix)) {
                            attachType="1";
                        }
                    }

                    this.getModel().setValue("attachid", attachId, attachIndex);
                    this.getModel().setValue("attach_type", attachType, attachIndex);

                    // 格式化上传时间
                    Object createTime = attach.get("createtime"); // 这里可能是时间戳（数字或字符串）
                    if (createTime != null) {
                        // createtime may be a number, a Date or a string; formatDate turns it into
                        // yyyy-MM-dd, and a missing value leaves upload_date empty.
                        String uploadDate = formatDate(createTime);
                        this.getModel().setValue("upload_date", uploadDate, attachIndex);
                    }
                }
                // 更新总数
                updateAtachNum();

                // 报销单、个人费用id
                Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
                // billId must be a String. Without it the rows stay in the grid, but no relation
                // is saved and the flag is not set.
                String expenseId = (String) customParam.get("billId");
                if (StringUtils.isEmpty(expenseId)) {
                    return;
                }
                // Relations are written only when rim_expense already has a row with this
                // expense_id.
                boolean isExists = QueryServiceHelper.exists("rim_expense", new QFilter[]{new QFilter("expense_id", "=", expenseId)});
                if (!isExists) {
                    logger.info("单据不存在,不保存附件单据关系");
                    return;
                }
                List<DynamicObject> dynamicObjects = new ArrayList<>(8);
                for (Long attachId : addAttachIds) {
                    DynamicObject item = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
                    // 关系类型
                    item.set("relation_type", 1);
                    // 附件id
                    item.set("attach_id", attachId);
                    // 报销单/个人费用的id
                    item.set("expense_id", expenseId);
                    dynamicObjects.add(item);
                }

                if (!CollectionUtils.isEmpty(dynamicObjects)) {
                    SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
                    // 设置标记，用户提交时重新发送通知影像
                    this.getPageCache().put("isAddNewAttach", "1");
                }
            }
        }
    }

    /**
     * 上传附件到全局存储
     *
     * @param originalName 原始name   xxxxxx.pdf
     * @param strUrl       临时文件url
     */
    private String uploadTempUrl(String originalName, String strUrl) {
        // Reads the temp file by its URL and stores it under the "attach" invoice directory, named
        // by the file's SHA-256 plus the original suffix, so identical content maps to the same
        // path. It returns the stored URL. The KDException for an empty result is thrown inside
        // the try, so the catch wraps it, and the caller sees the timeout message for both
        // failures.
        InputStream inputStream = null;
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        try {
            inputStream = tempFileCache.getInputStream(strUrl); // 从临时缓存获取文件
            // 根据原始文件名获取文件后缀
            String fileFormat = FileUtils.getFileType(originalName);
            String attachHash = FileUploadUtils.getSHA256FromCache(strUrl); // 获取文件SHA256作为文件名
            strUrl = FileUploadUtils.upload(
                    FileUploadUtils.getInvoiceDir("attach") + attachHash + '.' + fileFormat,
                    originalName, inputStream);
            if (org.apache.commons.lang3.StringUtils.isEmpty(strUrl)) {
                throw new KDException(String.format(ResManager.loadKDString("%1$s文件上传失败，请重试。", "FpzsPluginLocalService_5", "imc-rim-common"), originalName));
            }
        } catch (Exception e) {
            logger.error("临时文件上传异常:", e);
            throw new KDException(String.format(ResManager.loadKDString("%1$s文件上传超时，请重试。", "FpzsPluginLocalService_4", "imc-rim-common"), originalName));
        } finally {
            // The stream is closed in finally whether or not the upload succeeded; a close failure
            // is only logged.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.error("附件文件流关闭失败:", e);
                }
            }
        }
        return strUrl;
    }

    /**
     * 格式化上传时间
     *
     * @param time 原始时间
     */
    private String formatDate(Object time) {
        // Converts the value to epoch milliseconds: a Number is used as is, a Date gives
        // getTime(), and anything else is parsed as a long. A 10-digit value is treated as
        // seconds, so 1700000000 becomes 1700000000000, while 13-digit millisecond values pass
        // through unchanged. The date is formatted in the JVM's default time zone. A value that
        // cannot be parsed is logged and returned as its plain string.
        try {
            long timestamp;
            if (time instanceof Number) {
                timestamp = ((Number) time).longValue();
            } else if (time instanceof Date) {
                timestamp = ((Date) time).getTime();
            } else {
                timestamp = Long.parseLong(String.valueOf(time));
            }
            // 判断10位时间戳(秒级转毫秒级)
            if (String.valueOf(timestamp).length() == 10) {
                timestamp *= 1000;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            return sdf.format(new Date(timestamp));
        } catch (Exception e) {
            logger.info("日期格式化异常: {}", time, e);
            return String.valueOf(time);
        }
    }

    @Override
    public void click(EventObject evt) {
        // The cast holds because click listeners are registered only for the two Button keys.
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        Map<String, String> map = Maps.newHashMap();
        // Cancel leaves the staged ids in DELETED_KEY unapplied, and beforeClosed then removes
        // them.
        if (CANCEL_BUTTON.equals(key)) {
            //点击取消
            map.put("optType", "close");
            this.getView().returnDataToParent(map);
            this.getView().close();
        }

        if (SUBMIT_BUTTON.equals(key)) {
            // 执行删除操作
            if (!ObjectUtils.isEmpty(getPageCache().get(DELETED_KEY))) {
                List<String> needDeleteAttachIds = SerializationUtils.fromJsonStringToList(getPageCache().get(DELETED_KEY), String.class);
                delete(needDeleteAttachIds);
            }

            // 回写附件信息到单据
            returnAttachInfo();

            // 隐藏新增按钮
            this.getView().setVisible(false, ADD_ATTACH);
            String needAddAttachBtn = ImcConfigUtil.getValue("rim_config", "delete_attach_page_addbtn", "0");
            if ("1".equals(needAddAttachBtn) && "1".equals(getPageCache().get("isAddNewAttach"))) {
                // 对新增的附件重新通知影像
                logger.info("新增附件后，重新通知影像");
                Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
                // 单据id
                String expenseId = (String) customParam.get("billId");
                FpzsLocalService service = new FpzsLocalService();
                // Imaging is notified for the bill id and the org id of the current request.
                service.notifyImage(expenseId, RequestContext.get().getOrgId());
            }

            // 提交
            map.put("optType", "submit");
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 单条删除
        if ("delete_attach".equals(afterDoOperationEventArgs.getOperateKey())) {
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "AttachDelAttachPlugin_0", "imc-rim-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "AttachDelAttachPlugin_1", "imc-rim-formplugin"));

            this.getView().showConfirm(ResManager.loadKDString("确认要删除该附件？", "AttachDelAttachPlugin_2", "imc-rim-formplugin"), "",
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("delSingle"), btnNameMaps);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 关闭附件管理页面时 把pageCache清除 防止cache一直堆积
        getPageCache().remove(DELETED_KEY);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();

        // Only a Yes answer acts; a No answer leaves the grid and the cache unchanged.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 单条/多条删除回调
            if ("delSingle".equals(callBackId)) {
                singleDelete();
            }
            if ("delMulti".equals(callBackId)) {
                EntryGrid entryGrid = this.getControl(ENTRY_ATTACH);
                // The selection is read again when the user confirms, and its ids are collected
                // before deleteEntryRows, because after the rows are removed those indexes no
                // longer point to them.
                int[] selectRows = entryGrid.getSelectRows();

                List<String> deleteAttachIds = new ArrayList<>(selectRows.length);
                for (int i = 0; i < selectRows.length; i++) {
                    deleteAttachIds.add(this.getModel().getValue("attachid", selectRows[i]).toString());
                }
                // 删除的附件id都暂存到cache
                if (!ObjectUtils.isEmpty(getPageCache().get(DELETED_KEY))) {
                    List<String> deletedAttachIds = SerializationUtils.fromJsonStringToList(getPageCache().get(DELETED_KEY), String.class);
                    deleteAttachIds.addAll(deletedAttachIds);
                }
                getPageCache().put(DELETED_KEY, SerializationUtils.toJsonString(deleteAttachIds));

                // Rows are removed from the model only; storage is not touched until submit.
                this.getModel().deleteEntryRows(ENTRY_ATTACH, selectRows);

                // 更新总数
                updateAtachNum();
            }
        } else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
        }
    }

    private void multiDelete() {
        EntryGrid entryGrid = this.getControl(ENTRY_ATTACH);
        int[] selectRows = entryGrid.getSelectRows();
        // With nothing selected, a tip shows for 2000 ms and no confirmation opens.
        if (selectRows == null || selectRows.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择要删除的附件。", "AttachDelAttachPlugin_3", "imc-rim-formplugin"), 2000);
            return;
        }
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "AttachDelAttachPlugin_0", "imc-rim-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "AttachDelAttachPlugin_1", "imc-rim-formplugin"));

        this.getView().showConfirm(ResManager.loadKDString("确认要删除该附件？", "AttachDelAttachPlugin_2", "imc-rim-formplugin"), "",
                MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("delMulti"), btnNameMaps);

    }

    private void singleDelete() {
        // The current entry row is the one on which the per-row delete operation was triggered.
        int attachIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ATTACH);
        String attachId = this.getModel().getValue("attachid", attachIndex).toString();

        // The new id is placed first and earlier staged ids are appended, then the whole list is
        // written back to the cache.
        List<String> attachIds = new ArrayList<>(16);
        attachIds.add(attachId);
        // 将要删除的附件id存到cache
        if (!ObjectUtils.isEmpty(getPageCache().get(DELETED_KEY))) {
            List<String> deletedAttachIds = SerializationUtils.fromJsonStringToList(getPageCache().get(DELETED_KEY), String.class);
            attachIds.addAll(deletedAttachIds);
        }
        getPageCache().put(DELETED_KEY, SerializationUtils.toJsonString(attachIds));
        this.getModel().deleteEntryRow(ENTRY_ATTACH, attachIndex);
        // 更新总数
        updateAtachNum();
    }

    /**
     * Deletes the given attachment ids for the bill's billId and entityId, then writes an expense
     * log entry with billNo and the ids joined by commas.
     */
    private void delete(List<String> deleteAttachIds) {
        Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        // 单据id
        String expenseId = (String) customParam.get("billId");
        String entityId = (String) customParam.get("entityId");

        AttachQueryService attachQueryService = new AttachQueryService();
        attachQueryService.deleteFpzsAttach(expenseId, entityId, null, deleteAttachIds);

        InvoiceLog.insertExpenseLog(ResManager.loadKDString("删除附件", "AttachDelAttachPlugin_5", "imc-rim-formplugin"), expenseId, (String) customParam.get("billNo"), String.join(",", deleteAttachIds));
    }

    private void showAttachList() {
        // 从前端传过来的参数中取单据信息
        Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        // 单据id
        String expenseId = (String) customParam.get("billId");
        // 实体标识
        String entityId = (String) customParam.get("entityId");
        // 当前用户已经手动删除的行
        Object delSerialNos = customParam.get("delSerialNos");

        // Nothing is listed when both billId and entityId are empty; if only one of them is set,
        // the query still runs.
        if (StringUtils.isEmpty(expenseId) && StringUtils.isEmpty(entityId)) {
            return;
        }

        //删除的行的流水号
        JSONArray delSerials = new JSONArray();
        if (delSerialNos != null) {
            try {
                // delSerialNos is turned into a string and parsed as a JSON array; malformed input
                // is swallowed and leaves the empty array, so no rows are filtered.
                delSerials = JSON.parseArray(delSerialNos + "");
                if (delSerials == null) {
                    delSerials = new JSONArray();
                }
            } catch (Exception ignored) {
            }
        }

        AttachQueryService attachQueryService = new AttachQueryService();
        // Every non-empty result object becomes one grid row unless its serialNo is in the deleted
        // list.
        JSONArray attaches = attachQueryService.queryFpzsAttach(expenseId, entityId, null, true);

        if (!CollectionUtils.isEmpty(attaches)) {
            // 遍历返回结果插入到附件列表
            for (int i = 0; i < attaches.size(); i++) {
                JSONObject jsonObject = attaches.getJSONObject(i);
                if (ObjectUtils.isEmpty(jsonObject)) {
                    continue;
                }
                //当前用户手动删除的行不在列表展示
                String serialNo = jsonObject.getString("serialNo");
                // With delSerialNos ["A1"], an attachment whose serialNo is "A1" is skipped; the
                // match compares the string form of serialNo.
                if (delSerials.contains(serialNo)) {
                    continue;
                }

                int attachIndex = this.getModel().createNewEntryRow(ENTRY_ATTACH);
                this.getModel().setValue("attach_name", jsonObject.get("attachName"), attachIndex);
                this.getModel().setValue("attach_type", jsonObject.get("attachType"), attachIndex);
                this.getModel().setValue("upload_date", jsonObject.get("createTime"), attachIndex);
                this.getModel().setValue("attach_remark", jsonObject.get("remark"), attachIndex);
                this.getModel().setValue("attachid", jsonObject.get("attachId"), attachIndex);
            }
            // 更新总数
            updateAtachNum();
        }
    }

    /**
     * 更新总数
     */
    private void updateAtachNum() {
        // Sets the label from the grid row count, so three rows show "共3张". It is called after
        // every add, delete and initial load.
        Label labelapAttachMsgCount = (Label) getView().getControl("labelap_attach_msg_count");
        int rowCount = this.getModel().getEntryRowCount(ENTRY_ATTACH); // 获取分录行数
        labelapAttachMsgCount.setText(String.format(ResManager.loadKDString("共%s张", "AttachDelAttachPlugin_4", "imc-rim-formplugin"), rowCount));
    }

    private void returnAttachInfo() {
        InvoiceAutoFillBillService autoFillBillService = new InvoiceAutoFillBillService();
        // The whole view is passed to the service, which updates the bill's attachment info from
        // it.
        autoFillBillService.autoUpdateAttach(this.getView());
    }
}
