/*
 * Lets the user set one tag on every invoice selected in a list. operate loads the selected
 * invoices and checks permission for their organizations. It then asks for confirmation when any
 * of them already carries a tag, or goes straight to showEdit, and confirmCallBack opens the same
 * dialog on Yes. The modal "rim_edit_tag" form returns the tag text, and closedCallBack, under
 * action id "invoice_tag", writes it to the rows selected at that moment, saves them, logs the
 * count and refreshes the list.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 维护标注
 */
public class EditTagOperateService extends InvoiceOperateService{

    private static Log logger = LogFactory.getLog(EditTagOperateService.class);

    public EditTagOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        ListView view = (ListView) plugin.getView();
        // 选中行
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        // 判空
        if (selectedRows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请先选择发票", "EditTagOperateService_0", "imc-rim-formplugin"));
            return;
        }
        // Only tag and org_id are loaded: the org ids feed the permission check, and the tags
        // decide whether to ask before overwriting.
        QFilter idQF = new QFilter("id","in", selectedRows.getPrimaryKeyValues());
        DynamicObject[] invoiceInfo = BusinessDataServiceHelper.load("rim_invoice", "tag,org_id", new QFilter[]{idQF});

        //权限判断
        long[] orgIds = Arrays.stream(invoiceInfo).mapToLong(m -> m.getLong("org_id")).toArray();
        // tags holds the invoice objects whose tag is non-empty, not the tag strings, and only its
        // length is read, so one tagged invoice among many is enough to trigger the confirmation.
        Object[] tags = Arrays.stream(invoiceInfo)
                .filter(f -> StringUtils.isNotEmpty(f.getString("tag")))
                .toArray();

        // 权限校验
        List<Long> collect = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
        // The Boolean decides between going on and refusing; on refusal the String is shown as a
        // tip when non-empty and is written to the operation log.
        Pair<String, Boolean> permissionPair = checkMustAllPermission(type, collect);
        if (permissionPair.getRight()) {
            if (tags.length > 0) {
                // The confirm uses the same "invoice_tag" id and this plugin, so a Yes comes back
                // through confirmCallBack and opens the editor, while No leaves everything
                // unchanged.
                view.showConfirm(ResManager.loadKDString("所选发票已有标注信息，确认修改？", "EditTagOperateService_1", "imc-rim-formplugin"),
                        "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("invoice_tag", plugin));
            } else {
                showEdit();
            }
        } else {
            /**
             * 用户机构无权限 给予提示
             */
            if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
                plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
            }
            /**
             * 保存权限标记操作
             */
            saveOperateLog(getItemName("invoice_tag"), permissionPair.getLeft(), null);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt){
        String actionId = evt.getActionId();
        if (StringUtils.equals(actionId, "invoice_tag")) {
            // A null return means the dialog closed without giving a tag, so nothing is loaded or
            // saved.
            if (evt.getReturnData() == null) {
                return;
            }
            String tag = (String)evt.getReturnData();
            logger.info("【维护标注】，tag：{}", tag);

            // The selection is read again here rather than kept from operate, so the update
            // applies to whatever rows are selected when the dialog closes.
            ListView view = (ListView) plugin.getView();
            // 选中行
            ListSelectedRowCollection selectedRows = view.getSelectedRows();
            logger.info("【维护标注】，选择的ids：{}", selectedRows.getPrimaryKeyValues());
            QFilter idQF = new QFilter("id","in", selectedRows.getPrimaryKeyValues());
            DynamicObject[] invoiceInfo = BusinessDataServiceHelper.load("rim_invoice", "serial_no,tag", new QFilter[]{idQF});

            // Every loaded invoice gets the same tag, overwriting any earlier value.
            for(DynamicObject invoice : invoiceInfo){
                invoice.set("tag", tag);
            }

            // 保存业务数据
            SaveServiceHelper.save(invoiceInfo);
            // 保存标记操作
            saveOperateLog(getItemName("invoice_tag"),
                    String.format(ResManager.loadKDString("操作发票%1$s张", "InvoiceOperateService_53", "imc-rim-formplugin"),
                            invoiceInfo.length),
            null);

            // The log counts invoiceInfo.length, the rows actually loaded, and the refresh makes
            // the list show the new tags.
            view.refresh();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt){
        if (MessageBoxResult.Yes == evt.getResult()) {
            showEdit();
        }
    }

    /**
     * Opens the "rim_edit_tag" form modally; its close callback id "invoice_tag" is what
     * closedCallBack matches, so the two strings must stay equal.
     */
    private void showEdit(){
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("rim_edit_tag");
        fsp.setCloseCallBack(new CloseCallBack(plugin, "invoice_tag"));
        // 设置表单位置为模态框弹出
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // 显示表单
        plugin.getView().showForm(fsp);
    }
}
