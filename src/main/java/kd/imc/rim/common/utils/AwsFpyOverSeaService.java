/*
 * Registers a tax number and organisation for tax-pool sync with the invoice cloud. AwsFpyService
 * supplies the organisation's token, the base address and the JSON POST. The result is a message
 * string: null on success, otherwise the best reason available from the failure or the reply.
 */
package kd.imc.rim.common.utils;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;

/**
 * 发票云税池（海外票据同步）相关接口
 */
public class AwsFpyOverSeaService {
    private static final Log LOGGER = LogFactory.getLog(AwsFpyOverSeaService.class);
    private static final String TAX_POOL_CONFIG_PATH = "/base/taxpool/config";

    private final AwsFpyService awsFpyService = AwsFpyService.newInstance();

    public static AwsFpyOverSeaService newInstance() {
        return new AwsFpyOverSeaService();
    }

    /**
     * 在发票云初始化税号（或组织编号）的税池同步配置：成功时为null，失败时为失败原因
     */
    public String configTaxPoolToAws(String taxNo, long orgId) {
        String token;
        try {
            // A token failure is returned as its message rather than thrown. Such failures include
            // missing client settings, no reply or an error code.
            token = awsFpyService.getAccessToken(orgId);
        } catch (Exception e) {
            LOGGER.error("税池配置获取access_token失败", e);
            return e.getMessage();
        }
        Map<String, Object> param = new HashMap<>(4);
        param.put("taxNo", taxNo);
        param.put("orgId", orgId);
        String url = awsFpyService.getBaseUrl() + TAX_POOL_CONFIG_PATH + "?access_token=" + token;
        JSONObject response = awsFpyService.postAppJson(url, new JSONObject(param).toJSONString());
        // Null covers both a failed request and a reply that is not JSON, since postAppJson maps
        // both to null.
        if (response == null) {
            return ResManager.loadKDString("发票云没有应答。", "AwsFpyOverSeaService_0", "imc-rim-common");
        }
        if (ResultContant.SUCCESS_CODE.equals(response.getString("errcode"))) {
            return null;
        }
        String description = response.getString("description");
        // The description is preferred. When it is missing or empty, the errcode is returned
        // instead.
        return description == null || description.isEmpty() ? response.getString("errcode") : description;
    }
}
