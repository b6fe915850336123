/*
 * Re-checks each selected invoice with the tax authority, one at a time, and reports how many
 * passed and why the others failed. operate reloads the selected rows and hands each to check. A
 * null return counts as a pass; any text is a failure reason, shown with the invoice's code and
 * number. Each request carries the invoice's org and serial number in businessParam.
 */
package kd.imc.rim.formplugin.query.operate;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票查验：所选发票逐张到税局重新查验，查验结果随发票保存；结果按成功、失败张数及失败原因显示
 */
public class CheckOperateService extends InvoiceOperateService {

    public CheckOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        ListSelectedRowCollection selected = ((IListView) plugin.getView()).getSelectedRows();
        if (selected == null || selected.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "CheckOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        InvoiceCollectService collectService = new InvoiceCollectService();
        StringBuilder failMessage = new StringBuilder();
        int success = 0;
        int fail = 0;
        // Invoices rejected inside check before any remote call are counted as failures too. So
        // success plus fail always equals the number of rows this query returns, and that sum is
        // what the log records.
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice",
                "serial_no,invoice_code,invoice_no,invoice_type,invoice_date,invoice_amount,total_amount,check_code,org_id",
                new QFilter[]{new QFilter("id", "in", selected.getPrimaryKeyValues())})) {
            String codeNo = CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoice_code"), invoice.getString("invoice_no"));
            String reason = check(collectService, invoice);
            if (reason == null) {
                success++;
            } else {
                fail++;
                failMessage.append(String.format(ResManager.loadKDString("发票%1$s查验失败：%2$s", "CheckOperateService_1",
                        "imc-rim-formplugin"), codeNo, reason)).append(ViewUtil.LINE_SEPARATOR);
            }
        }
        saveOperateLog(getItemName(type), String.format(ResManager.loadKDString("操作发票%1$s张", "InvoiceOperateService_53",
                "imc-rim-formplugin"), success + fail), null);
        ViewUtil.showMessage(plugin, getItemName(type), failMessage.toString(), success, fail);
        BillList billList = plugin.getControl("billlistap");
        // The list is refreshed but the selection is not cleared, so the same invoices stay
        // selected afterwards.
        billList.refresh();
    }

    /** 查验一张发票，通过时返回 null，否则返回原因 */
    private static String check(InvoiceCollectService collectService, DynamicObject invoice) {
        // Type and date are validated first, so an unsupported type or a missing date fails with a
        // fixed message and no request is sent.
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type"));
        if (!InputInvoiceTypeEnum.needCheck(invoiceType)) {
            return ResManager.loadKDString("该发票类型不支持查验", "CheckOperateService_2", "imc-rim-formplugin");
        }
        if (invoice.getDate("invoice_date") == null) {
            return ResManager.loadKDString("开票日期为空", "CheckOperateService_3", "imc-rim-formplugin");
        }
        // 数电票按价税合计查验，其余按不含税金额
        BigDecimal amount = InputInvoiceTypeEnum.isEleInvoice(invoiceType) ? invoice.getBigDecimal("total_amount")
                : invoice.getBigDecimal("invoice_amount");
        String checkCode = invoice.getString("check_code");
        // Only the last six characters of the check code are sent. A 20-character code ending in
        // 123456 is sent as 123456. A code of six or fewer characters, or null, is sent unchanged.
        if (checkCode != null && checkCode.length() > 6) {
            checkCode = checkCode.substring(checkCode.length() - 6);
        }
        JSONObject businessParam = new JSONObject();
        businessParam.put("orgId", invoice.getLong("org_id"));
        businessParam.put("serialNo", invoice.getString("serial_no"));
        businessParam.put("needUserRelation", "0");
        JSONObject result = collectService.checkInvoice(invoice.getString("invoice_code"), invoice.getString("invoice_no"),
                invoiceType, DateUtils.format(invoice.getDate("invoice_date")), amount, checkCode, businessParam);
        if (ResultContant.isSuccess(result)) {
            return null;
        }
        // The reason prefers the result's description and falls back to errcode when the
        // description is empty. A null result gets a fixed no-result message.
        return result == null ? ResManager.loadKDString("查验无结果", "CheckOperateService_4", "imc-rim-formplugin")
                : StringUtils.defaultIfEmpty(result.getString("description"), result.getString("errcode"));
    }
}
