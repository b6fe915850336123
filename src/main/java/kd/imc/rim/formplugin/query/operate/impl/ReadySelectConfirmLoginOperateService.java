/*
 * Runs once per tax number after its tax-platform login and stores exactly one outcome, counted as
 * 1, in the operation-result cache. A login failure is stored with its message. Otherwise a
 * confirm request for the cached tax period is sent through fpdkResult with
 * MSG_INVOICE_READY_SELECT_CONFIRM, and its result is cached.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.function.Consumer;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.message.service.fpdk.AbstractFpdkService;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

/**
 * 登录后确认预勾选：for each cached tax number ({taxPeriod} yyyyMM) everything pre-selected for
 * that period is confirmed once it is logged in (the "readySelectConfirm" service).
 */
public class ReadySelectConfirmLoginOperateService extends DeductionLoginOperateService {

    public ReadySelectConfirmLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        super(type, currentOrgId, plugin);
    }

    public ReadySelectConfirmLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin, Consumer<String> consumer) {
        super(type, currentOrgId, plugin, consumer);
    }

    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
        if (StringUtils.isNotEmpty(failMsg)) {
            setOperationResult2Cache(failResult(taxNo, failMsg, 1));
            return;
        }
        JSONObject req = new JSONObject();
        // A null config or a missing taxPeriod sends null; this method sets no default period.
        req.put("taxPeriod", configObj == null ? null : configObj.getString("taxPeriod"));
        setOperationResult2Cache(fpdkResult(taxNo, AbstractFpdkService.MSG_INVOICE_READY_SELECT_CONFIRM, req, 1));
    }
}
