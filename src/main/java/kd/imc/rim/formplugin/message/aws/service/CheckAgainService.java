/*
 * Re-verifies a batch of invoices for one expense bill. checkAgain turns each CheckInvoiceData
 * into a parameter map via checkMustField and drops entries that lack required values. It then
 * calls FpzsService.check once per remaining invoice, in list order, and gathers at most one JSON
 * object per invoice into the success result.
 */
package kd.imc.rim.formplugin.message.aws.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.fpzs.FpzsService;
import kd.imc.rim.formplugin.message.aws.constant.ResultCodeEnum;
import kd.imc.rim.formplugin.message.aws.model.AwsApiResult;
import kd.imc.rim.formplugin.message.aws.model.CheckAgainRequest;
import kd.imc.rim.formplugin.message.aws.model.CheckInvoiceData;

public class CheckAgainService {
    private static Log logger = LogFactory.getLog(CheckAgainService.class);
    private static ThreadPool threadPool;

    public AwsApiResult checkAgain(CheckAgainRequest request) {
        List<CheckInvoiceData> invoiceData = request.getInvoiceData();
        // Both an empty input list and a list where every entry is dropped give the same
        // DATA_EMPTY failure.
        if (CollectionUtils.isEmpty(invoiceData)) {
            return AwsApiResult.fail(ResultCodeEnum.DATA_EMPTY);
        }

        List<Map<String, Object>> invoiceToCheck = new ArrayList<>(invoiceData.size());
        for (CheckInvoiceData data : invoiceData) {
            Map<String, Object> invoice = new HashMap<>(8);
            boolean isPass = checkMustField(data, invoice);
            if (!isPass) {
                continue;
            }
            // Every invoice is tagged with the same bill id, taken from the request's expenseId.
            invoice.put("billId", request.getExpenseId());
            invoiceToCheck.add(invoice);
        }

        if (CollectionUtils.isEmpty(invoiceToCheck)) {
            return AwsApiResult.fail(ResultCodeEnum.DATA_EMPTY);
        }
        List<JSONObject> checkResults = new ArrayList<>(invoiceToCheck.size());
        FpzsService fpzsService = new FpzsService();
        for (Map<String, Object> invoice : invoiceToCheck) {
            JSONObject checkResult = (JSONObject) fpzsService.check(invoice);
            // A failed check is kept whole with the serialNo added, so the caller can match the
            // error to the invoice it sent.
            if (!ResultContant.isSuccess(checkResult)) {
                checkResult.put("serialNo", invoice.get("serialNo"));
                checkResults.add(checkResult);
            } else {
                // On success only the payload goes back: a single object as is, or the first
                // element of an array. A null payload, an empty array or any other type adds
                // nothing, so the returned list can be shorter than the input.
                Object dataObj = checkResult.get("data");
                if (dataObj == null) {
                    continue;
                }
                JSONObject data;
                if (dataObj instanceof JSONObject) {
                    data = (JSONObject) dataObj;
                } else if (dataObj instanceof JSONArray) {
                    JSONArray datas = (JSONArray) dataObj;
                    if (datas.isEmpty()) {
                        continue;
                    }
                    data = datas.getJSONObject(0);
                } else {
                    continue;
                }
                checkResults.add(data);
            }
        }
        return AwsApiResult.success(checkResults);
    }

    private boolean checkMustField(CheckInvoiceData data, Map<String, Object> invoice) {
        String invoiceCode = data.getInvoiceCode();
        String invoiceNo = data.getInvoiceNo();
        String invoiceDate = data.getInvoiceDate();
        String serialNo = data.getSerialNo();
        // invoiceNo, invoiceDate and serialNo must be non-empty, while invoiceCode, totalAmount
        // and invoiceAmount are not checked and may go into the map empty or null.
        if (StringUtils.isEmpty(invoiceNo) || StringUtils.isEmpty(invoiceDate) || StringUtils.isEmpty(serialNo)) {
            return false;
        }
        invoice.put("serialNo", serialNo);
        invoice.put("invoiceCode", invoiceCode);
        invoice.put("invoiceNo", invoiceNo);
        invoice.put("invoiceDate", invoiceDate);
        invoice.put("totalAmount", data.getTotalAmount());
        invoice.put("invoiceAmount", data.getInvoiceAmount());
        return true;
    }
}
