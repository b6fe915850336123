/*
 * Sends one invoice check to the invoice-cloud leqi_check API and converts its answer into a
 * CheckResult. checkInvoice validates the type and tax number locally and returns error results
 * without calling the API. toCheckResult is static and depends only on the response.
 */
package kd.imc.rim.common.invoice.checknew.impl;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.utils.AwsFpyService;

/**
 * 乐企渠道查验：只能查验开给本企业（购方税号为本企业税号）的发票，发票类型必填。
 */
public class LqCheckService {

    private static final Log LOGGER = LogFactory.getLog(LqCheckService.class);

    /** 乐企查验接口 */
    public static final String API_LEQI_CHECK = "leqi_check";

    public CheckResult checkInvoice(CheckParam param, Long orgId, String taxNo) {
        // A null or zero type is rejected with 1001 before any request is made.
        if (param.getInvoiceType() == null || param.getInvoiceType() == 0L) {
            return new CheckResult("1001", ResManager.loadKDString("乐企查验，发票类型不能为空", "LqCheckService_0", "imc-rim-common"), null);
        }
        if (taxNo == null || taxNo.isEmpty()) {
            return new CheckResult("1002", ResManager.loadKDString("乐企查验，查验组织没有税号", "LqCheckService_1", "imc-rim-common"), null);
        }
        Map<String, Object> body = new HashMap<>(12);
        body.put("taxNo", taxNo);
        // The internal type is sent as the cloud type code.
        body.put("invoiceType", InputInvoiceTypeEnum.getAwsType(param.getInvoiceType()));
        body.put("invoiceCode", param.getInvoiceCode());
        body.put("invoiceNo", param.getInvoiceNo());
        body.put("invoiceDate", param.getInvoiceDate());
        body.put("invoiceAmount", param.getInvoiceAmount());
        body.put("checkCode", param.getCheckCode());
        // etaxInvoiceNo is sent only when it is set.
        if (param.getEtaxInvoiceNo() != null) {
            body.put("etaxInvoiceNo", param.getEtaxInvoiceNo());
        }
        LOGGER.info("乐企查验：" + param);
        // A null orgId is sent as 0.
        JSONObject resp = AwsFpyService.newInstance().postAppJson(API_LEQI_CHECK, orgId == null ? 0L : orgId, body);
        return toCheckResult(resp);
    }

    /** 查验接口的回答转为查验结果，没有回答时为 0005 */
    public static CheckResult toCheckResult(JSONObject resp) {
        if (resp == null) {
            return new CheckResult("0005", CheckContant.getCheckResultDesc("0005"), null);
        }
        String errcode = resp.getString("errcode");
        String desc = resp.getString("description");
        // A blank description is filled from CheckContant by errcode; data is passed through
        // unconverted.
        if (desc == null || desc.isEmpty()) {
            desc = CheckContant.getCheckResultDesc(errcode);
        }
        return new CheckResult(errcode, desc, resp.get("data"));
    }
}
