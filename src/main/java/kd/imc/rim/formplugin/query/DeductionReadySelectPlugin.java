/*
 * Submits invoices for pre-selection in a chosen tax period. The caller passes a JSON "param" with
 * a querytype and invoiceIds; afterCreateNewData shows the not-deductible-reason field only for
 * "undeduction". On submit the invoices are loaded, any whose invoice month is later than the
 * period is set aside in a fail list, and the rest are split by querytype: the five
 * deduction-style types become JSON rows built by addTaxDeductInvoiceArray, the others are
 * collected by serial number. Both groups are sent under one batch number, and a success, partial
 * or failure message goes back to the parent.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.deduction.ReadyDeductSelectSerive;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.compress.utils.Lists;

public class DeductionReadySelectPlugin extends AbstractFormPlugin {

       @Override
    public void registerListener(EventObject e) {

        this.addClickListeners("submit");
    }

    @Override
    public void afterCreateNewData(EventObject e) {

    // Hidden by default so only the "undeduction" query shows the reason field.
    this.getView().setVisible(Boolean.FALSE, "not_deductible_type");

    Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
    if (parentCustomParams != null){
      JSONObject param = (JSONObject) parentCustomParams.get("param");
      if (param != null){
        String queryType = param.getString("querytype");
        if ("undeduction".equals(queryType)){
          this.getView().setVisible(Boolean.TRUE,"not_deductible_type");
        }
      }

    }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();

        if ("submit".equals(control.getKey())) {
          // The period is required before anything is loaded.
          Object taxPeriod = this.getModel().getValue("tax_period");
          if(taxPeriod == null){
            this.getView().showTipNotification(ResManager.loadKDString("税控所属期不能为空。",
                "HistoryDeductStatisticsPlugin_36", "imc-rim-formplugin"));
            return;
          }
          Date taxPeriodDate = (Date)taxPeriod;

            Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
            if (parentCustomParams != null) {

                JSONObject param = (JSONObject) parentCustomParams.get("param");

                String queryType = param.getString("querytype");
                JSONArray primaryKeyValues = param.getJSONArray("invoiceIds");

                // Loads every rim_invoice field for the ids listed in invoiceIds.
                DynamicObject[] mainObject = BusinessDataServiceHelper.load("rim_invoice", MetadataUtil.getFields("rim_invoice"),
                    new QFilter[] {new QFilter("id","in", primaryKeyValues)});

                List<String> failList = Lists.newArrayList();
                if (mainObject.length > 0) {

                    ReadyDeductSelectSerive selectSerive = new ReadyDeductSelectSerive();
                    // One batch number with prefix "READY" ties both submissions below together.
                    String batchNo = UUID.getBatchNo("READY");

                    JSONArray taxDeductInvoiceArray = new JSONArray();

                    List<String> transportDeductSerialNos = Lists.newArrayList();

                    String notDeductibleType = null;
                    for (DynamicObject main : mainObject) {
                        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(main.get("invoice_type"));

                        // 预勾选需要选择所属期
                      Date invoiceDate = main.getDate("invoice_date");
                      // Invoices without an invoice date skip the period check and are always
                      // submitted.
                      if(invoiceDate != null){
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
                        String invoiceDateStr = sdf.format(invoiceDate);
                        String taxPeriodDateStr = sdf.format(taxPeriodDate);

                        //开票月份晚于所属期的发票不提交
                        int result = invoiceDateStr.compareTo(taxPeriodDateStr);
                        if (result > 0){
                          String invoiceCode = main.getString("invoice_code");
                          String invoiceNo = main.getString("invoice_no");
                          String invoiceInfo;
                          // Failed invoices are reported as code-number, or just the number when
                          // the code is empty.
                          if (StringUtils.isEmpty(invoiceCode)){
                            invoiceInfo = invoiceNo;
                          }else {
                            invoiceInfo = invoiceCode + "-" + invoiceNo;
                          }
                          failList.add(invoiceInfo);
                          continue ;
                        }
                      }

                        // These five query types go to the tax-deduction pre-selection; every
                        // other type goes through the transport path by serial number.
                        if ("undeduction".equals(queryType) || "deduction".equals(queryType) || "drawback".equals(queryType)
                            || "readyselect_deduction".equals(queryType) || "readyselect_undeduction".equals(queryType)){
                          notDeductibleType = (String)this.getModel().getValue("not_deductible_type");
                          // A missing reason under "undeduction" aborts the whole submit with a
                          // tip; nothing from this batch has been sent yet and the form stays
                          // open.
                          if (StringUtils.isEmpty(notDeductibleType) && "undeduction".equals(queryType)){
                            this.getView().showTipNotification(ResManager.loadKDString("不抵扣勾选请填写不抵扣原因。",
                                "SelectInvoiceExcelService_64", "imc-rim-formplugin"));
                            return;
                          }
                            // 抵扣勾选发票
                            taxDeductInvoiceArray.add(addTaxDeductInvoiceArray(main, invoiceType,taxPeriodDate,
                                queryType,notDeductibleType));
                        }else {
                            transportDeductSerialNos.add(main.getString("serial_no"));
                        }

                    }
                    // Both services are called even when their list is empty; the mode values "4"
                    // and "2" are passed as they stand.
                    selectSerive.readyDeductSelect(taxDeductInvoiceArray, "4", taxPeriodDate, batchNo);
                  selectSerive.readyDeductTransport(transportDeductSerialNos, "2", taxPeriodDate, batchNo);

                  if (failList.isEmpty()){
                    this.getView().returnDataToParent(ResManager.loadKDString("提交预勾选成功。",
                        "ReadyDudectSelectPlugin_15", "imc-rim-formplugin"));
                  } else if (failList.size() == mainObject.length){
                    this.getView().returnDataToParent(String.format(ResManager.loadKDString("提交预勾选失败：%s 开票日期不得小于税款所属期",
                        "ReadyDudectSelectPlugin_38", "imc-rim-formplugin"),failList));
                  }else {
                    this.getView().returnDataToParent(String.format(ResManager.loadKDString("提交预勾选成功,部分发票数据提交失败：%s 开票日期不得小于税款所属期",
                        "ReadyDudectSelectPlugin_37", "imc-rim-formplugin"),failList));
                  }

                  this.getView().close();
                  return;

                }
            }
          // Reached only when there are no custom params or no invoice was loaded; the form stays
          // open.
          this.getView().returnDataToParent(ResManager.loadKDString("操作失败",
                  "ReadyDudectSelectConfirmPlugin_48", "imc-rim-formplugin"));
        }
    }

  private JSONObject addTaxDeductInvoiceArray(DynamicObject main, Long invoiceType,Date taxPeriodDate,
      String queryType,String notDeductibleType) {
        JSONObject example = new JSONObject();
        example.put("serial_no", main.getString("serial_no"));
        example.put("invoice_type", invoiceType);
        // Purpose "1" is the default; "undeduction" gives "2" with its reason attached, and
        // "drawback" gives "3".
        String deductionPurpose = "1";
        if ("undeduction".equals(queryType)){
          deductionPurpose = "2";
          example.put("not_deductible_type",notDeductibleType);
        }else if("drawback".equals(queryType)){
          deductionPurpose = "3";
        }
        example.put("deduction_purpose",deductionPurpose);

        // 非海关缴款书、非电子专票时才传发票代码
        if (!InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            example.put("invoice_code", main.getString("invoice_code"));
        }

        example.put("invoice_no", main.getString("invoice_no"));

        example.put("effective_tax_amount", main.get("effective_tax_amount"));
        // The period is sent as "yyyyMM", unlike the "yyyy-MM" form used for the month check.
        example.put("tax_period", DateUtils.format(taxPeriodDate, "yyyyMM"));
        example.put("authenticate_flag","4");

        return example;
    }

}
