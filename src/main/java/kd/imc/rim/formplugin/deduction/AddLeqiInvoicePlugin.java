/*
 * Dialog for choosing the criteria used to pull invoices through the Leqi channel. On opening, it
 * defaults the organisation to the current one and the date range to the three months up to now.
 * On OK it checks the organisations, the date range, the invoice number and the tax period, then
 * resolves tax numbers from the typed list or from the organisations. It keeps only tax numbers
 * whose down deduction type is "5", returns the criteria to the parent view and closes. Cancel
 * only closes.
 */
package kd.imc.rim.formplugin.deduction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;

public class AddLeqiInvoicePlugin extends AbstractFormPlugin {
	
	@Override
    public void registerListener(EventObject e) {
        // Both buttons are handled in click; any other control is ignored there.
        this.addClickListeners(new String[] { "btnok", "btncancel" });
    }
	
	public void afterCreateNewData(EventObject e) {
		getModel().setValue("org",Long.valueOf(RequestContext.get().getOrgId()));
		// Setting the maximum date to now stops the picker from choosing a date in the future.
		DateRangeEdit dateRangeEdit = (DateRangeEdit)this.getControl("invoicedate");
		Date nowdate = new Date();
		dateRangeEdit.setMaxDate(nowdate);
        // The start date is three months before now and the end date is now, so OK works with no
        // further input.
        getModel().setValue("startdate",DateUtils.addMonth(nowdate, -3));
        getModel().setValue("enddate",nowdate);
        // The multi-select organisation field is preset to the current organisation id.
        getModel().setValue("orgs", new Long[] {RequestContext.get().getOrgId()});
    }
	
	public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        if ("btnok".equals(control.getKey())) {
        	
        	// 核算组织不可以为空
        	DynamicObjectCollection orgs = (DynamicObjectCollection)getModel().getValue("orgs");
        	
        	if (orgs == null || orgs.isEmpty()) {
				getView().showErrorNotification(ResManager.loadKDString("“核算组织”不能为空。", "AddLeqiInvoicePlugin_0", "imc-rim-formplugin"));
				return;
			}
        	
        	// 核算组织ID列表
        	List<String> orgIds = orgs.stream()
        			.map(dy -> DynamicObjectUtil.getDynamicObjectLongValue(dy.get("fbasedataid")))
        			.map(String::valueOf)
        			.collect(Collectors.toList());
        	
        	Date startDate = (Date) getModel().getValue("startdate");
        	Date endDate = (Date) getModel().getValue("enddate");
        	// 拉取账期
        	Date taxperiod = (Date)getModel().getValue("taxperiod");
        	String invoiceNo = (String)getModel().getValue("invoice_no");
        	String invoiceCode = (String)getModel().getValue("invoice_code");
        	// The request is refused only when the date range is incomplete, the invoice number is
        	// blank and the tax period is empty together. Any one of these is enough, but an
        	// invoice code alone does not count.
        	if ((startDate == null || endDate == null) && StringUtils.isEmpty(invoiceNo) && taxperiod == null) {
				getView().showErrorNotification(ResManager.loadKDString("“开票日期范围”和“发票号码”不能同时为空。", "AddLeqiInvoicePlugin_1", "imc-rim-formplugin"));
				return;
        	}
        	
        	// 开票日期范围不可以超过180天
        	if (startDate != null && endDate != null) {
        		// Equal start and end dates pass this check.
        		if (startDate.compareTo(endDate) > 0) {
        			getView().showErrorNotification(ResManager.loadKDString("“开始日期”需小于等于“结束日期”。", "AddLeqiInvoicePlugin_2", "imc-rim-formplugin"));
    				return;
				}
        		
            	// Ranges longer than 180 days are refused, so 181 days fails and exactly 180 days
            	// passes.
            	long days = DateUtils.daysBetween(endDate, startDate);
            	if (days > 180) {
        			getView().showErrorNotification(ResManager.loadKDString("“开票日期”范围需小于等于180天。", "AddLeqiInvoicePlugin_4", "imc-rim-formplugin"));
    				return;
				}
			}

        	List<String> taxNoList = null;

        	// 输入的税号
			String taxNoStr = (String)getModel().getValue("taxno");
        	if(StringUtils.isNotBlank(taxNoStr)){
				// Splits on commas and trims each part, so " A1, B2 " becomes ["A1", "B2"];
				// "A1,,B2" keeps an empty entry in the middle.
				String[] taxNoArray = taxNoStr.trim().split(",");
				taxNoList = Arrays.stream(taxNoArray).map(String::trim).collect(Collectors.toList());
			}
        	// When no tax number is typed in, one is looked up for each organisation and
        	// organisations without one are skipped. If none is found, the TAX_NO_NULL message is
        	// shown.
        	if(CollectionUtils.isEmpty(taxNoList)){
				taxNoList = orgIds.stream()
						.map(orgIdStr -> BigDecimalUtil.transDecimal(orgIdStr).longValue())
						.map(TenantUtils::getTaxNoByOrgId)
						.filter(StringUtils::isNotEmpty)
						.collect(Collectors.toList());
				if (taxNoList.isEmpty()) {
					getView().showErrorNotification(ErrorType.TAX_NO_NULL.getName());
					return;
				}
			}

			List<String> lqTaxNos = new ArrayList<>();
			// Only tax numbers whose down deduction type is "5" are kept. Others are dropped
			// silently, as long as at least one tax number qualifies.
			for (String taxNo : taxNoList) {
				String dkType = DeductionConstant.getDownDkType(taxNo);
				if ("5".equals(dkType)) {
					lqTaxNos.add(taxNo);
				}
			}
        	if (lqTaxNos.isEmpty()) {
				// The error lists every candidate tax number, joined with commas, not only the
				// rejected ones.
				getView().showErrorNotification(String.format(ResManager.loadKDString("税号[%1$s]收票通道非乐企平台,请确认该税号是否使用乐企收票通道", "AddLeqiInvoicePlugin_3", "imc-rim-formplugin"),String.join(",", taxNoList)));
				return;
			}

        	// The dates are formatted text and may be absent when not entered; orgId and taxno are
        	// JSON array strings, and invoiceNo and invoiceCode are raw field values.
        	Map<String,Object> returnData = new HashMap<>(3);
        	returnData.put("startDate", DateUtils.format(startDate));
        	returnData.put("endDate", DateUtils.format(endDate));
        	returnData.put("orgId", SerializationUtils.toJsonString(orgIds));
        	returnData.put("invoiceNo", invoiceNo);
        	returnData.put("invoiceCode", invoiceCode);
			// 有效的乐企税号
        	returnData.put("taxno", SerializationUtils.toJsonString(lqTaxNos));
			if (taxperiod != null) {
				// The tax period is moved to the first day of its month and is added only when one
				// was chosen.
				returnData.put("taxperiod", DateUtils.getFirstDateOfMonth(taxperiod));
			}
        	// The parent receives the map first, and only then is this dialog closed.
        	this.getView().returnDataToParent(returnData);
        	this.getView().close();
        } else if ("btncancel".equals(control.getKey())) {
        	this.getView().close();
        }
    }
}
