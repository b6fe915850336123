/*
 * Checks that a task number is present, picks the query implementation for the message type given
 * at construction, and turns its answer into an ApiResult; nothing else in the request is checked
 * here.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.AsyncDeductQueryService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

/**
 * Polls an asynchronous deduction task (selection, statistics create or confirm, invoice download,
 * ready-select confirm) by its taskNo. The message type picks the query implementation.
 */
public class FpdkAsyncDeductQueryService extends AbstractFpdkService {

    public FpdkAsyncDeductQueryService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqJson) {
        if (StringUtils.isEmpty(reqJson.getString("taskNo"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("任务号taskNo不能为空。", "FpdkAsyncDeductQueryService_0", "imc-rim-formplugin"));
        }
        // The type set in the constructor decides which query runs, so one class serves several
        // polling messages; the whole request is passed on unchanged.
        AsyncDeductQueryService queryService = getAsyncDeductQueryService(type);
        return RimApiHelper.convertApiResult(queryService.query(reqJson));
    }
}
