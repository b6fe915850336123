/*
 * Records a voucher number and its accounting period and booking time for the invoices passed as
 * "serials". afterCreateNewData fills the form from custom params when a vouchid is given, caches
 * the voucher number and hides both save buttons when opened from an invoice's details. click
 * validates the period and number, derives a missing booking time, and reuses the old vouchid only
 * when the number is unchanged. btnok returns the map to the parent; btnok_add first deletes the
 * vouchers previously kept for isVouchSerials (once per form session), then saves through
 * OpenVoucherDetailService. Cancel signals the parent to reload after any direct save.
 */
package kd.imc.rim.formplugin.query;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.imc.rim.common.helper.ILogHelper;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

import org.apache.commons.lang3.StringUtils;

/**
 * 维护凭证插件
 * table: rim_add_vouch
 *
 */
public class AddVouchPlugin extends AbstractFormPlugin {


    //上一次添加的凭证号缓存
    private static final String VOUCH_NO_CACHE = "vouch_no";

    /**
     * Null until the first btnok_add, then "0"; it limits the deletion of earlier voucher data to
     * the first direct save.
     */
    private static final String DELETE_FLAG = "delete_flag";
    /**
     * Set to "1" by btnok_add so btncancel tells the parent to reload its list.
     */
    private static final String UPDATE_FLAG = "update_flag";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok", "btncancel","btnok_add");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Any non-empty value counts; combined with a vouchid it makes the form read-only by
        // hiding both save buttons.
        String openInvoice = (String) customParams.get("openInvoice");//是否从发票详情打开的
        String vouchid = (String) customParams.get("vouchid");
        String vouchNo = (String) customParams.get("vouch_no");
        if (StringUtils.isNotEmpty(vouchid)) {
            this.getModel().setValue("vouchid", vouchid);
            this.getModel().setValue("vouch_no", vouchNo);
            // Cached so click can tell whether the user changed the number after opening.
            this.getPageCache().put(VOUCH_NO_CACHE,vouchNo);
            this.getModel().setValue("account_date", getDate((String) customParams.get("account_date")));
            this.getModel().setValue("account_time", getDate((String) customParams.get("account_time")));
            if (StringUtils.isNotEmpty(openInvoice)) {
                this.getView().setVisible(false,"btnok","btnok_add");
            }
        }
    }

    /**
     * Empty or null input yields the current time instead of null, so both date fields are always
     * filled when a vouchid is given.
     */
    private Date getDate(String dateStr){
        if(StringUtils.isEmpty(dateStr)){
            return new Date();
        }
        return DateUtils.stringToDate(dateStr);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())||"btnok_add".equals(control.getKey())) {
            Date accountDate = (Date) this.getModel().getValue("account_date");
            if (accountDate == null) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("“会计属期”不能为空。", "AddVouchPlugin_3", "imc-rim-formplugin"));
                return;
            }
            Map<String, Object> data = new HashMap<>(8);
            String vouchNo = (String) this.getModel().getValue("vouch_no");
            if (StringUtils.isEmpty(vouchNo)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("“凭证号”不能为空。", "AddVouchPlugin_0", "imc-rim-formplugin"));
                return;
            }
            //-- 入账时间
            Date account_time = (Date) this.getModel().getValue("account_time");
            // A missing booking time is filled with now only when the accounting period falls in
            // the current month or later, compared with the first day of this month; for a period
            // in an earlier month it stays null and is sent as null.
            if(account_time==null){
                Date first = DateUtils.getFirstDateOfMonth(new Date());
                if(first.compareTo(accountDate)<=0){
                    account_time = new Date();
                }
            }
            data.put("account_date", accountDate);
            data.put("account_time", account_time);

            data.put("vouch_no", vouchNo);
            String oldVouchNo = this.getPageCache().get(VOUCH_NO_CACHE);
            String oldVouchid = (String) this.getModel().getValue("vouchid");
            String vouchid ="";
            // Same reuse rule as the number check: an unchanged, non-empty cached number with a
            // non-empty vouchid keeps the old id; anything else gets "rim_invoice" plus
            // UUID.randomUUIDZero().
            if (StringUtils.isNotEmpty(oldVouchNo)&&StringUtils.isNotEmpty(oldVouchid) && (oldVouchNo.equals(vouchNo))) {
                vouchid = oldVouchid;
            } else {
                vouchid =  "rim_invoice" + UUID.randomUUIDZero();
            }
            data.put("vouchid", vouchid);
            data.put("old_vouchid",oldVouchid);
            data.put("form_id", "rim_add_vouch");
            //本次选中的发票信息
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            data.put("serials",customParams.get("serials"));
            // Comma-separated serials whose voucher data already exists, split on "," before
            // deletion.
            String isVouchSerials = (String)customParams.get("isVouchSerials");//已维护的凭证会计信息
            String deleteFlag = this.getPageCache().get(DELETE_FLAG);
            if ("btnok_add".equals(control.getKey())) {
                try {
                    // Example: first btnok_add with flag null deletes those serials' vouchers; the
                    // flag then becomes "0", so later saves in the same session skip the deletion.
                    if(!"0".equals(deleteFlag)&&StringUtils.isNotEmpty(isVouchSerials)){
                        OpenVoucherDetailService.deleteVouch(isVouchSerials.split(","));
                    }
                    // Both flags are written before updateVouch runs, so they stay set even if
                    // updateVouch throws.
                    this.getPageCache().put(DELETE_FLAG,"0");
                    this.getPageCache().put(UPDATE_FLAG,"1");
                    OpenVoucherDetailService.updateVouch(data);
                } catch (MsgException e) {
                    this.getView().showErrorNotification(e.getErrorMsg());
                    return;
                }
                // 记录操作日志
                String serials = (String)data.get("serials");
                // The count in the log text is the size of CommonUtils.getMultiValues(serials).
                AppLogInfo logInfo = ILogHelper.buildLogInfo(this, InvoiceOperateService.getItemName("add_vouch"),
                        String.format(ResManager.loadKDString("操作发票%1$s张", "InvoiceOperateService_53",
                                "imc-rim-formplugin"), CommonUtils.getMultiValues(serials).size()),
                        "rim_invoice", RequestContext.get().getOrgId());
                ILogHelper.saveLog(logInfo);
                // account_time is not reset here, so the next entry keeps the previous booking
                // time unless changed.
                this.getModel().setValue("vouchid", null);
                this.getModel().setValue("vouch_no", null);
                this.getModel().setValue("account_date", new Date());
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("操作成功", "AddVouchPlugin_1", "imc-rim-formplugin"));
                this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("维护入账信息","AddVouchPlugin_2", "imc-rim-formplugin")));
                this.getView().updateView();
            } else {
                // If a direct save already deleted them, isVouchSerials is left out so the parent
                // does not delete again.
                if(!"0".equals(deleteFlag)){
                    data.put("isVouchSerials",isVouchSerials);
                }
                this.getView().returnDataToParent(data);
                this.getView().close();
            }
        } else if ("btncancel".equals(control.getKey())) {
            //有数据库增删改的情况调用
            if ("1".equals(this.getPageCache().get(UPDATE_FLAG))) {
                Map<String, Object> data = new HashMap<>(8);
                data.put("updateBillList", "1");
                this.getView().returnDataToParent(data);
            }
            this.getView().close();
        }

    }

}
