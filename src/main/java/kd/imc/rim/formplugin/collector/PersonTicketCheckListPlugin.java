/*
 * Fills the "check_list" entry grid with one row per invoice, taken from the JSON array passed in
 * the custom parameter "personTicketInvoices". Each row shows the invoice's type, code, number,
 * date, amount, check code and check result, and also keeps the invoice's raw JSON. The "edit"
 * operation on the current row, or a hyperlink click on any row, opens the modal form
 * "rim_inv_collect_edit" with that row's JSON and row index. When that form closes with data under
 * action id "editCallback", the returned invoice is written back into the same row. Both the first
 * load and later edits use the same row-filling method.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

public class PersonTicketCheckListPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    @Override
    public void registerListener(EventObject event) {

        // 获取分录下的控件，对这个控件添加超链接监听事件
        EntryGrid entryGrid = this.getView().getControl("check_list");
        // Without this registration, hyperLinkClick would not be called for the hyperlink cells of
        // check_list.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only the "edit" operation is handled here; other operations get only the base behaviour.
        if ("edit".equals(operateKey)) {
            int index = this.getModel().getEntryCurrentRowIndex("check_list");
            // A negative index means no row is focused, so the user is asked to choose one instead
            // of a missing row being read.
            if (index < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据!", "PersonTicketCheckListPlugin_0", "imc-rim-formplugin"));
                return;
            }
            // The row index is passed to the edit page so that the close callback can write its
            // result back into this same row.
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("check_list", index);
            // 获取invoice_josn
            String invoice = dynamicObject.getString("invoice_json");

            // 弹出编辑发票页面
            FormShowParameter showParameter = newEditPage(invoice,index);
            // 打开前端页面
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void afterCreateNewData(EventObject event) {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 获取传入的发票数据
        Object personTicketInvoices = customParams.get("personTicketInvoices");
        // When the parameter is absent, the grid stays empty.
        if (personTicketInvoices == null) {
            return;
        }
        // The parameter's string form must be JSON array text; each element becomes one grid row,
        // in array order.
        JSONArray invoiceArray = JSONObject.parseArray(personTicketInvoices.toString());

        for (int i = 0; i < invoiceArray.size(); i++) {

            JSONObject invoice = invoiceArray.getJSONObject(i);
            // 为每一张发票设置分录值
            int row = this.getModel().createNewEntryRow("check_list");
            setEntityRowInfo(invoice, row);
        }
    }

    /**
     * Copies one invoice JSON object onto a grid row and overwrites the row's displayed fields. It
     * is used both for newly created rows and for rows returned by the edit page.
     */
    private void setEntityRowInfo(JSONObject invoice, int row) {
        // 设置发票类型
        Long typeLong = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        InputInvoiceTypeEnum invoiceType = InputInvoiceTypeEnum.getInvoiceType(typeLong);
        String type = invoiceType == null ? "" : invoiceType.getName();
        this.getModel().setValue("invoicetype", type, row);
        // 设置发票代码
        String invoiceCode = invoice.getString("invoiceCode");
        // A null or empty invoice code is stored as an empty string instead of null.
        this.getModel().setValue("invoicecode", StringUtils.isEmpty(invoiceCode) ? "" : invoiceCode, row);
        // 设置发票号码
        this.getModel().setValue("invoiceno", invoice.getString("invoiceNo"), row);
        // 设置发票日期
        this.getModel().setValue("invoicedate", invoice.getDate("invoiceDate"), row);
        // 设置发票金额
        this.getModel().setValue("invoiceamount", invoice.getString("invoiceAmount"), row);

        // 设置校验码
        this.getModel().setValue("checkcode", invoice.getString("checkCode"), row);

        String checkStatus = invoice.getString("checkStatus");
        // Only the exact string "1" counts as success; any other value, including a missing
        // status, is shown as failure.
        if ("1".equals(checkStatus)) {
            this.getModel().setValue("check_status", ResManager.loadKDString("成功", "InvoiceEditOpenService_3", "imc-rim-formplugin"), row);
            // The description is cleared so that a row refilled after an edit does not keep an
            // earlier failure reason.
            this.getModel().setValue("checkdesc", "", row);
        } else {
            this.getModel().setValue("check_status", ResManager.loadKDString("失败", "SelectInvoiceExcelService_52", "imc-rim-formplugin"), row);
            // 根据错误码获取失败原因
            String desc = CheckContant.getCheckResultDesc(invoice.getString("errcode"));
            if (StringUtils.isEmpty(desc)) {
                desc = invoice.getString("description");
            }
            this.getModel().setValue("checkdesc", desc, row);
        }

        // 设置json
        this.getModel().setValue("invoice_json", invoice, row);

        // This runs after the status block, so a missing serialNo replaces any earlier
        // description, even on a successful check.
        if (StringUtils.isEmpty(invoice.getString("serialNo"))) {
            this.getModel().setValue("checkdesc", ResManager.loadKDString("发票必要字段缺失，请编辑补全", "InvoiceCollectCheckFailPlugin_5", "imc-rim-formplugin"), row);
        }
    }

    /**
     * The custom parameters carry the invoice text and row index to the edit form. The
     * CloseCallBack with action id "editCallback" is what sends the form's close to closedCallBack
     * below.
     */
    private FormShowParameter newEditPage(String invoice, int row) {
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(1);
        customParams.put("invoice", invoice);
        customParams.put("row", row);
        showParameter.setShowTitle(true);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId("rim_inv_collect_edit");

        // 设置弹窗方式页面打开
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // 设置返回值的时候，处理返回值
        CloseCallBack closeCallBack = new CloseCallBack(this, "editCallback");
        showParameter.setCloseCallBack(closeCallBack);

        return showParameter;
    }

    /**
     * Uses the clicked row's index to read the row's JSON, then opens the same edit page as the
     * "edit" operation.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

        // 获取表格值
        DynamicObject dynamicObject = this.getView().getModel()
                .getEntryEntity("check_list").get(hyperLinkClickEvent.getRowIndex());
        // 获取invoice_josn
        String invoice = dynamicObject.getString("invoice_json");

        // 弹出编辑发票页面
        FormShowParameter showParameter = newEditPage(invoice,hyperLinkClickEvent.getRowIndex());
        // 打开前端页面
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        // 获取点击的actionId
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // When the edit page closes without returning data, the row is left unchanged.
        if (returnData != null) {
            // 根据actionId判断是哪个页面的返回，并刷新对应分录行
            if ("editCallback".equals(actionId)) {
                // The return data must be a HashMap holding an Integer under "row" and a
                // JSONObject under "invoice"; any other types make these casts throw.
                HashMap<String,Object> result = (HashMap) returnData;
                int row = (int) result.get("row");
                JSONObject invoice = (JSONObject) result.get("invoice");
                setEntityRowInfo(invoice, row);
            }
        }
    }

    
}
