/*
 * Backs the overseas invoice pool list. setFilter shows only rim_inv_oversea records whose delete
 * field is "1", the value the collection list's collect_to_poll item writes. A click on invoice_no
 * loads that record and looks up its rim_invoice_file row by the current tenant number and the
 * record's serial_no. It then opens the PDF URL in a modal preview form, or shows an error if the
 * record, the file row or its URL is missing.
 */
package kd.imc.rim.formplugin.taxpool;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 票池-海外
 *
 */
public class InvoicePoolOverSeaRecordListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        // Records that have not been collected keep another delete value and never appear here.
        QFilter delFilter = new QFilter("delete", "=", "1");
        e.getCustomQFilters().add(delFilter);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // Links on other fields keep the default behaviour, because the click is only cancelled
        // for invoice_no.
        if ("invoice_no".equals(fieldName)) {
            args.setCancel(true);
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRow row = billList.getCurrentSelectedRowInfo();
            DynamicObject overSeaObj = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),
                    "rim_inv_oversea");
            if (overSeaObj == null) {
                getView().showErrorNotification(ResManager.loadKDString("未找到对应的海外发票记录",
                        "InvoicePoolOverSeaRecordListPlugin_0", "imc-rim-formplugin"));
                return;
            }
            // The tenant filter keeps a serial number shared across tenants from matching another
            // tenant's file; queryOne returns a single row, and null when nothing matches.
            String tenantNo = TenantUtils.getTenantNo();
            QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
            QFilter serialFilter = new QFilter("serial_no", "=", overSeaObj.getString("serial_no"));
            DynamicObject invoiceFileObj = QueryServiceHelper.queryOne("rim_invoice_file", "pdf_url",
                    new QFilter[]{tenantFilter, serialFilter});
            // The preview opens only when a file row exists and its pdf_url is non-empty; both
            // other cases end in the "file does not exist" error.
            if (invoiceFileObj != null && StringUtils.isNotEmpty(invoiceFileObj.getString("pdf_url"))) {
                String pdfUrl = invoiceFileObj.getString("pdf_url");

                // 界面参数传递
                Map<String, Object> customParams = new HashMap<>(1);
                // The preview form is given the file location under the key fileUrl.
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
        // Builds a modal form with its title shown and a fixed inline size of 1000 by 650. A close
        // callback is registered only for a non-empty callBackId, and the only call here passes
        // null, so no callback is registered.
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
