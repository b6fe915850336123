/*
 * Drives the edit form for a single supplier mailbox config. A new record gets a number from a
 * counter in a distributed cache. The form also sets up a filter grid over rim_mail_task fields
 * and fills the mail body editor. The filter condition moves between the grid, a JSON string in
 * filter_tag and a QFilter through the static helpers, which can be reused with another view. On
 * the save button, the form checks the auto-reply settings and rejects an address already used by
 * another config. It then pushes the config to MailApiService.syncConfig, and a failed sync
 * cancels the save click.
 */
package kd.imc.rim.formplugin.supplierticket;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.supplierticket.MailApiService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.PropertieUtil;

/**
 * @Classname SupplierMailPlugin
 */
public class SupplierMailPlugin extends AbstractFormPlugin {
    private static Log LOGGER = LogFactory.getLog(SupplierMailPlugin.class);

    private static final String NUMBER = "number";

    public static final String FILTERCONTROL = "filtercontrol";

    /**
     * Holds the filter grid's condition as a JSON string; it is an empty string when the grid has
     * no rows.
     */
    public static final String FIELD_FILTER = "filter_tag";
    public static final String MAIL_BODY_EDIT = "mailbodyedit";
    public static final String MAIL_BODY_TAG = "mail_body_tag";
    // 用于存储默认的邮件内容
    public static final String DEFAULT_ADMIN_NUMBER = "SPYXSZ0000_S";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Fills an empty number before binding, using the same SPYXSZ prefix and counter as new
        // records.
        Object number = getModel().getValue(NUMBER);
        if (StringUtils.isEmpty(number.toString())) {
            getModel().setValue(NUMBER, String.format("SPYXSZ%s", getID()));
        }
        FilterGrid filterGrid = this.getView().getControl(FILTERCONTROL);
        List<String> fieldKeys = getFieldKeys();
        // The grid builds conditions against rim_mail_task and offers only mail title, sender
        // address and file type as fields.
        filterGrid.setEntityNumber("rim_mail_task");
        filterGrid.setFilterFieldKeys(fieldKeys);

