/*
 * Wraps platform channel 4 for three jobs: checking batch status, asking for an invoice-header
 * download batch, and the login flow. When login needs the user, the service opens the login form
 * as a modal and hands control back to the calling form plugin when that form closes.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.deduction.DeductService;

/**
 * 电子税局新平台（通道 4）：登录、表头下载申请和下载批次状态查询
 */
public class NewEtaxDeductService extends DeductService {

    public static final String LOGIN_FORM = "rim_etax_login";

    public NewEtaxDeductService(long orgId) {
        super(DeductionConstant.DK_TYPE_NEW_ETAX, orgId);
    }

    /**
     * 批次处理状态，入参 {taxNo, batchNos}，data 为 [{batchNo, status, description}]，status 01 表示处理中
     */
    public JSONObject batchTaskHandleQuery(JSONObject param) {
        return post(API_DOWN_BATCH_STATUS, param);
    }

    /**
     * 进项要素（发票表头）异步下载申请，入参 {taxNo, searchOpt{startDate, endDate}, billType, rpadownAsyn}
     */
    public JSONObject downInvoiceHeadApply(JSONObject param) {
        // The request is built on a new object, so the caller's param is left unchanged.
        JSONObject apply = new JSONObject();
        apply.putAll(param);
        // The searchOpt fields, such as startDate and endDate, are also copied to the top level,
        // so the request carries them both nested and flat.
        JSONObject searchOpt = param.getJSONObject("searchOpt");
        if (searchOpt != null) {
            apply.putAll(searchOpt);
        }
        // Set after the copies, so a downType passed in by the caller is always replaced by
        // "head".
        apply.put("downType", "head");
        return applyDownBatch(apply);
    }

    /**
     * 登录结果要求短信等验证时，需要打开登录页
     */
    public boolean needOpenLoginPage(JSONObject data) {
        // A null result, or any needLogin value other than "1", means no login page is needed.
        return data != null && "1".equals(data.getString("needLogin"));
    }

    /**
     * 打开税局登录页，登录页关闭后回调到 plugin，回调标识为操作类型
     */
    public void showLoginPage(JSONObject data, AbstractFormPlugin plugin, Object type) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(LOGIN_FORM);
        showParameter.setCustomParam("taxNo", data.getString("taxNo"));
        showParameter.setCustomParam("loginData", data.toJSONString());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback id is the operation type as a string, so the plugin can tell which
        // operation to resume; a null type becomes "null".
        showParameter.setCloseCallBack(new CloseCallBack(plugin, String.valueOf(type)));
        plugin.getView().showForm(showParameter);
    }
}
