/*
 * Sends the requested task ids to the invoice cloud's AI-recognition result endpoint and keeps
 * only answers whose taskId was asked for, keyed by that id. After every call, whether it
 * succeeded or not, markQueried loads the matching rim_async_recog_task rows, increments postnum
 * and updates status from the answers. A failed call therefore still counts as a query for each
 * task but leaves its status unchanged.
 */
package kd.imc.rim.formplugin.message.service.v2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;

/**
 * 异步AI识别（海外票据）的结果查询：按任务号向发票云查询识别结果，并记到异步识别任务 rim_async_recog_task 上
 * （查询次数 postnum 加一；得到最终结果 COMPLETED 或 FAILED 时任务置为 COMPLETED，不再查询）。
 */
public class AiRecognitionResultService {

    private static final Log LOGGER = LogFactory.getLog(AiRecognitionResultService.class);

    private static final String TASK_ENTITY = "rim_async_recog_task";

    private static final String RESULT_PATH = "/m5/recognition/ai/result";

    private static final String COMPLETED = "COMPLETED";

    private static final String FAILED = "FAILED";

    public AiRecognitionResultService() {
    }

    /**
     * @param param taskIds 任务号
     * @return data 为 {任务号: {taskStatus, errorCode, errorMessage, items}}，只含发票云给出结果的任务；查询失败时为空对象
     */
    public ApiResult doBusiness(JSONObject param) {
        JSONArray taskIds = param == null ? null : param.getJSONArray("taskIds");
        // Insertion-ordered, so answers keep the platform's order; it is also handed to fail
        // results, so their data is never null.
        JSONObject results = new JSONObject(true);
        if (taskIds == null || taskIds.isEmpty()) {
            return fail(ResManager.loadKDString("taskIds不能为空", "AiRecognitionResultService_0", "imc-rim-formplugin"), "1200",
                    results);
        }
        JSONObject response;
        try {
            AwsFpyService aws = AwsFpyService.newInstance();
            // The access token is taken for the organisation of the current request context and
            // sent as a query parameter.
            String token = aws.getAccessToken(RequestContext.get().getOrgId());
            JSONObject body = new JSONObject();
            body.put("taskIds", taskIds);
            response = aws.postAppJson(aws.getBaseUrl() + RESULT_PATH + "?access_token=" + token, body.toJSONString());
        } catch (IOException | RuntimeException e) {
            LOGGER.error("查询AI识别结果失败", e);
            response = null;
        }
        JSONArray answers = response == null ? null : response.getJSONArray("data");
        // A reply counts only when it has the success errcode and a data array; otherwise its own
        // description and errcode are returned.
        if (response == null || !ResultContant.SUCCESS_CODE.equals(response.getString("errcode")) || answers == null) {
            String description = response == null ? ResManager.loadKDString("发票云没有应答", "AiRecognitionResultService_1",
                    "imc-rim-formplugin") : response.getString("description");
            markQueried(taskIds, results);
            return fail(description, response == null ? MsgException.DEFAULT_ERROR_CODE : response.getString("errcode"), results);
        }
        for (int i = 0; i < answers.size(); i++) {
            // The answer is cloned before taskId is removed, so the reply itself stays unchanged;
            // the stored value is the remaining fields.
            JSONObject answer = (JSONObject) answers.getJSONObject(i).clone();
            String taskId = (String) answer.remove("taskId");
            // Answers with no taskId or with an id that was not requested are dropped; a repeated
            // id keeps the last answer.
            if (taskId != null && taskIds.contains(taskId)) {
                results.put(taskId, answer);
            }
        }
        markQueried(taskIds, results);
        return ApiResult.success(results);
    }

    /** 查过的任务查询次数加一，有最终结果的置为完成 */
    private void markQueried(JSONArray taskIds, JSONObject results) {
        List<Object> ids = new ArrayList<>(taskIds);
        DynamicObject[] tasks = BusinessDataServiceHelper.load(TASK_ENTITY, "id,taskid,postnum,status",
                new QFilter[]{new QFilter("taskid", "in", ids)});
        for (DynamicObject task : tasks) {
            // Every loaded task counts one more query, whether or not an answer came for it.
            task.set("postnum", task.getInt("postnum") + 1);
            JSONObject result = results.getJSONObject(task.getString("taskid"));
            String status = result == null ? null : result.getString("taskStatus");
            // FAILED is stored as COMPLETED, so the task leaves polling either way; any other
            // reported status is copied, and no answer leaves the status as it was.
            if (COMPLETED.equals(status) || FAILED.equals(status)) {
                task.set("status", COMPLETED);
            } else if (status != null) {
                task.set("status", status);
            }
        }
        // The save is skipped when no task row matches the ids.
        if (tasks.length > 0) {
            SaveServiceHelper.update(tasks);
        }
    }

    private static ApiResult fail(String message, String code, JSONObject data) {
        ApiResult result = ApiResult.fail(message, code);
        result.setData(data);
        return result;
    }
}
