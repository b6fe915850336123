/*
 * Confirms selected agricultural invoices on the new e-tax platform. The selected ids are
 * reloaded, and the operation permission is required for every distinct org among them. Each row
 * is then either rejected with a reason or queued under its buyer tax number. Each tax-number
 * group goes out as one agricHandleConfirm request through the deduct service for that channel.
 * The platform's per-invoice refusals are folded into the same success and fail counts and
 * message, and the list is cleared and refreshed at the end.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 农产品发票上传确认: agricultural invoices that are not handled yet (status 0) or whose handling
 * failed (3) are confirmed on the new e-tax platform, one request per buyer tax number.
 */
public class AgricHandleConfirmOperateService extends InvoiceOperateService {

    public AgricHandleConfirmOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        ListSelectedRowCollection selected = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selected)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "AgricHandleConfirmOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("rim_invoice",
                "id,serial_no,invoice_code,invoice_no,invoice_date,invoice_type,buyer_tax_no,org,agric_handle_status",
                new QFilter[]{new QFilter("id", "in", selected.getPrimaryKeyValues())});
        // Permission is checked against every selected row, including rows that later fail
        // validation, so one org without rights blocks the whole batch.
        List<Long> orgIds = rows.stream().map(r -> r.getLong("org")).distinct().collect(Collectors.toList());
        Pair<String, Boolean> permission = checkMustAllPermission(type, orgIds);
        if (!permission.getRight()) {
            if (StringUtils.isNotEmpty(permission.getLeft())) {
                plugin.getView().showTipNotification(permission.getLeft(), 2000);
            }
            saveOperateLog(getItemName(type), permission.getLeft(), null);
            return;
        }
        StringBuilder message = new StringBuilder();
        int fail = 0;
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        // The checks run in order, and the first that fails supplies the message: invoice type,
        // then handling status, then the buyer tax number's channel. Status must be "0" or "3";
        // any other value, null included, is rejected.
        for (DynamicObject row : rows) {
            String codeGroup = CommonUtils.getInvoiceCodeNoGroup(row.getString("invoice_code"), row.getString("invoice_no"));
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(row.get("invoice_type"));
            String status = row.getString("agric_handle_status");
            String msg = null;
            if (!InputInvoiceTypeEnum.canSelfproducedAgric(invoiceType)) {
                msg = ResManager.loadKDString("发票：%s不是农产品发票，不能上传确认。", "AgricHandleConfirmOperateService_1", "imc-rim-formplugin");
            } else if (!"0".equals(status) && !"3".equals(status)) {
                msg = ResManager.loadKDString("发票：%s不是未处理或处理失败状态，不能上传确认。", "AgricHandleConfirmOperateService_2", "imc-rim-formplugin");
            } else if (!DeductionConstant.DK_TYPE_NEW_ETAX.equals(DeductionConstant.getDkType(row.getString("buyer_tax_no")))) {
                msg = ResManager.loadKDString("发票：%s的收票通道非新电子平台，不支持上传确认。", "AgricHandleConfirmOperateService_3", "imc-rim-formplugin");
            }
            if (msg != null) {
                fail++;
                message.append(String.format(msg, codeGroup)).append(ViewUtil.LINE_SEPARATOR);
            } else {
                // LinkedHashMap keeps groups in the order their first invoice appears. For
                // example, rows with tax numbers A, B, A give two requests: A with two invoices,
                // then B with one.
                groups.computeIfAbsent(row.getString("buyer_tax_no"), k -> new ArrayList<>()).add(row);
            }
        }
        int success = 0;
        for (Map.Entry<String, List<DynamicObject>> group : groups.entrySet()) {
            String taxNo = group.getKey();
            // The request's org comes from the group's first invoice. Other invoices in the group
            // are sent under this org even if their own org differs.
            Long orgId = group.getValue().get(0).getLong("org");
            JSONArray invoices = new JSONArray();
            for (DynamicObject row : group.getValue()) {
                JSONObject invoice = new JSONObject();
                invoice.put("serial_no", row.getString("serial_no"));
                invoice.put("invoice_code", row.getString("invoice_code"));
                invoice.put("invoice_no", row.getString("invoice_no"));
                invoice.put("invoice_date", DateUtils.format(row.getDate("invoice_date")));
                invoices.add(invoice);
            }
            JSONObject req = new JSONObject();
            req.put("taxNo", taxNo);
            req.put("orgId", orgId);
            req.put("invoices", invoices);
            DeductService deductService = DeductServiceFactory.newInstanceForDeduct(DeductionConstant.DK_TYPE_NEW_ETAX, orgId);
            // A missing deduct service gives a null result, for which the failure message below
            // prints an empty description.
            JSONObject result = deductService == null ? null : deductService.agricHandleConfirm(req);
            if (ResultContant.isSuccess(result)) {
                // On success, only the invoices listed under data.fail are refused. For example, 5
                // sent with 2 in fail adds 3 to success and 2 to fail. Each refusal adds its
                // serial number and description to the message.
                JSONArray refused = result.getJSONObject("data").getJSONArray("fail");
                int refusedNum = refused == null ? 0 : refused.size();
                success += invoices.size() - refusedNum;
                fail += refusedNum;
                for (int i = 0; i < refusedNum; i++) {
                    message.append(String.format(ResManager.loadKDString("发票：%1$s，%2$s", "AgricHandleConfirmOperateService_5", "imc-rim-formplugin"),
                            refused.getJSONObject(i).getString("serial_no"), refused.getJSONObject(i).getString("description"))).append(ViewUtil.LINE_SEPARATOR);
                }
            } else {
                // A failed call counts every invoice in the group as failed and writes one message
                // for the tax number, not one per invoice.
                fail += invoices.size();
                message.append(String.format(ResManager.loadKDString("税号：%1$s，%2$s", "AgricHandleConfirmOperateService_4", "imc-rim-formplugin"), taxNo,
                        result == null ? "" : result.getString("description"))).append(ViewUtil.LINE_SEPARATOR);
            }
        }
        ViewUtil.showMessage(plugin, getItemName(type), message.toString(), success, fail);
        // The logged count covers every reloaded row, rejected ones included.
        saveOperateLog(getItemName(type), String.format(ResManager.loadKDString("操作发票%1$s张", "InvoiceOperateService_53", "imc-rim-formplugin"), rows.size()), null);
        BillList billList = plugin.getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }
}
