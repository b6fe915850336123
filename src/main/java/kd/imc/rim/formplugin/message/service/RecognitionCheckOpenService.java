/*
 * Runs recognition and checking of invoices through RecognitionCheckAPIService and returns the
 * resulting invoice array as the API data. Before returning, air e-ticket items are stripped
 * according to the request flags. When config rim_apicode_convert is "1", any invoice whose
 * errorCode is not "0000" turns the response into a failure listing each failed invoice. A
 * MsgException keeps its own error code, any other exception maps to "9999", and both return an
 * empty array as data.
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
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.RecognitionCheckAPIService;
import kd.imc.rim.common.utils.ImcConfigUtil;

public class RecognitionCheckOpenService extends AbstractMessageServie {

    private static Log logger = LogFactory.getLog(RecognitionCheckOpenService.class);

    @Override
    public ApiResult doBusiness(Object reqObject) {
        long start = System.currentTimeMillis();
        JSONObject data = JSONObject.parseObject(SerializationUtils.toJsonString(reqObject));
        ApiResult result = null;
        try {
            JSONArray execute = RecognitionCheckAPIService.getInstance().execute(data);
            removeItem(execute, data.getString("needEleTicketItems"), data.getString("resource"));
            // 找到解析失败的发票，用发票代码+发票号码拼接对应错误码
            String errCodeCovertFlag = ImcConfigUtil.getValue("rim_config", "rim_apicode_convert", "0");
            result = "1".equals(errCodeCovertFlag) ? buildResultByInvoiceErrCode(execute): successResult();
            result.setData(execute);
        } catch (MsgException e) {
            result = ApiResult.fail(e.getMessage(), e.getErrorCode());
            result.setData(new JSONArray());
        } catch (Exception e) {
            result = ApiResult.fail(e.getMessage(), "9999");
            result.setData(new JSONArray());
        }

        return result;
    }

    /**
     * Builds one message over all failed invoices and fails with code "0001"; the caller still
     * attaches the full array. Example entry: "发票代码:123 发票号码:456 desc;" with the code part left
     * out when invoiceCode is empty.
     */
    private ApiResult buildResultByInvoiceErrCode(JSONArray invoiceArray) {
        List<JSONObject> failList = new ArrayList<>();
        for (int i = 0 ; i < invoiceArray.size();i++) {
            JSONObject invoice = invoiceArray.getJSONObject(i);
            if (!"0000".equals(invoice.getString("errorCode"))) {
                failList.add(invoice);
            }
        }
        if (failList.isEmpty()) {
            return successResult();
        }
        StringBuilder sb = new StringBuilder();
        for (JSONObject fail:failList) {
            String invoiceCode = fail.getString("invoiceCode");
            String invoiceNo = fail.getString("invoiceNo");
            String desc = fail.getString("description");
            if (StringUtils.isNotEmpty(invoiceCode)) {
                sb.append(ResManager.loadKDString("发票代码", "InvoiceCollectPlugin_41", "imc-rim-formplugin", new Object[0]))
                        .append(":").append(invoiceCode).append(" ");
            }
            sb.append(ResManager.loadKDString("发票号码", "InvoiceCollectPlugin_42", "imc-rim-formplugin", new Object[0]))
                    .append(":").append(invoiceNo).append(" ")
                    .append(desc).append(";");
        }

        return ApiResult.fail(sb.toString(), "0001");
    }

    /**
     * 去除明细item
     * @param needEleTicketItems 是否保留航空电子客票明细：0不保留，其他保留；未传时来源为4则不保留
     */
    private void removeItem(JSONArray invoiceArray, String needEleTicketItems, String resource) {
        // Only air e-ticket invoices are touched. When needEleTicketItems is given, items are
        // removed only for "0". When it is absent, items are removed only when resource is "4".
        // Example: flag "1" keeps items; no flag with resource "4" drops them.
        if (invoiceArray == null || invoiceArray.size() == 0 ) {
            return;
        }
        for (int i = 0 ; i < invoiceArray.size() ; i++) {
            JSONObject invoice = invoiceArray.getJSONObject(i);
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
            if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                if (StringUtils.isNotEmpty(needEleTicketItems)) {
                    if ("0".equals(needEleTicketItems)) {
                        invoice.remove("items");
                    }
                } else {
                    if ("4".equals(resource)) {
                        invoice.remove("items");
                    }
                }
            }
        }
    }
}
