/*
 * Exposes the /m4 POST endpoints for invoice bill work: getting a user key, saving or caching bill
 * entries, deleting entries, cancelling sign-off, querying and updating bill status, listing
 * invoice types, querying verification, and re-checking with submission. Nearly every handler does
 * two steps in the same order. First ApiParamService checks the typed request, and a failing
 * result is wrapped by AwsOpenApiReultUtils.createReult and returned at once. Otherwise one
 * service method runs, and its AwsApiResult is wrapped the same way. The services are instance
 * fields shared by all calls; SaveBillService backs three endpoints and DelExpenseService two.
 * forexpenseSubmit is the one handler that skips the check step.
 */
package kd.imc.rim.formplugin.message.aws;

import java.io.Serializable;
import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.imc.rim.formplugin.message.aws.model.AwsApiResult;
import kd.imc.rim.formplugin.message.aws.model.CacheBillRequest;
import kd.imc.rim.formplugin.message.aws.model.CheckAgainRequest;
import kd.imc.rim.formplugin.message.aws.model.DelEntryRequest;
import kd.imc.rim.formplugin.message.aws.model.DelExpenseRequest;
import kd.imc.rim.formplugin.message.aws.model.QueryInvoiceTypeRequest;
import kd.imc.rim.formplugin.message.aws.model.QueryVerifyRequest;
import kd.imc.rim.formplugin.message.aws.model.SaveBillRequest;
import kd.imc.rim.formplugin.message.aws.model.StatusQueryRequest;
import kd.imc.rim.formplugin.message.aws.model.UpdateBillRequest;
import kd.imc.rim.formplugin.message.aws.model.UserKeyRequest;
import kd.imc.rim.formplugin.message.aws.service.ApiParamService;
import kd.imc.rim.formplugin.message.aws.service.AwsOpenApiReultUtils;
import kd.imc.rim.formplugin.message.aws.service.CheckAgainService;
import kd.imc.rim.formplugin.message.aws.service.DelExpenseService;
import kd.imc.rim.formplugin.message.aws.service.QueryInvoiceTypeService;
import kd.imc.rim.formplugin.message.aws.service.QueryVerifyService;
import kd.imc.rim.formplugin.message.aws.service.SaveBillService;
import kd.imc.rim.formplugin.message.aws.service.StatusQueryService;
import kd.imc.rim.formplugin.message.aws.service.UserKeyService;

/**
 * 票据服务相关接口。
 * 
 *
 */
@ApiController(value = "imc", desc = "Aws接口兼容")
@ApiMapping(value = "/m4")
public class M4FpzsOpenApiPlugin implements Serializable{

    /**
     * Each service is built once with the plugin and reused by every call.
     */
    private UserKeyService userKeyService = new UserKeyService();
    private SaveBillService saveBillService = new SaveBillService();
    /**
     * Despite its name, this field holds a DelExpenseService, and both delEntry and delExpense go
     * through it.
     */
    private DelExpenseService delEntryService = new DelExpenseService();
    /**
     * check is called with each endpoint's own request type, and its result decides whether the
     * handler goes on.
     */
    private ApiParamService apiParamService = new ApiParamService();
    private CheckAgainService checkAgainService = new CheckAgainService();
    private StatusQueryService statusQueryService = new StatusQueryService();
    private QueryInvoiceTypeService queryInvoiceTypeService = new QueryInvoiceTypeService();
    private QueryVerifyService queryVerifyService = new QueryVerifyService();

    @ApiPostMapping(value = "/fpzs/getUserKey", desc = "获取userKey")
    public CustomApiResult<AwsApiResult> getUserKey(@ApiRequestBody(value = "入参") UserKeyRequest request) {
        // 检查入参，返回错误码
        AwsApiResult checkreuslt = apiParamService.check(request);
        // Returning here means userKeyService never runs for a request that fails the check.
        if ( !checkreuslt.isSuccess() ) {
            return AwsOpenApiReultUtils.createReult(checkreuslt);
        }
        AwsApiResult reuslt = userKeyService.getUserKey(request);
        return AwsOpenApiReultUtils.createReult(reuslt);
    }

    /**
     * 入账并签收
     * @param request
     * @return
     */
    @ApiPostMapping(value = "/fpzs/expense/entry/save", desc = "entrySave")
    public CustomApiResult<AwsApiResult> entrySave(@ApiRequestBody(value = "入参") SaveBillRequest request) {
        // 检查入参，返回错误码
        AwsApiResult checkreuslt = apiParamService.check(request);
        if ( !checkreuslt.isSuccess() ) {
            return AwsOpenApiReultUtils.createReult(checkreuslt);
        }
        // Save goes through saveBillService.saveBill, the same service that handles the cache-only
        // and status-update endpoints.
        AwsApiResult reuslt = saveBillService.saveBill(request);
        return AwsOpenApiReultUtils.createReult(reuslt);
    }

    /**
     * 仅入账
     * @param request
     * @return
     */
    @ApiPostMapping(value = "/fpzs/expense/entry/cache", desc = "entryCache")
    public CustomApiResult<AwsApiResult> entryCache(@ApiRequestBody(value = "入参") CacheBillRequest request) {
        // 检查入参，返回错误码
        AwsApiResult checkreuslt = apiParamService.check(request);
        if ( !checkreuslt.isSuccess() ) {
            return AwsOpenApiReultUtils.createReult(checkreuslt);
        }
        // cacheBill is the cache-only path next to saveBill; both take a request checked by the
        // same ApiParamService.
        AwsApiResult reuslt = saveBillService.cacheBill(request);
        return AwsOpenApiReultUtils.createReult(reuslt);
    }

