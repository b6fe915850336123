/*
 * Base for the tax deduction message handlers: newInstance maps a message type string to a
 * concrete subclass, and doBusiness runs the shared request pipeline around the subclass's
 * getResult. doBusiness serializes the request, requires a tax number, resolves the organisation
 * and writes both back into the parameters, then removes batchNo, taskNo and asyncFlag from the
 * returned data according to the type. The type field, set by subclass constructors, drives that
 * cleanup and the choice of async query service. The remaining helpers give subclasses
 * deduction-service lookup, task and batch numbers with generated fallbacks, and checks that throw
 * MsgException.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.AsyncDeductQueryService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.impl.AsyncInvoiceDownQueryServiceImpl;
import kd.imc.rim.common.invoice.deduction.impl.AsyncSelectQueryServiceImpl;
import kd.imc.rim.common.invoice.deduction.impl.AsyncStatisticConfirmQueryServiceImpl;
import kd.imc.rim.common.invoice.deduction.impl.AsyncStatisticCreateQueryServiceImpl;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

public abstract class AbstractFpdkService {

    /**
     * Shared logger; doBusiness writes the full request JSON and the final result JSON through it.
     */
    private static Log LOGGER = LogFactory.getLog(AbstractFpdkService.class);


    /**
     * Message type this instance was created for, one of the MSG_ constants below; doBusiness
     * compares it to decide which keys to strip from the response.
     */
    protected String type;


    /**
     * Switching on a String throws NullPointerException for a null type, while an unknown type
     * returns null, so callers must check the result. Five query types share
     * FpdkAsyncDeductQueryService, which gets its concrete query service from
     * getAsyncDeductQueryService.
     */
    public static AbstractFpdkService newInstance(String type) {
        switch (type) {
            case MSG_TAX_LOGIN:
                return new TaxLoginService(type);
            case MSG_TAXPERIOD_QUERY:
                return new DqtjcxService(type);
            case MSG_TAXPERIOD_CHANGE:
                return new ChangeTaxperiodService(type);
            case MSG_STATISTIC_QUERY:
                return new StatisticQueryService(type);
            case MSG_STATISTIC_CREATE:
                return new DktjbbService(type);
            case MSG_STATISTIC_CREATE_QUERY:
            case MSG_STATISTIC_CONFIRM_QUERY:
                case MSG_INVOICE_DOWN_QUERY:
                case MSG_SELECT_QUERY:
                case MSG_INVOICE_READY_SELECT_CONFIRM_QUERY:
                    return new FpdkAsyncDeductQueryService(type);
                case MSG_STATISTIC_CONFIRM:
                    return new GxConfirmService(type);
                case MSG_INVOICE_SELECT:
                    return new GxInvoiceService(type);
                case MSG_INVOICE_DOWN:
                    return new InvoiceTableDownService(type);
                case MSG_INVOICE_READY_SELECT:
                    return new ReadySelectService(type);
                case MSG_INVOICE_READY_SELECT_CONFIRM:
                    return new ReadySelectConfirmService(type);
                case MSG_INVOICE_RECORDED:
                    return new RecordedInvoiceService(type);
                case MSG_INVOICE_RECORDED_QUERY:
                    return new RecordedQueryService(type);
                case MSG_INVOICE_EXPORT_REBATE_STATISTIC_QUERY:
                    return new ExportRebateStatisticQueryService(type);
                case MSG_INVOICE_HISTORY_TAX_PERIOD_STATISTIC_QUERY:
                    return new HistoryStatisticsTableQueryService(type);
                default:
                    return null;
        }

    }

    public ApiResult doBusiness(Object reqObject) {
        ApiResult result = null;
        // The request is turned into JSON first, so maps and beans are both read through the same
        // JSONObject accessors below.
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("抵扣请求参数：" + json);
        if (StringUtils.isEmpty(json)) {
            return ApiResult.fail(ErrorType.PARAM_NULL.getName(), ErrorType.PARAM_NULL.getCode());
        }
        JSONObject param = JSONObject.parseObject(json);
        if (ObjectUtils.isEmpty(param)) {
            return ApiResult.fail(ErrorType.PARAM_NULL.getName(), ErrorType.PARAM_NULL.getCode());
        }
        // The camelCase key wins, and tax_no is only a fallback; for example {"tax_no":"A1"}
        // yields A1, but {"taxNo":"B2","tax_no":"A1"} yields B2.
        String taxNo = param.getString("taxNo");
        if (StringUtils.isEmpty(taxNo)) {
            taxNo = param.getString("tax_no");
        }

        // A tax number of exactly 20 characters passes and 21 is rejected; both failures return
        // PARAM_ERROR instead of throwing.
        if (StringUtils.isEmpty(taxNo)) {
            return ApiResult.fail(ResManager.loadKDString("税号不能为空", "AbstractFpdkService_7", "imc-rim-formplugin"), ErrorType.PARAM_ERROR.getCode());
        } else if (taxNo.length() > 20) {
            return ApiResult.fail(ResManager.loadKDString("税号不合规,请检查。", "AbstractFpdkService_8", "imc-rim-formplugin"), ErrorType.PARAM_ERROR.getCode());
        }

        // The organisation is looked up by orgNumber or tax number; a result of zero or less falls
        // back to the organisation of the current request context.
        Long orgId = TenantUtils.getOrgByNumberOrTaxNo(param.getString("orgNumber"), taxNo);
        if (orgId <= 0L) {
            orgId = RequestContext.get().getOrgId();
        }

        // This overwrites any orgId the caller sent, so handlers always see the resolved
        // organisation. The tax number goes under "taxNo", the key the handlers read.
        param.put("orgId", orgId);
        param.put("taxNo", taxNo);
        // MsgException thrown by the check helpers inside getResult is not caught here, so it
        // reaches the caller of doBusiness.
        result = getResult(param);

        /**
         * 将返回数据中batchNo、taskNo处理一下
         * batchNo一律去掉；异步任务查询类请求去掉taskNo和asyncFlag
         * 其余请求只有异步才保留taskNo
         */
        if (result != null && result.getData() != null) {
            // Round-tripping through JSON gives a detached JSONObject whatever type the data has;
            // DisableCircularReferenceDetect writes repeated objects out in full rather than as
            // $ref markers. Data that parses to an array or a scalar is left unchanged.
            String dataStr = JSON.toJSONString(result.getData(), SerializerFeature.DisableCircularReferenceDetect);
            Object object = JSON.parse(dataStr);
            if (object instanceof JSONObject) {
                JSONObject data = (JSONObject) object;
                data.remove("batchNo");
                // The five async-query types lose both taskNo and asyncFlag. Every other type
                // keeps taskNo only when asyncFlag is "1", and asyncFlag itself is kept.
                if (MSG_SELECT_QUERY.equals(type) || MSG_STATISTIC_CREATE_QUERY.equals(type)
                    || MSG_STATISTIC_CONFIRM_QUERY.equals(type) || MSG_INVOICE_READY_SELECT_CONFIRM_QUERY.equals(type)
                    || MSG_INVOICE_DOWN_QUERY.equals(type)) {
                    data.remove("taskNo");
                    data.remove("asyncFlag");
                } else if (!"1".equals(data.getString("asyncFlag"))) {
                    // 只有异步才有任务号taskNo
                    data.remove("taskNo");
                }
                result.setData(data);
            }
        }

        LOGGER.info("抵扣请求结果：{}", JSONObject.toJSONString(result));
        return result;
    }

    /**
     * The deduction channel comes from the tax number. An orgId that is null or below 1 falls back
     * to the request context organisation before the factory call.
     */
    protected DeductService getDeductService(String taxNo, Long orgId) {

        String dkType = DeductionConstant.getDkType(taxNo);
        if (orgId == null || orgId < 1) {
            orgId = RequestContext.get().getOrgId();
        }
        return DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
    }

    /**
     * Receives the parameters after doBusiness has set orgId and taxNo; a null return skips the
     * response cleanup.
     */
    public abstract ApiResult getResult(JSONObject reqJson);

    /**
     * 获取或者构建一个taskNo
     */
    protected String getTaskNo(JSONObject result) {
        // Reads result.data.taskNo. A null result, empty data or empty taskNo all produce a new
        // UUID, so repeated calls without a stored value give different numbers.
        return Optional.ofNullable(result)
            .map(s -> s.getJSONObject("data"))
            .filter(j -> !ObjectUtils.isEmpty(j))
            .map(i -> i.getString("taskNo"))
            .filter(StringUtils::isNotEmpty)
            .orElseGet(() -> UUID.randomUUID());
    }

    /**
     * 获取或者构建一个batchNo
     */
    protected String getBatchNo(JSONObject result, String taxNo) {
        // Same lookup as getTaskNo but for batchNo; the fallback is built from the tax number, so
        // callers must pass the tax number of the request.
        return Optional.ofNullable(result)
            .map(s -> s.getJSONObject("data"))
            .filter(j -> !ObjectUtils.isEmpty(j))
            .map(i -> i.getString("batchNo"))
            .filter(StringUtils::isNotEmpty)
            .orElseGet(() -> UUID.getBatchNoByTaxNo(taxNo));
    }

    /**
     * 获取 tjbb任务状态
     */
    protected String getTjbbStatus(JSONObject result) {
        // Returns "" rather than null when the status is absent, so callers can compare it without
        // a null check.
        return getFiledKey(result, "tjbbStatus");
    }

    /**
     * Returns "" for a blank key, a null result, empty data or an empty value; a non-empty value
     * is returned as stored.
     */
    protected String getFiledKey(JSONObject result, String filedKey) {
        if (StringUtils.isBlank(filedKey)) {
            return "";
        }
        return Optional.ofNullable(result)
            .map(s -> s.getJSONObject("data"))
            .filter(j -> !ObjectUtils.isEmpty(j))
            .map(i -> i.getString(filedKey))
            .filter(StringUtils::isNotEmpty)
            .orElse("");
    }

    /**
     * 获取异步任务查询service
     */
    protected AsyncDeductQueryService getAsyncDeductQueryService(String type) {
        // Covers exactly the five types that newInstance routes to FpdkAsyncDeductQueryService.
        // The select query and the ready-select-confirm query share one implementation, and any
        // other type gets null.
        switch (type) {
            case MSG_SELECT_QUERY:
            case MSG_INVOICE_READY_SELECT_CONFIRM_QUERY:
                return new AsyncSelectQueryServiceImpl();
            case MSG_STATISTIC_CREATE_QUERY:
                return new AsyncStatisticCreateQueryServiceImpl();
            case MSG_STATISTIC_CONFIRM_QUERY:
                return new AsyncStatisticConfirmQueryServiceImpl();
            case MSG_INVOICE_DOWN_QUERY:
                return new AsyncInvoiceDownQueryServiceImpl();
            default:
                return null;
        }
    }

    /**
     * Default allowed set is "0" and "1"; for example, value "2" for paramName "asyncFlag" throws
     * with the list "0,1".
     */
    protected void checkValue(String value, String paramName){
        checkValue(value, paramName, new String[]{"0", "1"});
    }

    /**
     * A null or empty value passes, which makes the parameter optional, and a null or empty
     * valueList disables the check; otherwise a value not in the list throws PARAM_ERROR naming
     * the allowed values.
     */
    protected void checkValue(String value, String paramName, String[] valueList){
        if(StringUtils.isNotEmpty(value) && !ObjectUtils.isEmpty(valueList)){
            if(!Arrays.asList(valueList).contains(value)){
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("参数有误，%1$s的可选值为：%2$s。", "AbstractFpdkService_6",
                            "imc-rim-formplugin"), paramName, StringUtils.join(valueList, ",")));
            }
        }
    }

    /**
     * asyncFlag "1" maps to "3", and any other value, including null, maps to "1".
     */
    protected String getHandleStatus(String asyncFlag){
        return "1".equals(asyncFlag) ? "3" : "1";
    }



    /**
     * Throws PARAM_ERROR with the tax number in the message when no organisation is found, so
     * callers always receive a non-empty list.
     */
    protected List<Long> getAllOrgIdByTaxNo(String taxNo){
        List<Long> orgList = TenantUtils.queryChildOrgIdList(taxNo);
        if(ObjectUtils.isEmpty(orgList)){
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("税号“%s”和组织关系不存在，请前往“发票云>基础资料>企业管理>企业信息”中维护。", "AbstractFpdkService_5", "imc-rim-formplugin"), taxNo));
        }
        return orgList;
    }

    /**
     * Throws when the tax number belongs to a small-scale taxpayer, which stops the handler before
     * any deduction call.
     */
    protected void checkSmallScaleTaxpayer(String taxNo) {
        if(TenantUtils.isSmallScaleTaxpayer(taxNo)){
            throw new MsgException(ErrorType.SMALL_SCALE_TAXPAYER_DEDUCT.getCode(),
                ErrorType.SMALL_SCALE_TAXPAYER_DEDUCT.getName());
        }
    }
    protected void checkStatisticsStatus(String taxNo, Long orgId) {
        // Throws STATISTICS_STATUS_LOCKED when DeductionUtils reports true for this tax number and
        // organisation.
        if(DeductionUtils.checkStatisticsStatus(taxNo, orgId)){
            throw new MsgException(ErrorType.STATISTICS_STATUS_LOCKED.getCode(),
                    ErrorType.STATISTICS_STATUS_LOCKED.getName());
        }
    }



    /**
     * These string values are what callers pass as the message type; newInstance, doBusiness and
     * getAsyncDeductQueryService all switch on or compare against them.
     */
    public static final String MSG_TAX_LOGIN = "taxLogin";
    public static final String MSG_TAXPERIOD_QUERY = "taxperiodQuery";
    public static final String MSG_TAXPERIOD_CHANGE = "taxperiodChange";
    public static final String MSG_STATISTIC_QUERY = "statisticQuery";
    public static final String MSG_STATISTIC_CREATE = "statisticCreate";
    public static final String MSG_STATISTIC_CREATE_QUERY = "statisticCreateQuery";
    public static final String MSG_STATISTIC_CONFIRM = "statisticConfirm";
    private static final String MSG_STATISTIC_CONFIRM_QUERY = "statisticConfirmQuery";
    public static final String MSG_INVOICE_SELECT = "invoiceSelect";
    public static final String MSG_SELECT_QUERY = "invoiceSelectQuery";
    public static final String MSG_INVOICE_RECORDED = "invoiceRecorded";
    public static final String MSG_INVOICE_RECORDED_QUERY = "invoiceRecordedQuery";

    public static final String MSG_INVOICE_DOWN = "invoiceDown";
    public static final String MSG_INVOICE_DOWN_QUERY = "invoiceDownQuery";
    public static final String MSG_INVOICE_READY_SELECT = "readySelect";
    public static final String MSG_INVOICE_READY_SELECT_CONFIRM = "readySelectConfirm";
    public static final String MSG_INVOICE_READY_SELECT_CONFIRM_QUERY = "readySelectConfirmQuery";
    public static final String MSG_INVOICE_EXPORT_REBATE_STATISTIC_QUERY = "exportRebateStatisticQuery";
    public static final String MSG_INVOICE_HISTORY_TAX_PERIOD_STATISTIC_QUERY = "histTaxPeriodStatisticQuery";

}
