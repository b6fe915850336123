/*
 * Collects context about the current app, page, tax entity, user, license and environment,
 * encrypts it as JSON and posts it through AwsFpyService. The reply data, plus the access token
 * and encryption key, is then pushed to the custom control "aicustomcontrolap" after data binding.
 * afterBindData relies on getAiCustomerServiceData returning an empty map when the
 * "use_ai_customer" parameter switches the feature off or when a step throws before the reply is
 * handled; in that case the control is left untouched.
 */
package kd.imc.rim.formplugin.ai;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imc.rim.common.constant.AwsFpyConstant;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.SysParamUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description: 智能客服
 */
public class ImcAiCustomerServicePlugin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(ImcAiCustomerServicePlugin.class);

    /**
     * Key of the custom control on the form that receives the data map.
     */
    private static final String CUSTOMEVENTNAME = "aicustomcontrolap";

    @Override
    public void afterBindData(EventObject e) {
        // An empty map means the feature is off or setup failed, so nothing is pushed.
        Map<String, Object> aiCustomerServiceData = getAiCustomerServiceData();
        if (ObjectUtils.isEmpty(aiCustomerServiceData)) {
            LOGGER.info("未开启智能客服");
            return;
        }
        // "time" is a fresh millisecond timestamp, so the data differs on every bind even when the
        // other values are unchanged.
        aiCustomerServiceData.put("time", System.currentTimeMillis());
        aiCustomerServiceData.put("pageId", this.getView().getPageId());
        CustomControl control = this.getControl(CUSTOMEVENTNAME);
        // getControl can return null when the form has no control with this key; the push is
        // skipped then.
        if (control != null) {
            control.setData(aiCustomerServiceData);
        }

    }

    /**
     * Builds the request, posts it and fills the map; any exception is logged and the map is
     * returned as it stands, which stays empty for failures up to the merge of the reply.
     */
    private Map<String, Object> getAiCustomerServiceData() {
        Map<String, Object> param = new HashMap<>(8);
        try {
            // 发票云-系统管理参数配置
            long orgId = RequestContext.get().getOrgId();
            Object paramValue = SysParamUtil.getParamValue("0V=XTCQHTQ2E", orgId, "use_ai_customer");
            // Only the string "0" disables the feature; null or any other value lets the request
            // go ahead.
            if ("0".equals(paramValue)) {
                LOGGER.info("发票云-系统管理参数配置不开启智能客服");
                return param;
            }
            AwsFpyService awsFpyService = AwsFpyService.newInstance();
            // 获取aws全局配置
            JSONObject awsConfig = awsFpyService.getGlobalConfig();

            RequestContext requestContext = RequestContext.get();
            JSONObject requestAwsJson = new JSONObject();
            // 应用标识
            FormShowParameter formShowParameter = getView().getFormShowParameter();

            AppInfo appInfo = AppMetadataCache.getAppInfo(formShowParameter.getAppId());

            // 子系统名称
            requestAwsJson.put("appName", appInfo.getName().getLocaleValue());
            // 页面名称
            String caption = formShowParameter.getCaption();
            // A blank caption from the show parameter falls back to the caption in the form
            // configuration.
            if (StringUtils.isBlank(caption)) {
                caption = formShowParameter.getFormConfig().getCaption().getLocaleValue();
            }
            requestAwsJson.put("caption", caption);
            // 业务信息
            QFilter qFilter = new QFilter("authstate", "=", "1").and("servergroup", "=", "1");
            // Takes one row with authstate "1" and servergroup "1"; when none exists, taxNo and
            // companyName are left out of the request.
            DynamicObject permisson = QueryServiceHelper.queryOne("bdm_invoice_permission", "epinfo.number,epinfo.name", qFilter.toArray());
            if (permisson != null) {
                requestAwsJson.put("taxNo", permisson.getString("epinfo.number"));
                requestAwsJson.put("companyName", permisson.getString("epinfo.name"));
            }
            // 用户信息
            Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(requestContext.getUserId()));
            // These values are read from the user record of the current request context's user id.
            requestAwsJson.put("name", userInfo.get("name"));
            requestAwsJson.put("phone", userInfo.get("phone"));
            requestAwsJson.put("email", userInfo.get("email"));
            // 语言类型
            requestAwsJson.put("language", requestContext.getLang().getLangTag());
            // 版本
            Map<String, String> fpyCallbackConfig = ImcConfigUtil.getValue("fpyiv_conifg");
            // A non-empty "fpyiv_conifg" entry selects version "KDGALAXY"; a missing or empty one
            // selects "CONSTELLATION".
            if (fpyCallbackConfig != null && !fpyCallbackConfig.isEmpty()) {
                requestAwsJson.put("version", "KDGALAXY");
            } else {
                requestAwsJson.put("version", "CONSTELLATION");
            }
            // 环境
            requestAwsJson.put("env", ImcConfigUtil.getValue("aiCustomService", "env"));
            //侧边栏
            String sidebar = ImcConfigUtil.getValue("sidebar", "sidebar_open_mode");
            // "sidebar_open_mode" wins, "open_mode" is read only when it is empty, and "0" is sent
            // when both are empty.
            if(StringUtils.isEmpty(sidebar)){
                sidebar = ImcConfigUtil.getValue("sidebar", "open_mode");
            }
            requestAwsJson.put("sidebar", StringUtils.isEmpty(sidebar)?"0":sidebar);
            // key
            requestAwsJson.put("key", MD5.md5Hex(requestContext.getUserId() + requestContext.getTenantId() + requestContext.getAccountId()));
            // 云平台产品编码
            requestAwsJson.put("productNo", "");
            // 获取e+订阅的云空间的产品编码
            List<Map<String, String>> infos = LicenseServiceHelper.getProductInfos();
            // productNo starts as an empty string and is replaced by the productNo of the first
            // license entry whose prodid is "36084V9AIOE0" and whose type is "1".
            if (CollectionUtils.isNotEmpty(infos)) {
                infos.stream().filter(info -> "36084V9AIOE0".equals(info.get("prodid")) && "1".equals(info.get("type"))).findFirst().ifPresent(info -> requestAwsJson.put("productNo", info.get("productNo")));
            }
            // 加密请求体并调用aws接口
            String encrptKey = awsConfig.getString("encrypt_key");
            // The token comes from the client id and secret in the global config; it is appended
            // to the URL and also returned to the control.
            String accessToken = awsFpyService.getAccessToken(awsConfig.getString("client_id"), awsConfig.getString("client_secret"));
            String body = awsFpyService.encrypt(requestAwsJson.toJSONString(), encrptKey);

            String url = awsFpyService.getBaseUrl() + AwsFpyConstant.getUrl("ai_send_info") + "?access_token=" + accessToken;
            JSONObject response = awsFpyService.postAppJson(url, body);
            // Only a non-empty reply with errcode "0000" has its "data" object merged into the
            // map.
            if (response != null && !response.isEmpty() && "0000".equals(response.getString("errcode"))) {
                param.putAll(response.getJSONObject("data"));
            }
            // These keys are set once the post returns, whatever its errcode, so afterBindData
            // then pushes data to the control.
            param.put("errCode", "0000");
            param.put("eventKey", "init");
            param.put("accessToken", accessToken);
            param.put("customerKey", encrptKey);
        } catch (Exception e) {
            // The log carries both the exception message and its stack trace.
            LOGGER.error("智能客服失败" + e.getMessage(), e);
        }
        return param;
    }
}
