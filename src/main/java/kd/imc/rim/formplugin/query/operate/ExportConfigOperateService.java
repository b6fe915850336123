/*
 * Opens the export column configuration for this list in rim_query_config as a modal form. The
 * configuration is keyed by configtype "2", the list's querytype with "_export" appended, and its
 * invoicetype. After checking that querytype is present and that the user holds export permission,
 * it looks up an existing configuration. It opens that configuration by id, or otherwise opens a
 * new one preset with the three keys.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 设置导出模板：打开当前列表（查询类型、发票类型）导出列的配置（rim_query_config，列配置，查询类型加 _export）；
 * 已有配置时打开修改，没有时新建。导出按审核后的配置取列。
 */
public class ExportConfigOperateService extends InvoiceOperateService {

    public static final String CONFIG_FORM = "rim_query_config";
    /**
     * Used both to find an existing configuration and to preset a new one, so the two always
     * match.
     */
    private static final String COLUMN_CONFIG = "2";

    public ExportConfigOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
        Object queryType = customParams.get("querytype");
        Object invoiceType = customParams.get("invoicetype");
        // Lists without a querytype cannot have an export configuration.
        if (queryType == null || StringUtils.isBlank(queryType.toString())) {
            plugin.getView().showTipNotification(ResManager.loadKDString("当前列表不支持设置导出模板。", "ExportConfigOperateService_0",
                    "imc-rim-formplugin"), 2000);
            return;
        }
        // Requires the export operation's permission, not this operation's own. The denial is
        // shown and logged.
        if (!checkPermission(OPERATE_TYPE_EXPORT)) {
            String message = String.format(ResManager.loadKDString("无“%s”权限，不能设置导出模板。", "ExportConfigOperateService_1",
                    "imc-rim-formplugin"), getItemName(OPERATE_TYPE_EXPORT));
            plugin.getView().showTipNotification(message, 2000);
            saveOperateLog(getItemName(type), message, null);
            return;
        }
        String exportType = queryType + "_export";
        // A null or blank invoicetype becomes "0", so both cases map to the same configuration.
        String invoiceTypeText = invoiceType == null || StringUtils.isBlank(invoiceType.toString()) ? "0" : invoiceType.toString();
        QFilter filter = new QFilter("configtype", "=", COLUMN_CONFIG).and("querytype", "=", exportType)
                .and("invoicetype", "=", invoiceTypeText);
        // queryOne on the three keys returns at most one row, or null when none exists.
        DynamicObject config = QueryServiceHelper.queryOne(CONFIG_FORM, "id", new QFilter[]{filter});
        BillShowParameter param = new BillShowParameter();
        param.setFormId(CONFIG_FORM);
        // Opens the existing configuration by its pk. Otherwise the custom parameters preset the
        // keys of a new configuration.
        if (config != null) {
            param.setPkId(config.get("id"));
        } else {
            param.setCustomParam("configtype", COLUMN_CONFIG);
            param.setCustomParam("querytype", exportType);
            param.setCustomParam("invoicetype", invoiceTypeText);
        }
        param.setCaption(getItemName(type));
        param.getOpenStyle().setShowType(ShowType.Modal);
        // Closing the form calls back the plugin with this type as the action id.
        param.setCloseCallBack(new CloseCallBack(plugin, type));
        plugin.getView().showForm(param);
    }
}
