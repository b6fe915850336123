/*
 * Each bill of the request is mapped to an ExpenseDTO and handed to ExpenseService.save, one call
 * per bill. Only MsgException becomes a fail entry; any other exception leaves the loop and ends
 * the whole request. The success/fail summary is built the same way as in
 * AbstractMessageServie.eachItem, with bxdKey in place of serialNo.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * 发票云同步报销单：请求为报销单数组 [{bxdKey, billnumber, billType, status, creatorName, orgId,
 * invoiceData: [{serialNo, useAmount}]}]，每张报销单按发票云来源（resource 2）保存报销单及其发票关联，
 * 发票主表的报销状态和单号随之更新。没有 invoiceData 的报销单只更新状态，保留原关联。
 * 返回 data {success: [bxdKey], fail: [{bxdKey, description}]}。
 */
public class AwsSyncExpenseOpenService extends AbstractMessageServie {

    private static final Log LOGGER = LogFactory.getLog(AwsSyncExpenseOpenService.class);

    /** 发票云来的报销单来源 */
    private static final String AWS_RESOURCE = "2";

    @Override
    public ApiResult doBusiness(Object reqObject) {
        // Whatever object the dispatcher hands over is serialized to JSON and re-read as an array.
        // Null, or an empty array, is answered with PARAM_NULL before any save.
        JSONArray bills = reqObject == null ? null : JSONArray.parseArray(SerializationUtils.toJsonString(reqObject));
        if (bills == null || bills.isEmpty()) {
            return ApiResult.fail(ErrorType.PARAM_NULL.getName(), ErrorType.PARAM_NULL.getCode());
        }
        ExpenseService expenseService = new ExpenseService();
        List<String> success = new ArrayList<>(bills.size());
        List<JSONObject> fail = new ArrayList<>(2);
        for (int i = 0; i < bills.size(); i++) {
            JSONObject bill = bills.getJSONObject(i);
            // A null element still goes through save with an empty ExpenseDTO, and its success or
            // fail entry then carries a null bxdKey.
            String bxdKey = bill == null ? null : bill.getString("bxdKey");
            try {
                expenseService.save(toExpense(bill));
                success.add(bxdKey);
            } catch (MsgException e) {
                LOGGER.info("同步报销单失败" + bxdKey + "：" + e.getMessage());
                JSONObject item = new JSONObject();
                item.put("bxdKey", bxdKey);
                item.put("description", e.getMessage());
                fail.add(item);
            }
        }
        JSONObject data = new JSONObject();
        data.put("success", success);
        data.put("fail", fail);
        // Partial failure still returns success; only when no bill was saved does the result
        // become a failure, with the data still attached.
        ApiResult result = success.isEmpty()
                ? ApiResult.fail(ResManager.loadKDString("报销单同步失败", "AwsSyncExpenseOpenService_0", "imc-rim-common"),
                        MsgException.DEFAULT_ERROR_CODE)
                : successResult();
        result.setData(data);
        return result;
    }

    /**
     * Copies the request fields onto the DTO and always marks the source as AWS_RESOURCE.
     */
    private static ExpenseDTO toExpense(JSONObject bill) {
        ExpenseDTO dto = new ExpenseDTO();
        if (bill == null) {
            return dto;
        }
        dto.setExpenseId(bill.getString("bxdKey"));
        dto.setExpenseNum(bill.getString("billnumber"));
        dto.setExpenseType(bill.getString("billType"));
        dto.setStatus(bill.getString("status"));
        dto.setCreatorName(bill.getString("creatorName"));
        // getLong on a missing orgId gives null, which is passed on unchanged.
        dto.setOrgId(bill.getLong("orgId"));
        dto.setResource(AWS_RESOURCE);
        JSONArray invoiceData = bill.getJSONArray("invoiceData");
        // A missing invoiceData leaves the invoice list unset, which is the status-only case,
        // while an empty array sets an empty list. Entries that are null or lack a serialNo are
        // dropped; for example, [{serialNo:'A'},{useAmount:5}] keeps only A.
        if (invoiceData != null) {
            List<ExpenseInvoiceDTO> invoices = new ArrayList<>(invoiceData.size());
            for (int i = 0; i < invoiceData.size(); i++) {
                JSONObject item = invoiceData.getJSONObject(i);
                if (item != null && StringUtils.isNotBlank(item.getString("serialNo"))) {
                    ExpenseInvoiceDTO invoice = new ExpenseInvoiceDTO();
                    invoice.setSerialNo(item.getString("serialNo"));
                    invoice.setUseAmount(item.getBigDecimal("useAmount"));
                    invoices.add(invoice);
                }
            }
            dto.setInvoiceList(invoices);
        }
        return dto;
    }
}
