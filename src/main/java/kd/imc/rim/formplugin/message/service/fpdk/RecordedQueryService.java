/*
 * Requires a non-empty invoices array, picks the recording channel from the tax number's deduction
 * type, and passes the whole request unchanged to queryRecorded; no local lookup or per-invoice
 * check is made.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

/**
 * 入账状态查询：the ledger state ("入账") the tax platform holds for the given invoices
 * ({invoices:[{serialNo}]}).
 */
public class RecordedQueryService extends AbstractFpdkService {

    public RecordedQueryService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqJson) {
        JSONArray invoices = reqJson.getJSONArray("invoices");
        if (CollectionUtils.isEmpty(invoices)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("发票数据不能为空", "RecordedQueryService_0", "imc-rim-formplugin"));
        }
        // Only channels that newInstanceForRecordedHandle supports give an instance. For any other
        // channel a failed result with a parameter error code is returned, whereas missing
        // invoices throw MsgException.
        DeductService deductService = DeductServiceFactory.newInstanceForRecordedHandle(DeductionConstant.getDkType(reqJson.getString("taxNo")));
        if (deductService == null) {
            return ApiResult.fail(ResManager.loadKDString("仅支持收票通道为电子发票服务平台和乐企的税号", "RecordedQueryService_1", "imc-rim-formplugin"),
                    ErrorType.PARAM_ERROR.getCode());
        }
        return RimApiHelper.convertApiResult(deductService.queryRecorded(reqJson));
    }
}
