/*
 * Answers a request for a tax number's deduction statistics table for one period. checkParam
 * validates the tax number and requires a yyyyMM period. A DeductService chosen by the number's
 * deduction type then returns either the live table, when the period equals the one the service
 * reports as current, or a stored historical table. transformJson reshapes that result into the
 * API response. If no service exists for the deduction type, the request fails with a parameter
 * error instead.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

public class HistoryStatisticsTableQueryService extends AbstractFpdkService {

    public HistoryStatisticsTableQueryService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqObject) {
        // Runs before any lookup, so an empty or malformed period raises MsgException here; this
        // guarantees taxPeriod is non-null when taxPeriod.equals is called below.
        checkParam(reqObject);
        String taxNo = reqObject.getString("taxNo");
        String taxPeriod = reqObject.getString("taxPeriod");
        String dktype = DeductionConstant.getDkType(taxNo);

        JSONObject result = new JSONObject();
        DeductService deductService = DeductServiceFactory.newInstanceForRecordedHandle(dktype);
        JSONObject resultob = new JSONObject();
        if(deductService != null){
            // The current period is fetched from the service on every call. A request for exactly
            // that period gets the live table built from the whole request, and any other period,
            // earlier or later, gets the stored history for taxNo and taxPeriod.
            String currentTaxperiod = deductService.syncGetTaxperiod(taxNo);
            if(taxPeriod.equals(currentTaxperiod)){
                resultob = deductService.getStatisticTable(reqObject);
            }else{
                resultob = deductService.queryHistoryStatisticsTable(taxNo, taxPeriod);
            }
            result=transformJson(resultob);
        }else{
            // Reached when the factory returns null for the deduction type; the message limits
            // support to tax numbers on two receiving channels.
            return ApiResult.fail(String.format(ResManager.loadKDString("仅支持收票通道为电子发票服务平台和乐企的税号","RimApiHelper_6", "imc-rim-formplugin", new Object[0])), ErrorType.PARAM_ERROR.getCode());
        }

        return RimApiHelper.convertApiResult(result);
    }

    /**
     * 参数校验
     */
    private void checkParam(JSONObject reqObject) {

        String taxNo = reqObject.getString("taxNo");
        checkSmallScaleTaxpayer(taxNo);
        String taxPeriodStr = reqObject.getString("taxPeriod");
        if (StringUtils.isEmpty(taxPeriodStr)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("税款属期不能为空。", "InvoiceDownPlugin_9", "imc-rim-formplugin", new Object[0]));
        }
        if (!DateUtils.matchyyyyMM(taxPeriodStr)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("日期[%1$s]格式错误,正确格式为:%2$s", "ChangeTaxperiodService_6", "imc-rim-formplugin", new Object[0]), taxPeriodStr,"yyyyMM"));
        }
    }

    /**
     * Builds a new object holding only the listed fields under new keys: createTjbbStatus becomes
     * statisticStatus, and each tjInfoArr entry becomes a statistic entry with invoiceType and the
     * three deductible values. All other input keys are dropped. A missing data object or array
     * leaves data or statistic out of the output rather than writing an empty value.
     */
    public JSONObject transformJson(JSONObject original) {
        JSONObject result = new JSONObject();

        // 基础字段
        result.put("description", original.getString("description"));
        result.put("errcode", original.getString("errcode"));
        result.put("success", original.getString("true"));

        // data对象
        JSONObject originalData = original.getJSONObject("data");
        if (originalData != null) {
            JSONObject newData = new JSONObject();
            newData.put("taxPeriod", originalData.getString("taxPeriod"));
            String createTjbbStatus = originalData.getString("createTjbbStatus");
            newData.put("statisticStatus", createTjbbStatus);

            // 处理数组
            JSONArray tjInfoArr = originalData.getJSONArray("tjInfoArr");
            if (tjInfoArr != null) {
                JSONArray statistic = new JSONArray();
                for (int i = 0; i < tjInfoArr.size(); i++) {
                    JSONObject item = tjInfoArr.getJSONObject(i);
                    JSONObject newItem = new JSONObject();

                    // 字段映射
                    newItem.put("invoiceType", item.get("invoiceType"));
                    newItem.put("deductibleNum", item.get("deductibleNum"));
                    newItem.put("deductibleAmount", item.get("deductibleAmount"));
                    newItem.put("deductibleTax", item.get("deductibleTax"));

                    statistic.add(newItem);
                }
                newData.put("statistic", statistic);
            }

            result.put("data", newData);
        }

        return result;
    }
}
