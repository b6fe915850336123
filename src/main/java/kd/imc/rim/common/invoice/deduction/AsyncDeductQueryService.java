/*
 * Template for polling an asynchronous deduction task on the tax platform. query checks the task
 * number, picks the channel from the tax number, fetches the task and makes sure its type matches
 * the subclass's getTaskType. Only then does it let handle persist a finished result. Subclasses
 * supply just the task type and the persisting step. Every path that reaches the platform returns
 * its reply unchanged, so callers can keep polling while the task is not done.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;

/**
 * 异步抵扣任务的结果查询：向税局平台查询任务，任务完成（taskStatus 2）时把结果落到本地数据。
 */
public abstract class AsyncDeductQueryService {

    /** 平台任务状态：1 处理中，2 完成 */
    public static final String TASK_DONE = "2";

    /**
     * reqJson：taxNo, taskNo, orgId；返回平台的任务报文
     */
    public JSONObject query(JSONObject reqJson) {
        String taxNo = reqJson.getString("taxNo");
        String taskNo = reqJson.getString("taskNo");
        if (StringUtils.isBlank(taskNo)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("任务号不能为空。", "AsyncDeductQueryService_0", "imc-rim-common"));
        }
        Long orgId = reqJson.getLong("orgId");
        // The channel type is derived from the tax number; orgId may be null, in which case
        // DeductService uses the request context's org.
        DeductService service = DeductServiceFactory.newInstanceForDeduct(DeductionConstant.getDkType(taxNo), orgId);
        // A null service means the tax number has no channel for its deduction type, and nothing
        // is sent.
        if (service == null) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("税号未配置抵扣通道。", "AsyncDeductQueryService_1", "imc-rim-common"));
        }
        JSONObject result = service.queryTask(taxNo, taskNo);
        if (!ResultContant.isSuccess(result)) {
            return result;
        }
        JSONObject data = result.getJSONObject("data");
        // Stops a task number of another type from having its data persisted by this subclass's
        // handle, for example download data reaching a select handler.
        if (!getTaskType().equals(data.getString("taskType"))) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(), String.format(
                    ResManager.loadKDString("任务%s不是本类查询的任务。", "AsyncDeductQueryService_2", "imc-rim-common"), taskNo));
        }
        // Any other status skips handle; the reply is returned the same way in both cases.
        if (TASK_DONE.equals(data.getString("taskStatus"))) {
            handle(taxNo, orgId, data);
        }
        return result;
    }

    /**
     * 平台任务类型：select、statisticCreate、statisticConfirm、down
     */
    protected abstract String getTaskType();

    /**
     * 把完成的任务结果落到本地
     */
    protected abstract void handle(String taxNo, Long orgId, JSONObject data);
}
