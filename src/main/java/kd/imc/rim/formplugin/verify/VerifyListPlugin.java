/*
 * Drives the list page of rim_verify records. Toolbar buttons check a permission and then do one
 * of three things: open the rim_verify_config form, flip the status of the checked rows, or open a
 * list of rim_expense_type records. Clicking a row's hyperlink first asks a DataMutex whether
 * anyone holds the edit lock on that row, and if so shows a prompt instead of opening the form.
 * The row id waits in the page cache between that prompt and confirmCallBack. confirmCallBack then
 * either opens the form to view the record, or force-releases the lock and opens it for editing.
 * Whenever the config form closes, closedCallBack refreshes the list.
 */
package kd.imc.rim.formplugin.verify;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.license.LicenseListPlugin;
import kd.imc.rim.common.utils.PermissionUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Each handler that touches the grid looks up the BillList control with the key billlistap.
 */
public class VerifyListPlugin extends LicenseListPlugin {
    /**
     * Logs only lock-check, user-lookup and force-release failures; each one is logged and then
     * swallowed.
     */
    private static final Log log = LogFactory.getLog(VerifyListPlugin.class);

    /**
     * 互斥锁实体编号
     */
    private static final String MUTEX_ENTITY_NUMBER = "rim_verify";

    /**
     * 互斥锁分组ID
     */
    private static final String MUTEX_GROUP_ID = "rim_verify_edit";

    /**
     * 锁定提示回调ID
     */
    private static final String CALLBACK_LOCKED = "verify_locked_confirm";

    /**
     * 强制踢出回调ID
     */
    private static final String CALLBACK_FORCE_KICK = "verify_force_kick_confirm";

    /**
     * Page-cache key that holds the row id, as a string, from the moment isLocked shows a prompt
     * until confirmCallBack reads it. Each new prompt overwrites it.
     */
    private static final String PAGE_CACHE_LOCKED_ROW_ID = "verify_locked_row_id";

    private static final String ITEM_NEW = "new";
    private static final String ITEM_COPY = "copy";

    private static final String ITEM_DELETE = "delete";

    /**
     * Form id of the config page, also used as the close-callback action id so closedCallBack can
     * recognise that form closing.
     */
    private static final String PAGE_CONFIG = "rim_verify_config";

