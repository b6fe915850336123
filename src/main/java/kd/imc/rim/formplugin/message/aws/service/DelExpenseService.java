/*
 * Deletes invoice links through FpzsService.delete, either for a whole bill or for one entry of
 * it. Both methods check their ids first and build a small parameter map. A failed service result
 * becomes a failure carrying the service's own errcode and description.
 */
package kd.imc.rim.formplugin.message.aws.service;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.fpzs.FpzsService;
import kd.imc.rim.formplugin.message.aws.constant.ResultCodeEnum;
import kd.imc.rim.formplugin.message.aws.model.AwsApiResult;
import kd.imc.rim.formplugin.message.aws.model.DelEntryRequest;
import kd.imc.rim.formplugin.message.aws.model.DelExpenseRequest;

public class DelExpenseService {

    public AwsApiResult delExpense(DelExpenseRequest request) {
        String billId = request.getBxdKey();
        if (StringUtils.isEmpty(billId)) {
            return AwsApiResult.fail(ResultCodeEnum.BILLID_EMPTY);
        }
        Map<String, Object> param = new HashMap<>(2);
        // Deletion by bill sends the request's resource along with the bill id, and no entry id.
        param.put("billId", billId);
        param.put("resource", request.getResource());

        FpzsService fpzsService = new FpzsService();
        JSONObject result = (JSONObject) fpzsService.delete(param);
        if (!ResultContant.isSuccess(result)) {
            return AwsApiResult.fail(result.getString("errcode"), result.getString("description"));
        }
        return AwsApiResult.success(null);
    }

    public AwsApiResult delEntry(DelEntryRequest request) {
        String billId = request.getBxdKey();
        if (StringUtils.isEmpty(billId)) {
            return AwsApiResult.fail(ResultCodeEnum.BILLID_EMPTY);
        }
        // The entry id comes from branchid and is required only here; the map sent to delete then
        // holds billId and entryId but no resource.
        String branchId = request.getBranchid();
        if (StringUtils.isEmpty(branchId)) {
            return AwsApiResult.fail(ResultCodeEnum.BRANCH_ID_EMPTY);
        }
        Map<String, Object> param = new HashMap<>(2);
        param.put("billId", billId);
        param.put("entryId", branchId);

        FpzsService fpzsService = new FpzsService();
        JSONObject result = (JSONObject) fpzsService.delete(param);
        if (!ResultContant.isSuccess(result)) {
            return AwsApiResult.fail(result.getString("errcode"), result.getString("description"));
        }
        return AwsApiResult.success(null);
    }
}
