/*
 * Runs once per tax number after its tax-platform login and stores one outcome in the
 * operation-result cache. A login failure is stored as a failure counted against every cached
 * invoice of that tax number. A successful login with invoices hands the cached selection to
 * DeductOperateService.selectByTaxNo. When there are no invoices and no failure, nothing is
 * stored.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.function.Consumer;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.query.operate.DeductOperateService;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

/**
 * 登录后勾选：the cached work of each tax number is a selection prepared by
 * DeductOperateService.selectInvoice ({invoices, queryType, deductionPurpose, …}); once the tax
 * number is logged in it is sent.
 */
public class DeductSelectLoginOperateService extends DeductionLoginOperateService {

    public DeductSelectLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        super(type, currentOrgId, plugin);
    }

    public DeductSelectLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin, Consumer<String> consumer) {
        super(type, currentOrgId, plugin, consumer);
    }

    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
        // A null config or a missing "invoices" array counts as zero invoices.
        JSONArray invoices = configObj == null ? null : configObj.getJSONArray("invoices");
        int num = invoices == null ? 0 : invoices.size();
        if (StringUtils.isNotEmpty(failMsg)) {
            // The failure count equals the number of cached invoices, so with none it is recorded
            // with a count of 0.
            setOperationResult2Cache(failResult(taxNo, failMsg, num));
            return;
        }
        if (num == 0) {
            // With no failure and no invoices, no result is written, so this tax number adds
            // nothing to the totals.
            return;
        }
        // A new DeductOperateService in select mode, with the same org and plugin, does the actual
        // send; its result is cached as returned.
        setOperationResult2Cache(new DeductOperateService(OPERATE_TYPE_SELECT, currentOrgId, plugin).selectByTaxNo(taxNo, configObj));
    }
}