    /**
     * Does not call super, so nothing runs for this event in this plugin.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
    }

    /**
     * Dispatches on the toolbar item key. Keys that match no branch do nothing, and where a branch
     * checks a permission, that check comes before any other work.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (ITEM_NEW.equals(key)) {
            // 新增
            PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_NEW, ITEM_NEW);
            // A new record has no row id, so configId goes into the custom params as null.
            openConfigPage(key, null);
        } else if (ITEM_COPY.equals(key)) {
            // 复制
            BillList billlist = getControl("billlistap");
            // Copy works on the single current row, not on the checkbox selection that enable and
            // disable use.
            ListSelectedRow row = billlist.getCurrentSelectedRowInfo();
            if (row == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("请先选择需要操作的记录", "VerifyListPlugin_0", "imc-rim-formplugin"), 3000);
                return;
            }
            // The source row's key is passed on with operateType set to copy.
            openConfigPage(key, row.getPrimaryKeyValue());
        } else if (ITEM_DELETE.equals(key)) {
            // 删除
            PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_DELETE, ITEM_DELETE);
        } else if ("enable".equals(key) || "disable".equals(key)) {
            if ("enable".equals(key)) {
                // 启用
                PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_ENABLE, "enable");
            } else {
                // 停用
                PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_DISABLE, "disable");
            }
            // Enable and disable act on every checked row in one go.
            BillList billlist = getControl("billlistap");
            ListSelectedRowCollection rows = billlist.getSelectedRows();
            if (rows == null || rows.isEmpty()) {
                getView().showTipNotification(
                        ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u9700\u8981\u64cd\u4f5c\u7684\u8bb0\u5f55", "VerifyListPlugin_0", "imc-rim-formplugin"), 3000);
                return;
            }
            // Loads full rim_verify objects for the selected keys so their fields can be changed
            // and saved back.
            Object[] pks = rows.getPrimaryKeyValues();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_verify");
            DynamicObject[] objs = BusinessDataServiceHelper.load(pks, mainEntityType);
            // Status is stored as a string, 1 for enable and 0 for disable. Every row is also
            // stamped with update_time and the current user as modifier.
            for (DynamicObject obj : objs) {
                if ("disable".equals(key)) {
                    obj.set("status", "0");
                } else if ("enable".equals(key)) {
                    obj.set("status", "1");
                }
                obj.set("update_time", new Date());
                obj.set("modifier", RequestContext.get().getUserId());
            }
            // One save covers the whole batch, then the grid is refreshed so it shows the new
            // status.
            SaveServiceHelper.save(objs);
            billlist.refresh();
        } else if ("expense_type".equals(key)) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_EXP_STATUS_UPDATE, "expense_type");
            // Opens the standard bos_list form bound to rim_expense_type in a new main tab, with
            // an empty filter parameter.
            ListShowParameter showParameter = new ListShowParameter();
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            //显示列表的id 
            showParameter.setFormId("bos_list");
            //具体实体单据的id
            showParameter.setBillFormId("rim_expense_type");
            showParameter.setListFilterParameter(listFilterParameter);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Cancels the default hyperlink navigation and opens the config form in edit mode instead. If
     * isLocked reports a lock, nothing opens here, because isLocked has already shown a tip or a
     * prompt.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 取消默认跳转
        args.setCancel(true);
        // 获取触发的超链接
        HyperLinkClickEvent hyperEvt = args.getHyperLinkClickEvent();
        // 获取当前单据列表
        BillList list = (BillList) hyperEvt.getSource();
        // 获取当前选中行的记录
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        // 获取主键
        Object rowId = currentSelectedRowInfo.getPrimaryKeyValue();
        // 检查是否被锁定
        if (isLocked(rowId)) {
            return;
        }
        openConfigPage("edit", rowId);
    }

    /**
     * 检查当前记录是否被锁定
     *
     * @param rowId 记录ID
     * @return true-已锁定
     */
    private boolean isLocked(Object rowId) {
        // try-with-resources closes the mutex on every path, including the early returns.
        // Timed-out locks are released first so a stale lock is not reported as held.
        try (DataMutex mutex = DataMutex.create()) {
            // 释放超时锁
            mutex.releaseTimeoutLock();

            // 获取锁信息
            Map<String, String> lockDetail = mutex.getLockInfo(rowId.toString(), MUTEX_GROUP_ID, MUTEX_ENTITY_NUMBER);
            // No lock info, or lock info without a userid, counts as unlocked.
            if (lockDetail == null || lockDetail.get("userid") == null) {
                // 未锁定
                return false;
            }

            // Lock fields are compared as strings, which is why the current user id is converted
            // with String.valueOf before matching userid.
            String lockUserId = lockDetail.get("userid");
            String lockSession = lockDetail.get("GLOBALSESSION");
            // client chooses the label built below: web, in any case, picks one resource string,
            // and any other value, null included, picks the other.
            String client = lockDetail.get("client");
            String currentSession = RequestContext.get().getGlobalSessionId();
            String currentUserId = String.valueOf(RequestContext.get().getUserId());

            // 获取客户端类型
            String clientName = StringUtils.equalsIgnoreCase(client, "web")
                    ? ResManager.loadKDString("PC\u7aef", "VerifyListPlugin_6", "imc-rim-formplugin")
                    : ResManager.loadKDString("\u79fb\u52a8\u7aef", "VerifyListPlugin_7", "imc-rim-formplugin");

            // 判断锁是否是当前会话
            if (currentUserId.equals(lockUserId) && (currentSession != null) && currentSession.equals(lockSession)) {
                // 当前会话已打开，提示勿重复打开
                getView().showTipNotification(
                        ResManager.loadKDString("\u5f53\u524d\u9875\u7b7e\u5df2\u6253\u5f00\u8be5\u5355\u636e\uff0c\u8bf7\u52ff\u91cd\u590d\u6253\u5f00\u3002",
                                "VerifyListPlugin_10", "imc-rim-formplugin"), 3000);
                // Same user in the same session only gets a tip, and nothing opens.
                return true;
            } else if (currentUserId.equals(lockUserId)) {
                // 同一用户但不同会话（如在其他浏览器页签打开）
                // 获取网控锁用户信息
                String lockedBy = StringUtils.EMPTY;
                // Looks up the lock owner's name by id. A non-numeric userid or a failed query is
                // logged and leaves lockedBy empty, so the prompt is still shown.
                try {
                    DynamicObject userObj = QueryServiceHelper.queryOne("bos_user", "name",
                            new QFilter[]{new QFilter("id", "=", Long.parseLong(lockUserId))});
                    if (userObj != null) {
                        lockedBy = userObj.getString("name");
                    }
                } catch (Exception ex) {
                    log.error("\u83b7\u53d6\u7f51\u63a7\u9501\u7528\u6237\u4fe1\u606f\u5931\u8d25\uff0crowId\uff1a{}\uff0c\u9519\u8bef\uff1a{}", rowId, ex.getMessage(), ex);
                }
                // %1$s takes the user name and %2$s the client label. If the lookup failed, the
                // message starts with an empty name.
                String msg = String.format(ResManager.loadKDString(
                        "%1$s \u6b63\u5728%2$s\u7f16\u8f91\u8be5\u8bb0\u5f55\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u6216\u5f3a\u5236\u8e22\u51fa\u53e6\u4e00\u4e2a\u767b\u5f55\u7528\u6237\u3002",
                        "VerifyListPlugin_8", "imc-rim-formplugin"), lockedBy, clientName);
                // Relabels the Yes and No buttons. Yes leads to the force-release path in
                // confirmCallBack.
                Map<Integer, String> btnNames = new HashMap<>(2);
                btnNames.put(MessageBoxResult.Yes.getValue(),
                        ResManager.loadKDString("\u5f3a\u5236\u8e22\u51fa", "VerifyListPlugin_9", "imc-rim-formplugin"));
                btnNames.put(MessageBoxResult.No.getValue(),
                        ResManager.loadKDString("\u7a0d\u540e\u518d\u8bd5", "VerifyListPlugin_11", "imc-rim-formplugin"));
                // 保存行ID,在点击确认后打开rim_verify_config页面
                getView().getPageCache().put(PAGE_CACHE_LOCKED_ROW_ID, rowId.toString());
                // The prompt does not block. The answer arrives later in confirmCallBack under
                // CALLBACK_FORCE_KICK, which is why the row id is cached just before this call.
                getView().showConfirm(msg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener(CALLBACK_FORCE_KICK, this), btnNames);
            } else {
                // 其他用户锁定
                String lockedBy = StringUtils.EMPTY;
                try {
                    DynamicObject userObj = QueryServiceHelper.queryOne("bos_user", "name",
                            new QFilter[]{new QFilter("id", "=", Long.parseLong(lockUserId))});
                    if (userObj != null) {
                        lockedBy = userObj.getString("name");
                    }
                } catch (Exception ex) {
                    log.error("\u83b7\u53d6\u7f51\u63a7\u9501\u7528\u6237\u4fe1\u606f\u5931\u8d25\uff0crowId\uff1a{}\uff0c\u9519\u8bef\uff1a{}", rowId, ex.getMessage(), ex);
                }
                String msg;
                // When a name was found, the formatted message is used; otherwise a generic
                // resource string with no placeholder.
                if (StringUtils.isNotEmpty(lockedBy)) {
                    msg = String.format(ResManager.loadKDString("%s \u6b63\u5728\u7f16\u8f91\u8be5\u8bb0\u5f55\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u6216\u8054\u7cfb\u7cfb\u7edf\u7ba1\u7406\u5458\u3002",
                            "VerifyListPlugin_1", "imc-rim-formplugin"), lockedBy);
                } else {
                    msg = ResManager.loadKDString("\u8be5\u8bb0\u5f55\u6b63\u5728\u88ab\u5176\u4ed6\u7528\u6237\u7f16\u8f91\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u6216\u8054\u7cfb\u7cfb\u7edf\u7ba1\u7406\u5458\u3002",
                            "VerifyListPlugin_2", "imc-rim-formplugin");
                }

                // Here Yes means opening the record in view mode, which confirmCallBack handles
                // under CALLBACK_LOCKED.
                Map<Integer, String> btnNames = new HashMap<>(2);
                btnNames.put(MessageBoxResult.Yes.getValue(),
                        ResManager.loadKDString("\u67e5\u770b\u5355\u636e", "VerifyListPlugin_4", "imc-rim-formplugin"));
                btnNames.put(MessageBoxResult.No.getValue(),
                        ResManager.loadKDString("\u53d6\u6d88", "VerifyListPlugin_5", "imc-rim-formplugin"));
                // 保存行ID,在点击确认后打开rim_verify_config页面
                getView().getPageCache().put(PAGE_CACHE_LOCKED_ROW_ID, rowId.toString());
                getView().showConfirm(msg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener(CALLBACK_LOCKED, this), btnNames);
            }
            // Both prompt branches report the row as locked, so the caller does not open the edit
            // form itself.
            return true;
        } catch (Exception ex) {
            // Any failure during the lock check is logged and treated as unlocked, so the caller
            // goes on to open the edit form.
            log.error("\u68c0\u67e5\u7f51\u63a7\u9501\u5931\u8d25\uff0crowId\uff1a{}\uff0c\u9519\u8bef\uff1a{}", rowId, ex.getMessage(), ex);
            return false;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Both callbacks ignore any answer other than Yes. They read the row id saved by isLocked,
        // and a missing or empty id does nothing.
        if (CALLBACK_LOCKED.equals(evt.getCallBackId())) {
            // 查看单据
            if (!MessageBoxResult.Yes.equals(evt.getResult())) {
                return;
            }
            String rowId = getView().getPageCache().get(PAGE_CACHE_LOCKED_ROW_ID);
            if (StringUtils.isNotEmpty(rowId)) {
                // Opens with operateType view; configId is now the cached String rather than the
                // grid's key object.
                openConfigPage("view", rowId);
            }
        } else if (CALLBACK_FORCE_KICK.equals(evt.getCallBackId())) {
            // 强制踢出
            if (!MessageBoxResult.Yes.equals(evt.getResult())) {
                return;
            }
            String rowId = getView().getPageCache().get(PAGE_CACHE_LOCKED_ROW_ID);
            if (StringUtils.isEmpty(rowId)) {
                return;
            }
            try (DataMutex mutex = DataMutex.create()) {
                // Force-releases the lock with the entity number and the group argument edit. If
                // this throws, the error is logged, a tip is shown and the form is not opened.
                mutex.forcerelease(rowId, MUTEX_ENTITY_NUMBER, "edit");
            } catch (Exception ex) {
                log.error("\u5f3a\u5236\u8e22\u51fa\u7f51\u63a7\u9501\u5931\u8d25\uff0crowId\uff1a{}\uff0c\u9519\u8bef\uff1a{}", rowId, ex.getMessage(), ex);
                getView().showTipNotification(
                        ResManager.loadKDString("\u5f3a\u5236\u8e22\u51fa\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002",
                                "VerifyListPlugin_12", "imc-rim-formplugin"), 3000);
                return;
            }
            // 踢出后直接打开编辑页面
            openConfigPage("edit", rowId);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Any close of a form opened through openConfigPage refreshes the grid, whatever data it
        // returns.
        if (PAGE_CONFIG.equals(closedCallBackEvent.getActionId())) {
            BillList billlist = getControl("billlistap");
            billlist.refresh();
        }
    }

    /**
     * Shared opener for every path into the config form. type becomes operateType (new, copy, edit
     * or view in this class) and rowId becomes configId. Each call opens a new main tab and
     * registers this plugin for the close callback under PAGE_CONFIG.
     */
    private void openConfigPage(String type, Object rowId) {
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.put("configId", rowId);
        customParams.put("operateType", type);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(PAGE_CONFIG);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParams(customParams);
        CloseCallBack closeCallBack = new CloseCallBack(this, PAGE_CONFIG);
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }
}
