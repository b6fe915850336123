/*
 * Handles an external recognition-and-check request: gathers the file list, resolves the
 * collecting organisation, then for each file fetches it, recognises its invoices and checks and
 * saves them through RecognitionCheckHelper. Results of all files merge into one flat array: one
 * entry per invoice, plus one failure entry per file that could not be read or yielded nothing. A
 * failing file never stops the loop. The class holds no state and is shared through getInstance.
 */
package kd.imc.rim.common.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 接口识别查验：业务系统送来的发票文件逐个识别，识别出的发票逐张查验并存入票池（采集方式为接口采集）。
 */
public final class RecognitionCheckAPIService {

    private static final Log LOGGER = LogFactory.getLog(RecognitionCheckAPIService.class);

    private static final RecognitionCheckAPIService INSTANCE = new RecognitionCheckAPIService();

    private static final String DEFAULT_RESOURCE = "第三方";

    private RecognitionCheckAPIService() {
    }

    public static RecognitionCheckAPIService getInstance() {
        return INSTANCE;
    }

    /**
     * @param data files [{fileUrl, fileName, pageNo}]（或只有一个文件时的 fileUrl、fileName、pageNo），
     *             orgId / orgNumber / taxNo（采集组织，都没有时为当前组织），resource（来源，默认第三方）
     * @return 识别出的全部发票（发票云类型），每张带 errorCode（0000 为查验通过并保存）和 description；
     *         无法读取或识别不出发票的文件为一项 {fileName, fileUrl, errorCode, description}
     * @throws MsgException 没有参数或没有文件
     */
    public JSONArray execute(JSONObject data) {
        if (data == null) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        List<JSONObject> files = files(data);
        if (files.isEmpty()) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), "fileUrl" + ErrorType.PARAM_NULL.getName());
        }
        // The same org id goes into businessParam as org_id for check-and-save and into ext as
        // orgId for recognition.
        long orgId = orgId(data);
        JSONObject businessParam = new JSONObject();
        businessParam.put("org_id", orgId);
        businessParam.put("resource", StringUtils.defaultIfBlank(data.getString("resource"), DEFAULT_RESOURCE));
        Map<String, Object> ext = new HashMap<>(2);
        ext.put("orgId", orgId);
        RecognitionCheckHelper helper = new RecognitionCheckHelper();
        JSONArray result = new JSONArray();
        for (JSONObject file : files) {
            String fileUrl = file.getString("fileUrl");
            String fileName = StringUtils.defaultIfBlank(file.getString("fileName"), fileUrl);
            List<JSONObject> recognized;
            try {
                FormFileEntity entity = helper.getFormFileEntity(fileUrl, fileName, file.get("pageNo"));
                recognized = helper.recognitionInvoiceFile(entity, ext);
            } catch (MsgException e) {
                LOGGER.info("识别失败：" + fileName + " " + e.getErrorMsg());
                result.add(fileFail(file, fileName, e.getErrorCode(), e.getErrorMsg()));
                continue;
            }
            if (recognized.isEmpty()) {
                result.add(fileFail(file, fileName, "1003", String.format(ResManager.loadKDString("文件%s中未识别到发票",
                        "RecognitionCheckAPIService_0", "imc-rim-common"), fileName)));
                continue;
            }
            // An empty errcode means success and is reported with the success code and
            // description. Otherwise the helper's errcode is copied as is and its description
            // stays as the helper set it. errcode is then removed, so callers see only errorCode.
            for (JSONObject invoice : helper.checkInvoiceByRecognitionInfo(recognized, businessParam, CollectTypeEnum.MSG_SERVICE.getCode())) {
                String errcode = invoice.getString("errcode");
                if (StringUtils.isEmpty(errcode)) {
                    invoice.put("errorCode", ResultContant.SUCCESS_CODE);
                    invoice.put("description", ErrorType.SUCCESS.getName());
                } else {
                    invoice.put("errorCode", errcode);
                }
                invoice.remove("errcode");
                result.add(invoice);
            }
        }
        // The invoice count includes the per-file failure entries, since it is the size of the
        // merged result.
        LOGGER.info("接口识别查验：文件" + files.size() + "个，发票" + result.size() + "张");
        return result;
    }

    private static JSONObject fileFail(JSONObject file, String fileName, String errorCode, String description) {
        JSONObject fail = new JSONObject();
        fail.put("fileName", fileName);
        fail.put("fileUrl", file.getString("fileUrl"));
        fail.put("errorCode", errorCode);
        fail.put("description", description);
        return fail;
    }

    /**
     * A non-null files array is used exclusively: null entries and entries with a blank fileUrl
     * are skipped, and the top-level fileUrl is ignored even if every entry was dropped. Only when
     * files is absent is the request itself taken as the single file, e.g. {fileUrl, fileName,
     * pageNo} at top level.
     */
    private static List<JSONObject> files(JSONObject data) {
        List<JSONObject> files = new ArrayList<>(4);
        JSONArray given = data.getJSONArray("files");
        for (int i = 0; given != null && i < given.size(); i++) {
            JSONObject file = given.getJSONObject(i);
            if (file != null && StringUtils.isNotBlank(file.getString("fileUrl"))) {
                files.add(file);
            }
        }
        if (given == null && StringUtils.isNotBlank(data.getString("fileUrl"))) {
            files.add(data);
        }
        return files;
    }

    /**
     * An orgId above 0 wins; otherwise orgNumber or taxNo are looked up. If neither gives an org
     * above 0, the current request org is used, e.g. orgId 0 with an unknown taxNo ends at the
     * request's org.
     */
    private static long orgId(JSONObject data) {
        long orgId = BigDecimalUtil.transDecimal(data.get("orgId")).longValue();
        if (orgId <= 0 && (StringUtils.isNotBlank(data.getString("orgNumber")) || StringUtils.isNotBlank(data.getString("taxNo")))) {
            Long found = TenantUtils.getOrgByNumberOrTaxNo(data.getString("orgNumber"), data.getString("taxNo"));
            orgId = found == null ? 0L : found;
        }
        return orgId > 0 ? orgId : RequestContext.get().getOrgId();
    }
}
