/*
 * Downloads pending agricultural-product invoices for one organization from a form. When the form
 * is created, it defaults the organization and an invoice-date range. The download starts only
 * after the down_invoice operation has succeeded. applyDown then resolves organization, tax number
 * and receiving channel, and stops with a message if no channel is configured, if the channel code
 * is anything but "4", or if the taxpayer is small-scale. Otherwise it packs the form's filter
 * fields into a JSON parameter and hands it to InvoiceHeaderDownService.downAgricInvoice. The
 * returned result decides whether a success or an error notification is shown.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.DateRangeEdit;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceHeaderDownService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 下载待处理农产品发票
 */
public class AgricInvoiceDownPlugin extends LicenseFormPlugin {

    /** 按钮 **/
    private static final String BTN_DOWN = "down_invoice";

    /** 下载组织字段 **/
    private static final String DOWN_ORG = "org";

    /** 参数：发票开具日期开始日期 **/
    private static final String PARAM_INVOICE_START_DATE = "invoice_date_start";

    /** 参数：发票开具日期结束日期 **/
    private static final String PARAM_INVOICE_END_DATE = "invoice_date_end";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers for toolbar item clicks, but the download itself is driven from
        // afterDoOperation rather than from a click handler.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue(DOWN_ORG, RequestContext.get().getOrgId());
        initCondition();
    }

    private void initCondition() {
        Date nowDate = new Date();
        // 日期最小值置为当前时间的前365天
        Date dataMin = DateUtils.addDay(nowDate, -365);
        DateRangeEdit dateRangeEdit = (DateRangeEdit) this.getControl("invoice_date");
        dateRangeEdit.setMinDate(dataMin);
        dateRangeEdit.setMaxDate(nowDate);

        // The default range runs from the first day of the current month to the current moment.
        getModel().setValue(PARAM_INVOICE_START_DATE, DateUtils.getFirstDateOfMonth(nowDate));
        getModel().setValue(PARAM_INVOICE_END_DATE, nowDate);
        getModel().setValue(DOWN_ORG, RequestContext.get().getOrgId());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // A missing or failed operation result returns early, so a failed operation never starts a
        // download.
        if (afterDoOperationEventArgs.getOperationResult() == null
                || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (BTN_DOWN.equals(operateKey)) {
            applyDown();
        }
    }

    /**
     * 执行下载
     */
    private void applyDown() {
        // Uses the organization picked on the form, falling back to the login organization.
        Long orgId = getCurrentOrgId();
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        // The channel is looked up by tax number; an empty result means no receiving channel is
        // configured for it.
        String dkType = DeductionConstant.getDownDkType(taxNo);
        if (StringUtils.isEmpty(dkType)) {
            String checkMsg = String.format(ResManager.loadKDString(
                    "组织税号“%1$s”未配置收票通道，请前往“发票云>基础资料>企业管理>企业信息”配置收票通道为“电子税局新平台”。",
                    "AgricInvoiceDownPlugin_3", "imc-rim-formplugin", new Object[0]), taxNo);
            this.getView().showErrorNotification(checkMsg);
            return;
        }
        // Any channel code other than "4" is rejected, and the message names the configured
        // channel through getDkTypeName.
        if (!"4".equals(dkType)) {
            String channelName = DeductionConstant.getDkTypeName(dkType);
            String checkMsg = String.format(ResManager.loadKDString(
                    "组织税号“%1$s”当前收票通道为“%2$s”，不支持下载待处理农产品，仅电子税局新平台通道支持此功能，请前往“发票云>基础资料>企业管理>企业信息”确认通道配置。",
                    "AgricInvoiceDownPlugin_0", "imc-rim-formplugin", new Object[0]), taxNo, channelName);
            this.getView().showErrorNotification(checkMsg);
            return;
        }
        if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
            // Shown as a tip with a duration of 2000 instead of an error, and the download stops.
            this.getView().showTipNotification(ErrorType.SMALL_SCALE_TAXPAYER_DOWN.getName(), 2000);
            return;
        }

        // Keys in this parameter are the names the download service reads; the three agricultural
        // filters go in exactly as stored in the form fields.
        JSONObject param = new JSONObject();
        Date startDate = (Date) getModel().getValue(PARAM_INVOICE_START_DATE);
        Date endDate = (Date) getModel().getValue(PARAM_INVOICE_END_DATE);

        // 农产品专有字段值
        String agriceType = (String) getModel().getValue("purchase_ticket");
        String invoiceStatus = (String) getModel().getValue("invoice_status");
        String processingStatus = (String) getModel().getValue("agric_handle_status");

        param.put("taxNo", taxNo);
        param.put("farmProductType", agriceType);
        param.put("invoiceStatus", invoiceStatus);
        param.put("processingStatus", processingStatus);
        param.put("startDate", DateUtils.format(startDate));
        param.put("endDate", DateUtils.format(endDate));

        InvoiceHeaderDownService invoiceHeaderDownService = new InvoiceHeaderDownService(orgId);
        // The service is built for the organization and is also given the tax number and
        // organization on the call.
        JSONObject result = invoiceHeaderDownService.downAgricInvoice(taxNo, orgId, param);

        // On failure, the result's "description" text fills the %1$s slot of the error message.
        if (ResultContant.isSuccess(result)) {
            this.getView()
            		.showSuccessNotification(ResManager.loadKDString("操作成功，下载记录请到“发票归集管理-数据同步日志查询”列表中查看",
            				"AgricInvoiceDownPlugin_1", "imc-rim-formplugin", new Object[0]));
        } else {
        	this.getView()
        	.showErrorNotification(String.format(ResManager.loadKDString("操作失败：%1$s。", 
        			"AgricInvoiceDownPlugin_2", "imc-rim-formplugin", new Object[0]),result.getString("description")));
        }
    }

    private Long getCurrentOrgId() {
        // An empty org field leaves the request-context organization as the result; otherwise the
        // selected organization's "id" is used.
        DynamicObject org = (DynamicObject) getModel().getValue(DOWN_ORG);
        Long orgId = RequestContext.get().getOrgId();
        if (org != null) {
            orgId = org.getLong("id");
        }
        return orgId;
    }

}
