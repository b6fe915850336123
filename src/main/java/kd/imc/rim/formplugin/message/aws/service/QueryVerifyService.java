/*
 * Queries verification results for a company's invoices on one bill through
 * FpzsService.queryVerify and returns the service's data unchanged.
 */
package kd.imc.rim.formplugin.message.aws.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.fpzs.FpzsService;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.formplugin.message.aws.model.AwsApiResult;
import kd.imc.rim.formplugin.message.aws.model.QueryVerifyRequest;

public class QueryVerifyService {

    public AwsApiResult queryVerify(QueryVerifyRequest request) {
        Map<String, Object> param = new HashMap<>();
        // The company list always holds one entry, built from the request's tax number and name.
        List<JSONObject> companyInfo = new ArrayList<>(1);
        JSONObject company = new JSONObject();
        company.put("taxNo", request.getTaxNo());
        company.put("name", request.getCompanyName());
        companyInfo.add(company);

        param.put("companyInfo", companyInfo);
        param.put("resource", "2");

        List<String> serialNos = new ArrayList<>(1);
        String requestSerialNo = request.getSerialNo();
        // With no serial numbers the list sent is empty, while "A,B" becomes two entries, split
        // without trimming.
        if (StringUtils.isNotEmpty(requestSerialNo)) {
            serialNos = Arrays.stream(requestSerialNo.split(",")).collect(Collectors.toList());
        }
        param.put("serialNos", serialNos);
        param.put("billId", request.getBxd_key());

        FpzsService fpzsService = new FpzsService();
        JSONObject result = (JSONObject) fpzsService.queryVerify(param);
        // A failed service result is passed through with its own errcode and description.
        if (!ResultContant.isSuccess(result)) {
            return AwsApiResult.fail(result.getString("errcode"), result.getString("description"));
        }

        // The data value is returned as is, whatever its type, including null.
        return AwsApiResult.success(result.get("data"));
    }
}