        // 编辑状态下，邮箱地址设置为不可编辑,新增状态下，可编辑
        Long id = DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("id"));
        // A positive id marks a saved record, whose address is locked; new records keep the
        // address editable.
        if (id>0){
            getView().setEnable(false, "mail_address");
        }

    }

    private List<String> getFieldKeys() {
        List<String> list = Lists.newArrayList();
        list.add("mail_title");
        list.add("send_address");
        list.add("file_type");
        return list;
    }

    /**
     * Takes the next value of the customMailID counter in the shared customRegion cache, so
     * servers that share the cache do not repeat a number. Values of up to six digits are
     * zero-padded: 42 becomes 000042, giving the number SPYXSZ000042, while 1234567 stays as it
     * is.
     */
    static String getID() {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
        long id = cache.inc("customMailID");
        String number = id + "";
        if (number.length() <= 6) {
            number = String.format("%06d", id);
        }

        return number;
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs the number fallback again in case the value is still empty after binding.
        Object number = getModel().getValue(NUMBER);
        if (StringUtils.isEmpty(number.toString())) {
            getModel().setValue(NUMBER, String.format("SPYXSZ%s", getID()));
        }
        RichTextEditor editor = this.getControl(MAIL_BODY_EDIT);

        Object mailBodyObj = getModel().getValue(MAIL_BODY_TAG);
        String mailBody = mailBodyObj.toString();
        // 邮件内容为空时取默认配置的邮件内容
        if (StringUtils.isBlank(mailBody)) {
            // A blank body falls back to the body of the config numbered SPYXSZ0000_S; if that
            // record does not exist, the blank body is kept.
            QFilter filter = new QFilter("number", "=", DEFAULT_ADMIN_NUMBER);
            DynamicObject obj = BusinessDataServiceHelper.loadSingle("rim_supplier_mail", PropertieUtil.getAllPropertiesSplitByComma("rim_supplier_mail", true), new QFilter[]{filter});
            if (obj != null) {
                mailBody = obj.getString(MAIL_BODY_TAG);
            }

        }
        // The editor only displays the body; the save click is what copies the editor text back
        // into mail_body_tag.
        editor.setText(mailBody);

        setFilterGrid(this.getView());

        Object mailTitle = getModel().getValue("mail_title");
        if (StringUtils.isBlank(mailTitle.toString())) {
            // A blank title is given a default notification subject.
            getModel().setValue("mail_title", ResManager.loadKDString("发票处理结果通知", "SupplierMailPlugin_4", "imc-rim-formplugin"));
        }

        setOverRegionTypeVisible();
    }

    /**
     * Restores the grid from the JSON in filter_tag; a blank tag leaves the grid as it is.
     */
    public static void setFilterGrid(IFormView view) {
        Object filterTag = view.getModel().getValue(FIELD_FILTER);

        String filter = (String) filterTag;
        FilterCondition fc = null;
        if (StringUtils.isNotBlank(filter)) {
            fc = (FilterCondition) SerializationUtils.fromJsonString(filter, FilterCondition.class);
        }
        if (fc != null) {
            FilterGrid field = view.getControl(FILTERCONTROL);
            field.SetValue(fc);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Called for every operation, but beforeSaveFilterTag acts only when the operation key is
        // save, in any letter case.
        beforeSaveFilterTag(this.getView(), args);
    }

    public static void beforeSaveFilterTag(IFormView view, BeforeDoOperationEventArgs args) {
        if (!StringUtils.equalsIgnoreCase("save", ((FormOperate) args.getSource()).getOperateKey()))
            return;
        FilterGrid field = view.getControl(FILTERCONTROL);
        String fc = getFilterStr(field);
        view.getModel().setValue(FIELD_FILTER, fc);
    }

    public static String getFilterStr(FilterGrid field) {
        String fc = "";
        // A null condition, or one with no filter rows, gives an empty string, so clearing the
        // grid also clears filter_tag.
        FilterCondition filterCondition = field.getFilterGridState().getFilterCondition();
        if (filterCondition != null && filterCondition.getFilterRow().size() > 0)
            fc = SerializationUtils.toJsonString(filterCondition);

        return fc;
    }

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("tbmain", "advcontoolbarap1", "advcontoolbarap2");
        // Besides the toolbars, the choosefield control gets a click listener.
        this.addClickListeners("choosefield");
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();

        if ("bar_save".equals(key)) {
            FilterGrid field = this.getView().getControl(FILTERCONTROL);
            // The filter tag is written before any check, so the conversion to a QFilter further
            // down reads the grid's current condition.
            String fc = getFilterStr(field);
            this.getView().getModel().setValue(FIELD_FILTER, fc);
            //参数校验
            DynamicObject dataEntity = getModel().getDataEntity();


            RichTextEditor editor = this.getControl(MAIL_BODY_EDIT);
            String content = editor.getText();
            //自动回复相关参数校验
            boolean autoReply = dataEntity.getBoolean("auto_reply");
            // The body, SMTP server and a positive send port are required only when auto reply is
            // on; the first missing value cancels the click and stops the save.
            if (autoReply) {
                if (StringUtils.isBlank(content)) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("自动回复，邮件内容不能为空", "SupplierMailPlugin_5", "imc-rim-formplugin"), 2000);
                    return;
                }
                String smtpAddress = dataEntity.getString("smtp_address");
                if (StringUtils.isBlank(smtpAddress)) {
                     evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("自动回复，SMTP服务器不能为空", "SupplierMailPlugin_6", "imc-rim-formplugin"), 2000);
                    return;
                }
                Integer sendPort = dataEntity.getInt("send_port");
                if (sendPort == null || sendPort <=0) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("自动回复，发送端口号不能为空或小于等于0", "SupplierMailPlugin_7", "imc-rim-formplugin"), 2000);
                    return;
                }
            }
            // The editor text is copied into mail_body_tag only after the auto-reply checks pass.
            getModel().setValue(MAIL_BODY_TAG, content);
            //新增，编辑
            MailApiService mailService = new MailApiService();

            String mailAddress = dataEntity.getString("mail_address");

            Long id = dataEntity.getLong("id");

            QFilter idFilter = null;
            // For a saved record, the record itself is excluded, so saving it again does not match
            // its own address; for a new record idFilter stays null.
            if (id != null && id >0){
                 idFilter = new QFilter("id", "!=", id);
            }
            LOGGER.info("mailAddress:"+mailAddress);
            QFilter mailAddressFilter = new QFilter("mail_address", "=", mailAddress);

            // Any other config with the same address cancels the save before the service is
            // called.
            boolean exists = QueryServiceHelper.exists("rim_supplier_mail", new QFilter[]{mailAddressFilter, idFilter});
            if (exists) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("已存在对相同的收票邮箱地址，不允许新增配置", "SupplierMailPlugin_0", "imc-rim-formplugin"), 2000);
                return;
            }

            JSONObject param = new JSONObject();
            param.put("orgId", DynamicObjectUtil.getDynamicObjectLongValue(dataEntity.get("org")));
            param.put("mailName", dataEntity.getString("mail_name"));
            param.put("mailAddress", mailAddress);
            param.put("imapAddress", dataEntity.getString("imap_address"));
            param.put("port", dataEntity.getInt("port"));
            param.put("authCode", dataEntity.getString("auth_code"));
            // The request copies fields from the entity, with the pull_encrypt boolean sent as 1
            // or 0.
            param.put("pullEncrypt", dataEntity.getBoolean("pull_encrypt") ? 1 : 0);
            // region_type is sent as invoiceRegion only when the entity has that property and its
            // value is not empty.
            if (dataEntity.containsProperty("region_type")){
                String regionType = dataEntity.getString("region_type");
                if (StringUtils.isNotEmpty(regionType)){
                    param.put("invoiceRegion", regionType);
                }
            }
            if (StringUtils.isNotBlank(dataEntity.getString(SupplierMailPlugin.FIELD_FILTER))) {
                // The stored JSON condition is turned into a QFilter against rim_mail_task and
                // sent as its string form.
                QFilter filter = getQFilerByTag(dataEntity.getString(SupplierMailPlugin.FIELD_FILTER), "rim_mail_task");
                if (filter != null) {
                    param.put("filterTag", filter.toString());
                }
            }
            JSONObject result = mailService.syncConfig(param);
            // A failed sync cancels the save click and shows the service's description, so the
            // form is not saved until the service accepts the config.
            if (!ResultContant.isSuccess(result)) {
                evt.setCancel(true);
                this.getView().showTipNotification(result.getString("description"), 2000);
                return;
            }
        }
    }

    public static QFilter getQFilerByTag(String filterTag, String EntityType) {
        if (StringUtils.isBlank(filterTag)) {
            return null;
        }
        // Deserializes the JSON condition and lets FilterBuilder resolve its fields against the
        // given entity's metadata; a blank tag returns null.
        FilterCondition filter = (FilterCondition) SerializationUtils.fromJsonString(filterTag, FilterCondition.class);
        FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(EntityType), filter);
        filterBuilder.buildFilter();
        return filterBuilder.getQFilter();
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Each new record gets a fresh number, and both org and createorg are set to the org of
        // the current request.
        getModel().setValue(NUMBER, String.format("SPYXSZ%s", getID()));
        getModel().setValue("org", RequestContext.get().getOrgId());
        getModel().setValue("createorg", RequestContext.get().getOrgId());
    }

    /**
     * 是否显示拉流类型
     */

    private void setOverRegionTypeVisible(){
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if (formShowParameter == null) {
            return;
        }
        // region_type is shown only when the form was opened with is_oversea equal to "1", which
        // the list plugin forwards; otherwise it is hidden.
        Object isOversea = formShowParameter.getCustomParam("is_oversea");
        if ("1".equals(isOversea)) {
            getView().setVisible(Boolean.TRUE,"region_type");
        } else {
            getView().setVisible(Boolean.FALSE,"region_type");
        }
    }
}
