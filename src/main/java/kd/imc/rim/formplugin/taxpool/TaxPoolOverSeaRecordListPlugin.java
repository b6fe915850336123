/*
 * Backs the overseas list that shows only records whose resource is "tax_authority". The reject
 * and cancel toolbar items need exactly one selected row. For that row they load the record and
 * pass its invoice code and number, key, organization id, aws serial and ou numbers, and the
 * chosen operation into the rim_tax_pool_up_statu_pop dialog. When that dialog closes,
 * closedCallBack matches the same key as its action id and shows any returnMsg it sent back.
 * Clicking invoice_no previews the invoice PDF: the rim_invoice_file row is found by tenant number
 * and serial_no and opened in a 1000 by 650 modal.
 */
package kd.imc.rim.formplugin.taxpool;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 票池-海外
 *
 */
public class TaxPoolOverSeaRecordListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        // 仅显示来源为税局的数据
        QFilter resourceFilter = new QFilter("resource", "=", "tax_authority");
        e.getCustomQFilters().add(resourceFilter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Reject and cancel share one path; the item key travels to the dialog as "operation" and
        // only changes the dialog caption here.
        if ("reject".equals(itemKey) || "cancel".equals(itemKey)) {
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            // Zero rows and several rows both fail this check, so the dialog always acts on a
            // single invoice.
            if (selectedRows == null || selectedRows.size() != 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择一行记录再进行操作",
                        "TaxPoolOverSeaRecordListPlugin_0", "imc-rim-formplugin"));
                return;
            }
            Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue,
                    "rim_inv_oversea");
            if (dynamicObject == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("未找到对应的发票记录",
                        "TaxPoolOverSeaRecordListPlugin_3", "imc-rim-formplugin"));
                return;
            }
            Map<String, Object> paramMap = new HashMap<>(6);
            paramMap.put("invoiceCode", dynamicObject.getString("invoice_code"));
            paramMap.put("invoiceNo", dynamicObject.getString("invoice_no"));
            paramMap.put("pkValue", primaryKeyValue);
            DynamicObject orgObj = dynamicObject.getDynamicObject("org");
            // A record without an organization sends an empty string instead of null for orgId.
            paramMap.put("orgId", orgObj != null ? String.valueOf(orgObj.getPkValue()) : "");
            // The dialog's invoiceId and ouNo come from the aws_serial_no and aws_ou_no fields,
            // not from serial_no.
            paramMap.put("invoiceId", dynamicObject.getString("aws_serial_no"));
            paramMap.put("ouNo", dynamicObject.getString("aws_ou_no"));
            paramMap.put("operation", itemKey);
            // Both branches open the same form with the same key; only the caption differs between
            // reject and cancel.
            if ("reject".equals(itemKey)) {
                ViewUtil.openDialog(this, ResManager.loadKDString("发票拒绝", "TaxPoolOverSeaRecordListPlugin_1",
                        "imc-rim-formplugin"), paramMap, "rim_tax_pool_up_statu_pop", "rim_tax_pool_up_statu_pop");
            } else {
                ViewUtil.openDialog(this, ResManager.loadKDString("发票取消", "TaxPoolOverSeaRecordListPlugin_2",
                        "imc-rim-formplugin"), paramMap, "rim_tax_pool_up_statu_pop", "rim_tax_pool_up_statu_pop");
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Only the status dialog's close is handled; other actions are ignored.
        if ("rim_tax_pool_up_statu_pop".equals(actionId)) {
            // The returned data is cast to a map without a check; closing with no data, or with a
            // data map that has no returnMsg, shows nothing.
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                Object returnMsg = returnData.get("returnMsg");
                if (returnMsg != null) {
                    this.getView().showTipNotification(String.valueOf(returnMsg));
                }
            }
        }
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // Only invoice_no links are intercepted; other fields keep the default handling.
        if ("invoice_no".equals(fieldName)) {
            args.setCancel(true);
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRow row = billList.getCurrentSelectedRowInfo();
            DynamicObject overSeaObj = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),
                    "rim_inv_oversea");
            if (overSeaObj == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("未找到对应的海外发票记录",
                        "TaxPoolOverSeaRecordListPlugin_4", "imc-rim-formplugin"));
                return;
            }

            String serialNo = overSeaObj.getString("serial_no");
            // A blank serial number stops here, before any query, because the file lookup matches
            // on serial_no.
            if (StringUtils.isBlank(serialNo)) {
                this.getView().showErrorNotification(ResManager.loadKDString("发票流水号为空，无法预览文件",
                        "TaxPoolOverSeaRecordListPlugin_5", "imc-rim-formplugin"));
                return;
            }

            // Matching on both tenant number and serial_no ties the file row to the current
            // tenant.
            String tenantNo = TenantUtils.getTenantNo();
            QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
            QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
            DynamicObject invoiceFileObj = QueryServiceHelper.queryOne("rim_invoice_file", "pdf_url",
                    new QFilter[]{tenantFilter, serialFilter});
            // Here only the row's existence is checked before opening the preview; pdf_url is
            // passed to the form as read.
            if (invoiceFileObj != null) {
                String pdfUrl = invoiceFileObj.getString("pdf_url");

                // 界面参数传递
                Map<String, Object> customParams = new HashMap<>(1);
                // The preview form reads the file location from the custom parameter fileUrl.
                customParams.put("fileUrl", pdfUrl);
                FormShowParameter showParameter = newPage("rim_inv_file_preview", customParams, null);
                showParameter.setCaption(ResManager.loadKDString("文件预览", "InvoiceOverSeaListPlugin_0", "imc-rim-formplugin"));
                getView().showForm(showParameter);
            } else {
                getView().showErrorNotification(ResManager.loadKDString("文件不存在", "InvoiceOverSeaListPlugin_1",
                        "imc-rim-formplugin"));
            }
        }
    }

    /**
     * 构建模态弹窗的表单显示参数
     */
    private FormShowParameter newPage(String formId, Map<String, Object> customParams, String callBackId) {
        // Builds a modal form with its title shown at a fixed inline size of 1000 by 650. Because
        // the only call passes a null callBackId, no close callback is attached to the preview.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss style = new StyleCss();
        style.setWidth("1000");
        style.setHeight("650");
        showParameter.getOpenStyle().setInlineStyleCss(style);
        if (StringUtils.isNotEmpty(callBackId)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
            showParameter.setCloseCallBack(closeCallBack);
        }
        return showParameter;
    }
}