    /**
     * 删除入账发票记录
      * @param request
     * @return
     */
    @ApiPostMapping(value = "/fpzs/expense/invoice/del/entry", desc = "delEntry")
    public CustomApiResult<AwsApiResult> delEntry(@ApiRequestBody(value = "入参") DelEntryRequest request) {
        // 检查入参，返回错误码
        AwsApiResult checkreuslt = apiParamService.check(request);
        if ( !checkreuslt.isSuccess() ) {
            return AwsOpenApiReultUtils.createReult(checkreuslt);
        }
        // delEntry and delExpense on the same service object back two different endpoints:
        // removing entered invoice records and cancelling sign-off.
        AwsApiResult reuslt = delEntryService.delEntry(request);
        return AwsOpenApiReultUtils.createReult(reuslt);
    }

    /**
     * 查询税票类型接口
     * @param request
     * @return
     */
    @ApiPostMapping(value = "/fpzs/expense/query/invoicetype", desc = "queryInvoiceType")
    public CustomApiResult<AwsApiResult> queryInvoiceType(@ApiRequestBody(value = "入参") QueryInvoiceTypeRequest request) {
        // 检查入参，返回错误码
        AwsApiResult checkreuslt = apiParamService.check(request);
        if ( !checkreuslt.isSuccess() ) {
            return AwsOpenApiReultUtils.createReult(checkreuslt);
        }
        // The request is only used for the parameter check; queryInvoiceType takes no arguments,
        // so nothing from the request body reaches the query.
        AwsApiResult reuslt = queryInvoiceTypeService.queryInvoiceType();
        return AwsOpenApiReultUtils.createReult(reuslt);
    }

    /**
     * 取消签收接口
        * @param request
     * @return
     */
    @ApiPostMapping(value = "/fpzs/expense/invoice/delexpense", desc = "delExpense")
    public CustomApiResult<AwsApiResult> delExpense(@ApiRequestBody(value = "入参") DelExpenseRequest request) {
        // 检查入参，返回错误码
        AwsApiResult checkreuslt = apiParamService.check(request);
        if ( !checkreuslt.isSuccess() ) {
            return AwsOpenApiReultUtils.createReult(checkreuslt);
        }
        // This is the second endpoint served by the DelExpenseService field, this time through
        // delExpense.
        AwsApiResult reuslt = delEntryService.delExpense(request);
        return AwsOpenApiReultUtils.createReult(reuslt);
    }

    /**
     * 报销单状态查询接口
     * @param request
     * @return
     */
    @ApiPostMapping(value = "/fpzs/expense/invoice/status/query", desc = "statusQuery")
    public CustomApiResult<AwsApiResult> statusQuery(@ApiRequestBody(value = "入参") StatusQueryRequest request) {
        // 检查入参，返回错误码
        AwsApiResult checkreuslt = apiParamService.check(request);
        if ( !checkreuslt.isSuccess() ) {
            return AwsOpenApiReultUtils.createReult(checkreuslt);
        }
        // Status queries go to StatusQueryService, but status updates below go to saveBillService
        // instead.
        AwsApiResult reuslt =  statusQueryService.statusQuery(request);
        return AwsOpenApiReultUtils.createReult(reuslt);
    }

    /**
     * 报销单状态更新接口
     * @param request
     * @return
     */
    @ApiPostMapping(value = "/fpzs/expense/invoice/status/update", desc = "statusUpdate")
    public CustomApiResult<AwsApiResult> statusUpdate(@ApiRequestBody(value = "入参") UpdateBillRequest request) {
        // 检查入参，返回错误码
        AwsApiResult checkreuslt = apiParamService.check(request);
        if ( !checkreuslt.isSuccess() ) {
            return AwsOpenApiReultUtils.createReult(checkreuslt);
        }
        // Updating a bill's status runs through saveBillService.updateBill rather than
        // statusQueryService.
        AwsApiResult reuslt =  saveBillService.updateBill(request);
        return AwsOpenApiReultUtils.createReult(reuslt);
    }

    /**
     * 查询已入账发票
     * @param request
     * @return
     */
    @ApiPostMapping(value = "/fpzs/web/importedInvoices", desc = "importedInvoices")
    public CustomApiResult<AwsApiResult> importedInvoices(@ApiRequestBody(value = "入参") Map<String, Object> request) {
        return null;
    }

    /**
     * 发票再次查验并提交报销单，不做入参检查
     * @param request
     * @return
     */
    @ApiPostMapping(value = "/bill/multiple/check/invoice/forexpense/submit", desc = "forexpenseSubmit")
    public CustomApiResult<AwsApiResult> forexpenseSubmit(@ApiRequestBody(value = "入参") CheckAgainRequest request) {
        // No ApiParamService check runs here, so the request reaches checkAgain exactly as
        // received.
        AwsApiResult reuslt =  checkAgainService.checkAgain(request);
        return AwsOpenApiReultUtils.createReult(reuslt);
    }

    /**
     * 校验发票号码+发票代码查验之前发票是否已核验
     * @param request
     * @return
     */
    @ApiPostMapping(value = "/bill/fpzs/invoice/verificate/query", desc = "verificateQuery")
    public CustomApiResult<AwsApiResult> verificateQuery(@ApiRequestBody(value = "入参") QueryVerifyRequest request) {
        // 检查入参，返回错误码
        AwsApiResult checkreuslt = apiParamService.check(request);
        // Like the other checked endpoints, a failure returns before queryVerifyService is called.
        if ( !checkreuslt.isSuccess() ) {
            return AwsOpenApiReultUtils.createReult(checkreuslt);
        }
        // The checked request is passed whole to queryVerify, and its result is wrapped the same
        // way as the other endpoints.
        AwsApiResult reuslt =  queryVerifyService.queryVerify(request);
        return AwsOpenApiReultUtils.createReult(reuslt);
    }
}
