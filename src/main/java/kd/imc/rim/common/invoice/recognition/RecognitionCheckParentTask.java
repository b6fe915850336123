/*
 * Base for per-file recognition tasks. execute installs the task's stored RequestContext on the
 * current thread and runs the subclass's recognize. It maps the outcome to a result object, then
 * always restores the caller's context. A null result means no invoice was found (code 1003). A
 * MsgException keeps its own code and message; any other runtime exception is logged and reported
 * with the default error code.
 */
package kd.imc.rim.common.invoice.recognition;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * 一个文件的识别查验任务：在发起请求的上下文中执行，结果为 {errcode, description, data, attach}。
 */
public abstract class RecognitionCheckParentTask {

    private static final Log LOGGER = LogFactory.getLog(RecognitionCheckParentTask.class);

    protected final RequestContext requestContext;

    /** 采集来源，如 fpzs（发票助手） */
    protected final String source;

    protected final String pageId;

    protected final JSONObject businessParam;

    protected final Object pageNo;

    protected final String fileUrl;

    protected final String fileName;

    protected RecognitionCheckParentTask(RequestContext requestContext, String source, String pageId, JSONObject businessParam,
            Object pageNo, String fileUrl, String fileName) {
        this.requestContext = requestContext;
        this.source = source;
        this.pageId = pageId;
        // A missing businessParam becomes an empty object, so subclasses can read or pass it
        // without null checks.
        this.businessParam = businessParam == null ? new JSONObject() : businessParam;
        this.pageNo = pageNo;
        this.fileUrl = fileUrl;
        this.fileName = fileName;
    }

    public JSONObject execute() {
        // The caller's context is saved first and put back in finally, even on error, so a reused
        // pool thread does not keep this task's context. When requestContext is null, the task
        // runs in whatever context the thread already has.
        RequestContext caller = RequestContext.get();
        if (requestContext != null) {
            RequestContext.set(requestContext);
        }
        try {
            JSONObject result = recognize();
            return result == null ? ResultContant.createJSONObject("1003", ResManager.loadKDString("文件中未识别到发票",
                    "RecognitionCheckParentTask_0", "imc-rim-common")) : result;
        } catch (MsgException e) {
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        } catch (RuntimeException e) {
            LOGGER.error("识别查验失败：" + fileName, e);
            // The exception message is put into the text as is; a null message shows as "null".
            return ResultContant.createJSONObject(MsgException.DEFAULT_ERROR_CODE, String.format(ResManager.loadKDString("识别失败：%s",
                    "RecognitionCheckParentTask_1", "imc-rim-common"), e.getMessage()));
        } finally {
            RequestContext.set(caller);
        }
    }

    /** 识别查验这个文件 */
    protected abstract JSONObject recognize();
}
