/*
 * A dialog plugin that lets the user pick a new tax period for a tax number passed in by the
 * opening form, then returns it to that form. On creation it reads taxNo, taxPeriod (yyyyMM) and
 * dkType from the custom params and defaults the picker to the month before the original period.
 * For dkType "5" it also hides keep_select and bounds the picker. After a successful change
 * operation it checks the choice and returns the period and a status to the parent.
 */
package kd.imc.rim.formplugin.deduction;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 变更税期
 */
public class ChangeTaxPeriodPlugin extends AbstractFormPlugin {

    private static Log LOGGER = LogFactory.getLog(ChangeTaxPeriodPlugin.class);

    private static final String TAX_PERIOD_CHANGE =  "taxperiod";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok","btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        LOGGER.info("变更属期参数：{}", customParams);
        this.getModel().setValue("tax_no", customParams.get("taxNo"));
        String taxPeriod = (String) customParams.get("taxPeriod");
        // For example "202405" parses to May 2024, so the default period becomes April 2024.
        Date date = DateUtils.stringToDate(taxPeriod, "yyyyMM");
        Date changeTaxPeriod = DateUtils.addMonth(date, -1);
        String dkType = (String) customParams.get("dkType");
        if("5".equals(dkType)){
            this.getView().setVisible(Boolean.FALSE,"keep_select");
            // The range runs from the previous month to the month after the original period,
            // capped at the first day of the current month. For 202405 opened in May 2024 the
            // minimum is April, and June is after May 1, so the maximum becomes May.
            DateEdit dateRangeEdit = this.getControl(TAX_PERIOD_CHANGE);
            dateRangeEdit.setMinDate(changeTaxPeriod);
            //当前自然月
            Date currentMonth = DateUtils.getFirstDateOfMonth(new Date());
            Date taxperiodNextMonth = DateUtils.addMonth(date,1);
            dateRangeEdit.setMaxDate(taxperiodNextMonth);
            //下月在当前自然月之后
            if (DateUtils.compare(taxperiodNextMonth,currentMonth)>0){
                //控件的最大值设置为当前自然月
                dateRangeEdit.setMaxDate(currentMonth);
            }
        }
        //默认值为原属期前一个月
        this.getModel().setValue(TAX_PERIOD_CHANGE, changeTaxPeriod);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if (afterDoOperationEventArgs.getOperationResult() == null || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("change".equals(operateKey)) {
            Boolean keepSelect = (Boolean) this.getModel().getValue("keep_select");
            Date taxperiod = (Date) this.getModel().getValue(TAX_PERIOD_CHANGE);
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            //抵扣类型
            String dkType =(String) customParams.get("dkType");
            if("5".equals(dkType)){
                //原属期
                String taxPeriod = (String) customParams.get("taxPeriod");
                Date date = DateUtils.stringToDate(taxPeriod, "yyyyMM");
                // The allowed range still includes the original period, so choosing it exactly is
                // rejected here.
                if(DateUtils.compare(taxperiod,date)==0){
                    this.getView().showTipNotification(ResManager.loadKDString("选择当前属期前一个月或是不超过当前自然月的属期。", "CurrentDeductStatisticsPlugin_84",
                            "imc-rim-formplugin"));
                    return;
                }
            }
            Map<String, Object> map = new HashMap<>(2);
            // Gives "2" only when keep_select is exactly false; true or null give "1".
            String status = Boolean.FALSE.equals(keepSelect) ? "2" : "1";
            map.put("taxPeriod", DateUtils.format(taxperiod,"yyyyMM"));
            map.put("status", status);
            // The parent receives the period as yyyyMM text plus the status before the dialog
            // closes.
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }
}
