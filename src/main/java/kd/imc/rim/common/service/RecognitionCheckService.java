/*
 * Recognises the invoices in one file, then checks and saves each through RecognitionCheckHelper
 * and wraps the outcome in a result object. Success carries the saved invoices as data, code 1003
 * means nothing was recognised, and otherwise the result holds the code and message of any
 * MsgException raised along the way.
 */
package kd.imc.rim.common.service;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.FormFileEntity;

/**
 * 发票文件识别查验：识别文件中的发票，逐张查验保存。
 */
public final class RecognitionCheckService {

    private static final Log LOGGER = LogFactory.getLog(RecognitionCheckService.class);

    private static final RecognitionCheckService INSTANCE = new RecognitionCheckService();

    private RecognitionCheckService() {
    }

    public static RecognitionCheckService getInstance() {
        return INSTANCE;
    }

    /**
     * @param pageNo 只识别的页码，为空时整个文件
     * @return 成功时 data 为保存后的发票；识别失败时为发票云的错误码和描述
     */
    public JSONObject recognitionCheckInvoice(String fileUrl, String fileName, Object pageNo, JSONObject businessParam) {
        RecognitionCheckHelper helper = new RecognitionCheckHelper();
        // A null businessParam is replaced by an empty object, since it is passed on to both
        // recognition and check.
        JSONObject param = businessParam == null ? new JSONObject() : businessParam;
        try {
            FormFileEntity file = helper.getFormFileEntity(fileUrl, fileName, pageNo);
            List<JSONObject> recognized = helper.recognitionInvoiceFile(file, param);
            if (recognized.isEmpty()) {
                return ResultContant.createJSONObject("1003", ResManager.loadKDString("文件中未识别到发票", "RecognitionCheckService_0",
                        "imc-rim-common"));
            }
            // The collect type argument is null here, unlike the API service, which passes its
            // message-service code.
            List<JSONObject> saved = helper.checkInvoiceByRecognitionInfo(recognized, param, null);
            JSONArray data = new JSONArray();
            data.addAll(saved);
            return ResultContant.createSuccessJSONObject(data);
        } catch (MsgException e) {
            LOGGER.info("识别失败：" + fileName + " " + e.getErrorMsg());
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        }
    }
}
