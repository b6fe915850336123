/*
 * Edits one compliance-check configuration scheme stored in the rim_verify entity. On open,
 * afterCreateNewData hides the org panel and loadData copies the stored record into the form
 * model; in edit mode it then takes a data mutex lock on the scheme id. The stored record holds a
 * JSON map of base settings, a comma list of bill types, JSON arrays for sensitive words, the
 * blacklist and two custom tables, and an org entry. Modal child forms add or change rows and
 * return their values through closedCallBack, keyed by action id. After a successful billsave,
 * afterDoOperation checks permission and the lock session, rebuilds the same shapes from the
 * model, saves them and caches the id; closing frees the lock only when this session holds it.
 */
package kd.imc.rim.formplugin.verify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.constant.VerifyConstant;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.PermissionUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 合规性校验配置
 */
public class VerifyPlugin extends AbstractFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(VerifyPlugin.class);

    /** 互斥锁实体 */
    private static final String MUTEX_ENTITY_NUMBER = "rim_verify";
    /** 互斥锁操作标识 */
    private static final String MUTEX_OPERATION_KEY = "edit";
    /** 互斥锁群组ID，确保多个页面使用相同群组于编辑场景下互斥 */
    private static final String MUTEX_GROUP_ID = "rim_verify_edit";
    /** 页面缓存：记录当前页面持有的互斥锁对应的 configId */
    private static final String PAGE_CACHE_MUTEX_ID = "verify_mutex_config_id";
    /** 弹窗回调ID：会话超时提示 */
    private static final String CALLBACK_SESSION_TIMEOUT = "verify_session_timeout";

    // 按钮 Key
    private static final String BTN_SAVE = "save";
    /**
     * add_sense and add_blacklist are button keys handled in click, while add_custom and
     * add_filetype_custom are toolbar item keys handled in itemClick.
     */
    private static final String BTN_ADD_SENSE = "add_sense", BTN_ADD_BLACKLIST = "add_blacklist",
            BTN_ADD_CUSTOM = "add_custom", BTN_ADD_FILETYPE = "add_filetype_custom";
    // 实体名 Key
    private static final String ENTRY_SENSE = "sensitive_word_entry",
            ENTRY_BLACKLIST = "blacklist_entry", ENTRY_CUSTOM = "custom_entry", ENTRY_FILETYPE = "filetype_entry";
    // 字段 Key
    private static final String KEY_SENSE = "sensitive_word_value",
            KEY_BLACKLIST = "black_list_value";

    // 自定义工具栏 Key
    public static final String CUSTOM_TOOLBAR = "customtoolbarap";
    /**
     * Hidden together with the save and add controls when the form opens in view mode.
     */
    public static final String CUSTOM_TOOLBAR1 = "customtoolbarap1";
    /** 个性化配置 */
    public static final String PAGE_CUSTOM = "rim_verify_custom";
    /** 文件类型表单 */
    public static final String PAGE_FILETYPE = "rim_verify_filetype";

    /**
     * Items from four toolbars go to itemClick, hyperlinks in the custom_entry grid go to
     * hyperLinkClick, and the org field's lookup goes to beforeF7Select. The custom_entry grid and
     * the org field must exist on the form, because their controls are used directly.
     */
    @Override
    public void registerListener(EventObject e) {
        // 注册按钮监听
        addClickListeners(BTN_ADD_SENSE, BTN_ADD_BLACKLIST, BTN_SAVE);
        // 注册工具栏监听
        addItemClickListeners(CUSTOM_TOOLBAR, CUSTOM_TOOLBAR1, "toolbarap", "orgtoolbarap");
        // 子表超链接
        AbstractGrid grid = this.getView().getControl(ENTRY_CUSTOM);
        grid.addHyperClickListener(this);
        // 组织选择过滤
        BasedataEdit orgEdit = this.getView().getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 校验当前页面持有的互斥锁session是否仍有效，会话不一致时提示并关闭表单
     * @return true:会话已超时（已弹出提示），false:会话有效或无需校验
     */
    private boolean checkMutexSession() {
        // The opener's custom params decide the mode; in "view" mode no lock was taken, so there
        // is nothing to compare.
        Map<String, Object> pageCacheParams = this.getView().getFormShowParameter().getCustomParams();
        if ("view".equals(pageCacheParams.get("operateType"))) {
            return false;
        }
        // New and copied schemes get null here even after their first save, because only the
        // opener's configId is consulted, so for them this check always returns false.
        Object configId = getEditConfigId(pageCacheParams);
        if (configId == null) {
            return false;
        }
        try (DataMutex dataMutex = DataMutex.create()) {
            // A missing lock or a lock without a recorded GLOBALSESSION is treated as still valid,
            // and the save goes on.
            Map<String, String> lockInfo = dataMutex.getLockInfo(configId.toString(), MUTEX_GROUP_ID, MUTEX_ENTITY_NUMBER);
            if (lockInfo == null || lockInfo.get("GLOBALSESSION") == null) {
                return false;
            }
            String sessionStored = lockInfo.get("GLOBALSESSION");
            String sessionNow = RequestContext.get().getGlobalSessionId();
            // The lock is recorded under another global session, so this page no longer owns it.
            // The map relabels the single OK button, and confirmCallBack closes the form once the
            // box is dismissed.
            if (!sessionStored.equals(sessionNow)) {
                Map<Integer, String> beforeCloseParam = new HashMap<>(1);
                beforeCloseParam.put(MessageBoxResult.OK.getValue(), ResManager.loadKDString("我知道了", "VerifyPlugin_8", "imc-rim-formplugin"));
                this.getView().showConfirm(ResManager.loadKDString("当前表单会话超时，表单将关闭。", "VerifyPlugin_9", "imc-rim-formplugin"),
                        "", MessageBoxOptions.OK,
                        ConfirmTypes.Default, new ConfirmCallBackListener(CALLBACK_SESSION_TIMEOUT, this), beforeCloseParam);
                // Returning true makes afterDoOperation stop before anything is written.
                return true;
            }
        } catch (Exception e) {
            // 锁查询异常不阻断，记录日志
            log.error("校验互斥锁session失败，configId：{}，错误：{}", configId, e.getMessage(), e);
        }
        // This is also reached when the lock lookup throws; the error is only logged, so a lookup
        // failure never blocks saving.
        return false;
    }

    /**
     * 加载数据后的处理
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 默认隐藏适用组织面板
        this.getView().setVisible(Boolean.FALSE, "org_advconap");
        // 加载数据
        loadData();
        // 检验是否是查看来的页面
        Map<String, Object> pageCacheParams = this.getView().getFormShowParameter().getCustomParams();
        // View mode hides the save, add and operation-column controls so the loaded scheme cannot
        // be changed from this page, and it takes no lock.
        if ("view".equals(pageCacheParams.get("operateType"))) {
            // 隐藏保存及编辑相关按钮
            this.getView().setVisible(Boolean.FALSE,
                    BTN_SAVE, BTN_ADD_CUSTOM, BTN_ADD_FILETYPE,
                    CUSTOM_TOOLBAR1, "advconbaritemap1", "operationcolumnap");
        } else {
            // 编辑场景申请网控锁
            acquireMutex();
        }
    }

    /**
     * 工具栏监听
     * @param evt it
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (BTN_ADD_CUSTOM.equals(key)) {
            // The custom table is capped at 20 rows: with 20 rows present, a tip shows for 3000 ms
            // and no child form opens.
            int rowCount = this.getModel().getEntryRowCount(ENTRY_CUSTOM);
            if (rowCount >= 20) {
                this.getView().showTipNotification(ResManager.loadKDString("最多可以配置20个个性化配置。", "VerifyPlugin_0", "imc-rim-formplugin"), 3000);
                return;
            }
            FormShowParameter showPar = new FormShowParameter();
            showPar.setFormId(PAGE_CUSTOM);
            showPar.getOpenStyle().setShowType(ShowType.Modal);
            // The callback's action id selects the PAGE_CUSTOM branch of closedCallBack; no index
            // is passed from here, so the result is appended as a new row unless the child form
            // returns one.
            CloseCallBack closeCallBack = new CloseCallBack(this, PAGE_CUSTOM);
            showPar.setCloseCallBack(closeCallBack);
            this.getView().showForm(showPar);
        } else if (!BTN_SAVE.equals(key) && BTN_ADD_FILETYPE.equals(key)) {
            // The file-type table is capped at 5 rows, checked the same way as the custom table.
            int rowCount = this.getModel().getEntryRowCount(ENTRY_FILETYPE);
            if (rowCount >= 5) {
                this.getView().showTipNotification(ResManager.loadKDString("最多可以配置5个个性化配置。", "VerifyPlugin_7", "imc-rim-formplugin"), 3000);
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_FILETYPE);
            FormShowParameter showPar = new FormShowParameter();
            showPar.setFormId(PAGE_FILETYPE);
            showPar.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, PAGE_FILETYPE);
            showPar.setCloseCallBack(closeCallBack);
            // 将已配置的文件类型分录传给弹窗
            showPar.setCustomParam("entryInfo", entryEntity);
            this.getView().showForm(showPar);
        }
    }

    /**
     * 数据加载
     */
    private void loadData() {
        Map<String, Object> pageCacheParams = this.getView().getFormShowParameter().getCustomParams();
        // Without a configId (a brand-new scheme) nothing is loaded and every field keeps its form
        // default.
        Object configId = pageCacheParams.get("configId");
        if (configId != null) {
            // id回填方案信息
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(configId, MUTEX_ENTITY_NUMBER);
            String baseConfig = obj.getString("base_config");
            if (StringUtils.isNotEmpty(baseConfig)) {
                // base_config is a JSON object keyed by model property name. Every property of the
                // form's main entity that has a non-empty string in it is set, and JSON keys with
                // no matching property are ignored. For example, {"sequence_size":"6"} sets
                // sequence_size to "6".
                JSONObject baseConfJson = JSONObject.parseObject(baseConfig);
                MainEntityType mainType = this.getModel().getDataEntityType();
                for (IDataEntityProperty prop : mainType.getProperties()) {
                    String name = prop.getName();
                    String str = baseConfJson.getString(name);
                    if (StringUtils.isNotEmpty(str)) {
                        this.getModel().setValue(name, str);
                    }
                }
            }
            String billType = obj.getString("bill_type");
            if (StringUtils.isNotEmpty(billType)) {
                // bill_type is the comma list built in afterDoOperation, which ends with a comma.
                // Java's split drops the trailing empty token, so "a,b," gives ["a","b"].
                String[] split = billType.split(",");
                for (String field : split) {
                    // A token is ticked only when a checkbox control named bill_type_<token>
                    // exists; tokens without a control are skipped here but still used in the
                    // query below.
                    Control con = this.getControl("bill_type_" + field);
                    if (con != null) {
                        this.getModel().setValue("bill_type_" + field, Boolean.TRUE);
                    }
                }
                // 基础资料字段查询
                QFilter filter = new QFilter("number", "in", split);
                // Every token is also matched against rim_expense_type numbers, and at most 100
                // ids are returned. The ids found fill the multi-select bill_type field, which is
                // how base-data numbers saved after the checkbox codes come back.
                List<Object> list = QueryServiceHelper.queryPrimaryKeys("rim_expense_type", new QFilter[]{filter}, "id", 100);
                this.getModel().setValue("bill_type", list.toArray());
            }
            // 全局敏感词
            String sensitive_word = obj.getString("sensitive_word");
            if (StringUtils.isNotEmpty(sensitive_word)) {
                // A JSON array of strings; each element becomes one sensitive-word row, in array
                // order.
                JSONArray jsonArray = JSONObject.parseArray(sensitive_word);
                for (int i = 0; i < jsonArray.size(); i++) {
                    int rowIndex = this.getModel().createNewEntryRow(ENTRY_SENSE);
                    this.getModel().setValue(KEY_SENSE, jsonArray.getString(i), rowIndex);
                }
            }
            // 黑名单
            String black_list = obj.getString("black_list");
            if (StringUtils.isNotEmpty(black_list)) {
                // Same layout as the sensitive words, filling one blacklist row per element.
                JSONArray jsonArray = JSONObject.parseArray(black_list);
                for (int i = 0; i < jsonArray.size(); i++) {
                    int rowIndex = this.getModel().createNewEntryRow(ENTRY_BLACKLIST);
                    this.getModel().setValue(KEY_BLACKLIST, jsonArray.getString(i), rowIndex);
                }
            }
            this.getModel().setValue("name", obj.getString("name"));
            String scope = obj.getString("scope");
            // Stored scope "2" means specific orgs and maps to an unchecked scope box with the org
            // panel shown; any other value, empty included, maps to checked.
            if ("2".equals(scope)) {
                this.getView().setVisible(true, "org_advconap");
                this.getModel().setValue("scope", Boolean.FALSE);
                // 适用组织
                DynamicObjectCollection collect = obj.getDynamicObjectCollection("org_entry");
                // Copies each stored org row into a new model row, so the org entry mirrors the
                // record row for row.
                if (!CollectionUtils.isEmpty(collect)) {
                    for (DynamicObject dy : collect) {
                        int rowIndex = this.getModel().createNewEntryRow("org_entry");
                        this.getModel().setValue("org", dy.getDynamicObject("org"), rowIndex);
                    }
                }
            } else {
                this.getModel().setValue("scope", Boolean.TRUE);
            }
            // 个性化设置
            String custom_config = obj.getString("custom_config_tag");
            if (StringUtils.isNotEmpty(custom_config)) {
                // A parse or read failure stops filling this table and is not reported. Rows
                // already created stay, and loading goes on with the file-type table.
                try {
                    JSONArray jsonArray = JSONArray.parseArray(custom_config);
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        int rowIndex = this.getModel().createNewEntryRow(ENTRY_CUSTOM);
                        this.getModel().setValue("custom_name", jsonObject.getString("custom_name"), rowIndex);
                        this.getModel().setValue("custom_desc", jsonObject.getString("custom_desc"), rowIndex);
                        this.getModel().setValue("custom_level", jsonObject.getString("custom_level"), rowIndex);
                        this.getModel().setValue("custom_invoice_type", jsonObject.getString("custom_invoice_type"), rowIndex);
                        this.getModel().setValue("custom_config", jsonObject.getString("custom_config"), rowIndex);
                    }
                } catch (Exception e) {
                }
            }
            // 文件类型个性化设置
            String filetype_config = obj.getString("filetype_config_tag");
            if (StringUtils.isNotEmpty(filetype_config)) {
                // Same handling as the custom table, with the four file-type keys written by
                // afterDoOperation.
                try {
                    JSONArray jsonArray = JSONArray.parseArray(filetype_config);
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        int rowIndex = this.getModel().createNewEntryRow(ENTRY_FILETYPE);
                        this.getModel().setValue("file_custom_name", jsonObject.getString("file_custom_name"), rowIndex);
                        this.getModel().setValue("file_custom_level", jsonObject.getString("file_custom_level"), rowIndex);
                        this.getModel().setValue("file_invoice_type", jsonObject.getString("file_invoice_type"), rowIndex);
                        this.getModel().setValue("file_type", jsonObject.getString("file_type"), rowIndex);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 监听字段变化
     * @param e ee
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change in the set is read. A scope of TRUE hides the org panel, while
        // FALSE or null shows it.
        Object newValue = changeSet[0].getNewValue();
        if ("scope".equals(propertyName)) {
            if (Boolean.TRUE.equals(newValue)) {
                this.getView().setVisible(Boolean.FALSE, "org_advconap");
            } else {
                this.getView().setVisible(Boolean.TRUE, "org_advconap");
            }
        }
    }

    /**
     * 按钮点击事件
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // The save button is registered for clicks but has no branch here; saving runs through
        // afterDoOperation.
        Control control = (Control) evt.getSource();
        if (BTN_ADD_SENSE.equals(control.getKey())) {
            FormShowParameter showPar = new FormShowParameter();
            showPar.setFormId("rim_add_word");
            showPar.getOpenStyle().setShowType(ShowType.Modal);
            // The entry key doubles as the callback action id, so closedCallBack can pass actionId
            // straight to createNewEntryRow.
            CloseCallBack closeCallBack = new CloseCallBack(this, ENTRY_SENSE);
            showPar.setCloseCallBack(closeCallBack);
            this.getView().showForm(showPar);
        } else if (BTN_ADD_BLACKLIST.equals(control.getKey())) {
            FormShowParameter showPar = new FormShowParameter();
            showPar.setFormId("rim_add_black_list");
            showPar.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, ENTRY_BLACKLIST);
            showPar.setCloseCallBack(closeCallBack);
            this.getView().showForm(showPar);
        }
    }

    /**
     * 监听页面弹出窗口被关闭之后的回调
     * @param closedCallBackEvent ec
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Dispatches on the action id given when each child form was opened: the two custom forms
        // and the two entry keys.
        String actionId = closedCallBackEvent.getActionId();
        if (PAGE_CUSTOM.equals(actionId)) {
            Object result = closedCallBackEvent.getReturnData();
            if (result != null) {
                // The child returns a string map. An "index" such as "3" overwrites row 3 in
                // place, while a null index appends a new row.
                Map<String, String> returnMap = (Map) result;
                String indexStr = returnMap.get("index");
                int idx = 0;
                if (indexStr != null) {
                    idx = Integer.parseInt(indexStr);
                } else {
                    idx = this.getModel().createNewEntryRow(ENTRY_CUSTOM);
                }
                this.getModel().setValue("custom_name", returnMap.get("custom_name"), idx);
                this.getModel().setValue("custom_level", returnMap.get("custom_level"), idx);
                this.getModel().setValue("custom_invoice_type", returnMap.get("custom_invoice_type"), idx);
                this.getModel().setValue("custom_desc", returnMap.get("custom_desc"), idx);
                this.getModel().setValue("custom_config", returnMap.get("custom_config"), idx);
            }
        } else if (ENTRY_SENSE.equals(actionId)) {
            // The word form returns one string; an empty or null result, as when the dialog is
            // cancelled, adds no row.
            String result = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isNotEmpty(result)) {
                int i = this.getModel().createNewEntryRow(actionId);
                this.getModel().setValue(KEY_SENSE, result, i);
            }
        } else if (ENTRY_BLACKLIST.equals(actionId)) {
            String result = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isNotEmpty(result)) {
                int i = this.getModel().createNewEntryRow(actionId);
                this.getModel().setValue(KEY_BLACKLIST, result, i);
            }
        } else if (PAGE_FILETYPE.equals(actionId)) {
            Object result = closedCallBackEvent.getReturnData();
            if (result != null) {
                Map<String, String> returnMap = (Map) result;
                String indexStr = returnMap.get("index");
                int idx = 0;
                // Unlike the custom branch, an empty index string here also appends a new row
                // instead of being parsed.
                if (StringUtils.isNotEmpty(indexStr)) {
                    idx = Integer.parseInt(indexStr);
                } else {
                    idx = this.getModel().createNewEntryRow(ENTRY_FILETYPE);
                }
                this.getModel().setValue("file_custom_name", returnMap.get("file_custom_name"), idx);
                this.getModel().setValue("file_custom_level", returnMap.get("file_custom_level"), idx);
                this.getModel().setValue("file_invoice_type", returnMap.get("file_invoice_type"), idx);
                this.getModel().setValue("file_type", returnMap.get("file_type"), idx);
            }
        }
    }

    /**
     * 保存
     * @param afterDoOperationEventArgs ee
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // All of the following runs only after the billsave operation reports success; the
        // rim_verify record is written here, not by that operation.
        if ("billsave".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
            // 二次校验前端已校验，权限以及无效数据
            RequestContext rc = RequestContext.get();
            // checkPermission takes the user, org, app "rim", entity rim_verify and a permission
            // item id; a result below 1 means the user lacks the permission, so nothing is saved.
            long userId = Long.parseLong(rc.getUserId());
            // 校验是否有功能权限
            int auth = PermissionServiceHelper.checkPermission(userId, rc.getOrgId(), "rim",
                    "rim_verify", "47156aff000000ac");
            if (auth < 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("您没有“合规性校验配置”的“新增”操作的功能权限。", "VerifyPlugin_1", "imc-rim-formplugin"));
                return;
            }
            // 保存前校验会话是否超时，超时则中止保存
            if (checkMutexSession()) {
                return;
            }
            MainEntityType mainType = this.getModel().getDataEntityType();
            Map<String, String> result = new HashMap<>();
            StringBuilder billtype = new StringBuilder();
            StringBuilder seqtype = new StringBuilder();
            for (IDataEntityProperty prop : mainType.getProperties()) {
                String name = prop.getName();
                // Combo values are stored as strings. An empty ignore_special_char becomes "4" and
                // the three empty invoice-type combos become "-1"; any other empty combo is left
                // out, so loadData later leaves it at its form default.
                if (prop instanceof ComboProp) {
                    String value = (String) this.getModel().getValue(name);
                    // 特殊处理
                    if ("ignore_special_char".equals(name) && StringUtils.isEmpty(value)) {
                        result.put(name, "4");
                    } else if (("person_invoice_type".equals(name)
                            || "saler_name_invoice_type".equals(name)
                            || "saler_taxno_invoice_type".equals(name)) && StringUtils.isEmpty(value)) {
                        result.put(name, "-1");
                    } else {
                        // 非空值直接保存
                        if (StringUtils.isNotEmpty(value)) {
                            result.put(name, (String) this.getModel().getValue(name));
                        }
                    }
                }
                // 整数字段转为字符串保存
                if (prop instanceof IntegerProp && this.getModel().getValue(name) != null) {
                    result.put(name, this.getModel().getValue(name) + "");
                }
                // 处理单据类型
                if (name.startsWith("bill_type_")) {
                    Boolean value = (Boolean) this.getModel().getValue(name);
                    if (Boolean.TRUE.equals(value)) {
                        billtype.append(name.replace("bill_type_", "")).append(',');
                    }
                }
                // 序号类型
                if (name.startsWith("sequence_type_")) {
                    Boolean value = (Boolean) this.getModel().getValue(name);
                    if (Boolean.TRUE.equals(value)) {
                        seqtype.append(name.replace("sequence_type_", "")).append(',');
                    }
                }
            }
            // 单据类型基础资料
            DynamicObjectCollection type = (DynamicObjectCollection) this.getModel().getValue("bill_type");
            if (CollectionUtils.isNotEmpty(type)) {
                List<Object> typeId = new ArrayList<>(type.size());
                for (DynamicObject dy : type) {
                    // Each row of the multi-select value carries the selected record id under
                    // fbasedataid_id.
                    typeId.add(dy.get("fbasedataid_id"));
                }
                QFilter qFilter = new QFilter("id", "in", typeId);
                DynamicObjectCollection list = QueryServiceHelper.query("rim_expense_type", "number", new QFilter[]{qFilter});
                for (DynamicObject dy : list) {
                    billtype.append(dy.getString("number")).append(',');
                }
            }
            // When needVerify accepts the stored sequence_no, the model's sequence_type and
            // sequence_size are written with String.valueOf, which turns null into "null".
            // Otherwise both keys are removed, even if the combo or integer pass above added them.
            if (VerifyConstant.needVerify(result.get("sequence_no"))) {
                result.put("sequence_type", String.valueOf(this.getModel().getValue("sequence_type")));
                result.put("sequence_size", String.valueOf(this.getModel().getValue("sequence_size")));
            } else {
                result.remove("sequence_type");
                result.remove("sequence_size");
            }
            // 保存数据
            Map<String, Object> pageCacheParams = this.getView().getFormShowParameter().getCustomParams();
            Object configId = getEditConfigId(pageCacheParams);
            // A form opened for a new or copied scheme has no configId to save to. After its first save the
            // id is put in the page cache below, so later saves on the same page load and update
            // that row instead of inserting another.
            if (configId == null) {
                configId = this.getPageCache().get("configId");
            }
            String name = (String) this.getModel().getValue("name");
            // 方案名称必填
            if (StringUtils.isBlank(name)) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入方案名称。", "VerifyPlugin_2", "imc-rim-formplugin"), 3000);
                return;
            }
            QFilter filter = new QFilter("name", "=", name);
            // Scheme names must be unique. A row with this name passes only if its id equals
            // configId. A null configId compares as "null", so a new scheme whose name is already
            // used is always rejected.
            DynamicObject one = QueryServiceHelper.queryOne(MUTEX_ENTITY_NUMBER, "id", new QFilter[]{filter});
            if (one != null && !one.get("id").toString().equals(configId + "")) {
                this.getView().showErrorNotification(ResManager.loadKDString("方案名称不能重复", "VerifyPlugin_3", "imc-rim-formplugin"));
                return;
            }

            DynamicObject db = null;
            RequestContext requestContext = RequestContext.get();
            // A new record stamps creation time and creator; an existing record is loaded and
            // stamped with update time and modifier.
            if (configId == null) {
                db = BusinessDataServiceHelper.newDynamicObject(MUTEX_ENTITY_NUMBER);
                db.set("create_time", new Date());
                db.set("creater", requestContext.getUserId());
            } else {
                db = BusinessDataServiceHelper.loadSingle(configId, MUTEX_ENTITY_NUMBER);
                db.set("update_time", new Date());
                db.set("modifier", requestContext.getUserId());
            }
            db.set("base_config", SerializationUtils.toJsonString(result));
            db.set("name", this.getModel().getValue("name"));
            db.set("bill_type", billtype.toString());
            db.set("sequence_type", seqtype.toString());
            db.set("status", "1");
            // An unchecked scope stores "2" and rebuilds the org entry from the model. With no org
            // rows, a tip shows and the method returns before saving, so the stored record stays
            // unchanged.
            if (Boolean.FALSE.equals(this.getModel().getValue("scope"))) {
                db.set("scope", "2");
                DynamicObjectCollection orgEntry = db.getDynamicObjectCollection("org_entry");
                orgEntry.clear();
                int entryRowCount = this.getModel().getEntryRowCount("org_entry");
                if (entryRowCount < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择适用组织。", "VerifyPlugin_4", "imc-rim-formplugin"), 2000);
                    return;
                }
                Set<Object> set = new HashSet<>(8);
                // Every model row adds a stored row, and an org value already seen is not set on
                // its row.
                for (int i = 0; i < entryRowCount; i++) {
                    DynamicObject newOrg = orgEntry.addNew();
                    Object value = this.getModel().getValue("org", i);
                    if (set.add(value)) {
                        newOrg.set("org", value);
                    }
                }
            } else {
                // All-org scope stores "1" and clears any org rows kept from an earlier
                // specific-org setting.
                DynamicObjectCollection collect = db.getDynamicObjectCollection("org_entry");
                collect.clear();
                db.set("scope", "1");
            }
            // 保存个性化设置
            int rowCount = this.getModel().getEntryRowCount(ENTRY_CUSTOM);
            JSONArray array = new JSONArray();
            // Serializes the custom rows in order under the five keys loadData reads back; an
            // empty table is saved as "[]".
            for (int i = 0; i < rowCount; i++) {
                JSONObject object = new JSONObject();
                String custom_name = (String) this.getModel().getValue("custom_name", i);
                String custom_desc = (String) this.getModel().getValue("custom_desc", i);
                String custom_level = (String) this.getModel().getValue("custom_level", i);
                String custom_invoice_type = (String) this.getModel().getValue("custom_invoice_type", i);
                String custom_config = (String) this.getModel().getValue("custom_config", i);
                object.put("custom_name", custom_name);
                object.put("custom_desc", custom_desc);
                object.put("custom_level", custom_level);
                object.put("custom_invoice_type", custom_invoice_type);
                object.put("custom_config", custom_config);
                array.add(object);
            }
            db.set("custom_config_tag", array.toJSONString());
            // 保存文件类型个性化配置
            int fileTypeRowCount = this.getModel().getEntryRowCount(ENTRY_FILETYPE);
            JSONArray fileTypeArray = new JSONArray();
            // Serializes the file-type rows the same way under the four keys loadData reads back.
            for (int i = 0; i < fileTypeRowCount; i++) {
                JSONObject object = new JSONObject();
                String file_custom_name = (String) this.getModel().getValue("file_custom_name", i);
                String file_custom_level = (String) this.getModel().getValue("file_custom_level", i);
                String file_invoice_type = (String) this.getModel().getValue("file_invoice_type", i);
                String file_type = (String) this.getModel().getValue("file_type", i);
                object.put("file_custom_name", file_custom_name);
                object.put("file_custom_level", file_custom_level);
                object.put("file_invoice_type", file_invoice_type);
                object.put("file_type", file_type);
                fileTypeArray.add(object);
            }
            db.set("filetype_config_tag", fileTypeArray.toJSONString());
            SaveServiceHelper.save(new DynamicObject[]{db});
            // 保存后回写 configId 到页面缓存
            String savedConfigId = db.get("id").toString();
            this.getPageCache().put("configId", savedConfigId);
            // 若是从列表编辑进来的（configId != null），互斥锁已在 afterCreateNewData 申请，无需重复申请
            // 若是新增场景（configId == null），保存后需申请锁
            Object editConfigId = getEditConfigId(pageCacheParams);
            // New or copied schemes take their lock only after the first save gives them an id. A
            // non-empty lock cache prevents taking it again on later saves from the same page.
            if (editConfigId == null && StringUtils.isEmpty(this.getPageCache().get(PAGE_CACHE_MUTEX_ID))) {
                acquireMutexById(savedConfigId);
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "VerifyPlugin_5", "imc-rim-formplugin"), 3000);
        } else if ("edit".equals(operateKey)) {
            // 行存在时才打开弹窗
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_FILETYPE);
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRY_FILETYPE, entryCurrentRowIndex);
            if (entryRowEntity == null) {
                return;
            }
            Map<String, Object> dynamicObjectToMap = DynamicObjectUtil.dynamicObjectToMap(entryRowEntity);
            // The row index travels with the row values as currentEntryInfo, and the PAGE_FILETYPE
            // branch of closedCallBack handles the result.
            dynamicObjectToMap.put("index", entryCurrentRowIndex);
            FormShowParameter showPar = new FormShowParameter();
            showPar.setFormId(PAGE_FILETYPE);
            showPar.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, PAGE_FILETYPE);
            showPar.setCloseCallBack(closeCallBack);
            showPar.setCustomParam("currentEntryInfo", dynamicObjectToMap);
            this.getView().showForm(showPar);
        }
    }

    /**
     * 组织过滤
     * @param event event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // 仅显示有权限的组织
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), "rim_invoice", "47150e89000000ac");
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            QFilter qFilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
            ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    /**
     * 超链接点击事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent rowClickEvent) {
        // Any hyperlink in the custom grid opens the custom form for its row. The index is sent as
        // a string so closedCallBack can parse it back and overwrite that row when the child
        // returns it.
        int index = rowClickEvent.getRowIndex();
        Map<String, Object> result = new HashMap<>(8);
        result.put("custom_name", (String) this.getModel().getValue("custom_name", index));
        result.put("custom_level", (String) this.getModel().getValue("custom_level", index));
        result.put("custom_invoice_type", (String) this.getModel().getValue("custom_invoice_type", index));
        result.put("custom_desc", (String) this.getModel().getValue("custom_desc", index));
        result.put("custom_config", (String) this.getModel().getValue("custom_config", index));
        result.put("index", index + "");
        FormShowParameter showPar = new FormShowParameter();
        showPar.setFormId(PAGE_CUSTOM);
        showPar.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, PAGE_CUSTOM);
        showPar.setCustomParams(result);
        showPar.setCloseCallBack(closeCallBack);
        this.getView().showForm(showPar);
    }

    /**
     * 弹窗确认后的回调
     * @param evt evt
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Only the session-timeout box closes the form; other confirm callbacks are ignored.
        if (CALLBACK_SESSION_TIMEOUT.equals(evt.getCallBackId())) {
            // 会话超时后关闭表单
            this.getView().close();
        }
    }

    /**
     * 申请网控锁
     * 新增：保存后在 afterDoOperation 中调用 acquireMutexById
     * 编辑：在 afterCreateNewData 中调用
     */
    private void acquireMutex() {
        Map<String, Object> pageCacheParams = this.getView().getFormShowParameter().getCustomParams();
        // Only edit mode has an id at open time; new and copied schemes are locked in
        // afterDoOperation after their first save.
        Object configId = getEditConfigId(pageCacheParams);
        if (configId == null) {
            return;
        }
        acquireMutexById(configId.toString());
    }

    /**
     * 编辑的方案ID；复制时 configId 是来源方案，只用于加载，保存为新方案
     */
    private Object getEditConfigId(Map<String, Object> pageCacheParams) {
        // In copy mode the source configId is used only by loadData. Returning null makes saves
        // insert a new record and keeps the source scheme unlocked; new schemes have no configId,
        // so they get null too.
        return "copy".equals(pageCacheParams.get("operateType")) ? null : pageCacheParams.get("configId");
    }

    /**
     * 根据 configId 申请网控锁
     * @param configId 配置ID
     */
    private void acquireMutexById(String configId) {
        try (DataMutex dataMutex = DataMutex.create()) {
            MutexLockInfo lockInfo = new MutexLockInfo();
            lockInfo.setDataObjId(configId);
            // The scheme name from the model becomes the lock's data number, so the name must
            // already be loaded or entered when this runs.
            String name = (String) this.getModel().getValue("name");
            lockInfo.setDataObjNumber(name);
            lockInfo.setEntityNumber(MUTEX_ENTITY_NUMBER);
            lockInfo.setOperationKey(MUTEX_OPERATION_KEY);
            lockInfo.setGroupId(MUTEX_GROUP_ID);
            // 锁过期时间：8小时 = 8 * 60 * 60 * 1000 ms
            long expireTime = 8 * 60 * 60 * 1000L;
            // 通过反射调用 setMaxLockTime，确保跨版本兼容
            try {
                // The method is looked up by reflection. If it does not exist, the lock keeps the
                // library's default lifetime; any other reflection failure is logged at info
                // level, and the lock is still requested.
                MutexLockInfo.class.getMethod("setMaxLockTime", long.class).invoke(lockInfo, expireTime);
            } catch (NoSuchMethodException e) {
                // 低版本不支持该方法，使用默认过期时间，忽略即可
            } catch (ReflectiveOperationException e) {
                log.info("setMaxLockTime调用失败，错误：{}", e.getMessage(), e);
            }
            // require returns false when the lock is not granted; the cache then stays empty, so
            // releaseMutex does nothing and the user is not told.
            if (dataMutex.require(lockInfo)) {
                // 表明当前页面已持有锁，记录到页面缓存
                this.getPageCache().put(PAGE_CACHE_MUTEX_ID, configId);
            }
        } catch (Exception e) {
            // Any failure while taking the lock is only logged, and the form stays open.
            log.error("申请网控锁失败，configId：{}，错误：{}", configId, e.getMessage(), e);
        }
    }

    /**
     * 释放网控锁
     * 关闭表单或页面释放时调用
     * 仅当前持锁页面才释放锁，避免误删其他页面的锁
     */
    private void releaseMutex() {
        // Only a page that recorded a lock in its cache tries to release one.
        String configId = this.getPageCache().get(PAGE_CACHE_MUTEX_ID);
        if (StringUtils.isEmpty(configId)) {
            return;
        }
        try (DataMutex dataMutex = DataMutex.create()) {
            // 先校验锁session是否与当前session一致，只有匹配才释放
            Map<String, String> lockInfo = dataMutex.getLockInfo(configId, MUTEX_GROUP_ID, MUTEX_ENTITY_NUMBER);
            if (lockInfo == null || lockInfo.get("GLOBALSESSION") == null) {
                return;
            }
            String sessionStored = lockInfo.get("GLOBALSESSION");
            String sessionNow = RequestContext.get().getGlobalSessionId();
            if (sessionStored.equals(sessionNow)) {
                // The cache entry is removed only after a release by the owning session, so a
                // later call for the same page returns at the empty-cache check.
                dataMutex.release(configId, MUTEX_ENTITY_NUMBER, MUTEX_OPERATION_KEY);
                this.getPageCache().remove(PAGE_CACHE_MUTEX_ID);
            }
        } catch (Exception e) {
            log.error("释放网控锁失败，configId：{}，错误：{}", configId, e.getMessage(), e);
        }
    }

    /**
     * 关闭表单前释放网控锁
     * @param e event
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Releases before the form closes; pageRelease below calls the same method, and for a page
        // already released it stops at the empty-cache check.
        releaseMutex();
    }

    /**
     * 页面释放时释放网控锁（兜底）
     * @param e event
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Covers pages released without going through beforeClosed; releaseMutex returns at once
        // if the lock was already freed.
        releaseMutex();
    }
}
