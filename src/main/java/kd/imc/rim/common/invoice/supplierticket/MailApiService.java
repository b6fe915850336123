/*
 * Wraps the invoice cloud's mail endpoints behind one POST helper. Each method picks an endpoint
 * path and hands its JSON body to post. post resolves the org's access token from the body's orgId
 * and sends the request. It turns exceptions or a missing answer into a local failure result, so
 * callers only test ResultContant.isSuccess.
 */
package kd.imc.rim.common.invoice.supplierticket;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票云邮件服务：收票邮箱配置的同步（新增修改、启用禁用、删除），邮件的拉取、附件文件的获取和邮件发送。
 * 以组织的发票云 access_token 调用，应答为 {errcode, description, data}，errcode 为 "0000" 表示成功；
 * 请求不通时返回 errcode 9999 及原因。
 */
public class MailApiService {
    private static final Log LOGGER = LogFactory.getLog(MailApiService.class);
    private static final String CONFIG_PATH = "/m17/mail/config";
    private static final String ENABLE_PATH = "/m17/mail/enable";
    private static final String PULL_PATH = "/m17/mail/pull";
    private static final String FILES_PATH = "/m17/mail/files";
    private static final String SEND_PATH = "/m17/mail/send";
    /**
     * Local errcode for calls that never got a usable answer, distinct from the success code.
     */
    private static final String CALL_FAILED = "9999";

    private final AwsFpyService awsFpyService = AwsFpyService.newInstance();

    public MailApiService() {
    }

    /**
     * 同步邮箱配置：{orgId, mailName, mailAddress, imapAddress, port, authCode, pullEncrypt, invoiceRegion, filterTag}，
     * 邮件服务以IMAP服务器和授权码登录邮箱通过后保存
     */
    public JSONObject syncConfig(JSONObject param) {
        // A blank address is rejected locally with a parameter-null result, and no request is
        // made.
        if (StringUtils.isBlank(param.getString("mailAddress"))) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(),
                    ResManager.loadKDString("收票邮箱地址不能为空", "MailApiService_0", "imc-rim-common"));
        }
        return post(CONFIG_PATH, param);
    }

    /**
     * 同步启用状态：{orgId, mailAddressList, enable(1启用 0禁用), deleteFlag(1删除)}
     */
    public JSONObject syncEnableFlag(JSONObject param) {
        return post(ENABLE_PATH, param);
    }

    /**
     * 拉取邮箱在 startTime 之后收到的邮件：{orgId, mailAddress, startTime, mailType, taskType}，
     * data 为 {mails [{mailUuid, taskId, subject, from, receivedTime, fileNum, fileTypes}], synTime}
     */
    JSONObject pullMail(JSONObject param) {
        return post(PULL_PATH, param);
    }

    /**
     * 邮件任务的附件文件：{orgId, taskId, mailAddress}，data 为 {taskId, files [{fileName, fileType, content(Base64),
     * invoiceType(发票云类型), invoiceNo, invoiceCode, invoiceDate, totalAmount, salerName}]}
     */
    JSONObject queryFiles(JSONObject param) {
        return post(FILES_PATH, param);
    }

    /**
     * 以邮箱的SMTP服务发送邮件：{orgId, mailAddress, authCode, smtpAddress, sendPort, to, subject, content, inReplyTo}
     */
    JSONObject sendMail(JSONObject param) {
        return post(SEND_PATH, param);
    }

    private JSONObject post(String path, JSONObject param) {
        // Every body must carry orgId because it selects the token; the same body, orgId included,
        // is sent as the request.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(param.get("orgId"));
        JSONObject response;
        try {
            // Token lookup sits inside the try, so a failure to get a token is reported like a
            // failed request.
            String token = awsFpyService.getAccessToken(orgId);
            // The token travels in the query string and the parameters travel as the JSON body.
            response = awsFpyService.postAppJson(awsFpyService.getBaseUrl() + path + "?access_token=" + token,
                    param.toJSONString());
        } catch (Exception e) {
            LOGGER.error("调用邮件服务失败：" + path, e);
            return ResultContant.createJSONObject(CALL_FAILED, String.format(
                    ResManager.loadKDString("邮件服务调用失败：%s", "MailApiService_1", "imc-rim-common"), e.getMessage()));
        }
        // A null answer without an exception also becomes a 9999 result, so callers never receive
        // null.
        if (response == null) {
            return ResultContant.createJSONObject(CALL_FAILED,
                    ResManager.loadKDString("邮件服务没有应答", "MailApiService_2", "imc-rim-common"));
        }
        // Only errcode and description are logged, not data, which for file queries holds Base64
        // file content.
        LOGGER.info("邮件服务{}应答：{} {}", path, response.getString("errcode"), response.getString("description"));
        return response;
    }
}
