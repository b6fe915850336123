/*
 * Looks up stored invoice data by one or more serial numbers taken from the request's fid and
 * returns the service's data array.
 */
package kd.imc.rim.formplugin.message.aws.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.fpzs.FpzsService;
import kd.imc.rim.formplugin.message.aws.constant.ResultCodeEnum;
import kd.imc.rim.formplugin.message.aws.model.AwsApiResult;
import kd.imc.rim.formplugin.message.aws.model.QueryDataRequest;

public class QueryDataService {

    public AwsApiResult queryData(QueryDataRequest request) {
        String serialNo = request.getFid();
        if (StringUtils.isEmpty(serialNo)) {
            return AwsApiResult.fail(ResultCodeEnum.SERIALNO_EMPTY);
        }
        // The fid is split on commas with no trimming, so "A,B" queries two serial numbers and "A,
        // B" queries "A" and " B".
        List<String> serialNos = Arrays.asList(serialNo.split(","));
        FpzsService fpzsService = new FpzsService();
        JSONObject result = (JSONObject) fpzsService.query(serialNos,"2");


        if (!ResultContant.isSuccess(result)) {
            return AwsApiResult.fail(result.getString("errcode"), result.getString("description"));
        }
        JSONArray datas = result.getJSONArray("data");
        // Only a missing data array fails; an empty array still returns success.
        if (datas == null) {
            return AwsApiResult.fail(ResultCodeEnum.DATA_EMPTY);
        }
        return AwsApiResult.success(datas);
    }
}
