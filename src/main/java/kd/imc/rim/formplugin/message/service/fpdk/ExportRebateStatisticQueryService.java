/*
 * Answers the export rebate statistics query by returning two summary rows, one with
 * statInvoiceType "01" for invoices and one with "04" for customs payment documents, each with a
 * count and a total tax amount. getResult validates taxPeriod (yyyyMM, not later than the current
 * month) and queryType ("0" by default, or "1"), then picks the deduction channel from the tax
 * number. Channel "5" supports only queryType "1" and totals rim_invoice records locally in
 * getlqCurrentStatistics. Any other channel calls the deduct service's getDrawbackStatisticTable
 * and folds its tjInfoArr rows into the same two summaries.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

/**
 * 出口退（免）税统计表查询
 */
public class ExportRebateStatisticQueryService extends AbstractFpdkService {

    /**
     * Stores the message type so doBusiness applies the response cleanup for this handler.
     */
    public ExportRebateStatisticQueryService(String type) {
        this.type = type;
    }

    /**
     * Runs after doBusiness has set taxNo and orgId, so both are read straight from reqJson here.
     */
    @Override
    public ApiResult getResult(JSONObject reqJson) {
        String taxPeriod = reqJson.getString("taxPeriod");
        String queryType = reqJson.getString("queryType");
        String taxNo = reqJson.getString("taxNo");
        long orgId = reqJson.getLongValue("orgId");
        // Without a taxPeriod, monthStart stays at the current instant and is later formatted to
        // the current yyyyMM. With "202401" it becomes the first moment of January 2024, which is
        // checked against the first day of the current month, so any later month fails.
        Date monthStart = new Date(), currentPeriod = DateUtils.getFirstDateOfMonth(new Date());
        try {
            if (StringUtils.isNotEmpty(taxPeriod)) {
                monthStart = toMonthStart(taxPeriod);
                if (monthStart.after(currentPeriod)) {
                    return ApiResult.fail(ResManager.loadKDString("参数错误","FpzsTestPlugin_11", "imc-rim-formplugin"), ErrorType.PARAM_ERROR.getCode());
                }
            }
        } catch (Exception e) {
            // The IllegalArgumentException thrown by toMonthStart for a malformed or impossible
            // month ends up here and becomes the same parameter error.
            return ApiResult.fail(ResManager.loadKDString("参数错误","FpzsTestPlugin_11", "imc-rim-formplugin"), ErrorType.PARAM_ERROR.getCode());
        }
        // 不传默认当前月份
        if (StringUtils.isEmpty(taxPeriod)) {
            reqJson.put("taxPeriod", DateUtils.format(new Date(), "yyyyMM"));
        }
        // 不传就是历史统计,0-历史统计，1-实时统计
        if (StringUtils.isEmpty(queryType)) {
            queryType = "0";
        } else if (!"0".equals(queryType) && !"1".equals(queryType)) {
            return ApiResult.fail(ResManager.loadKDString("参数错误","FpzsTestPlugin_11", "imc-rim-formplugin"), ErrorType.PARAM_ERROR.getCode());
        }
        String dkType = DeductionConstant.getDkType(taxNo);
        // In unit-test mode the channel comes from the request instead of the tax number, so both
        // branches below can be exercised.
        if (RimConfigUtils.isUnitTest()) dkType = reqJson.getString("dkType");
        // 乐企通道
        if ("5".equals(dkType)) {
            // On channel "5", queryType "1" is computed locally, while the default "0" returns
            // LQ_NONSUPPORT.
            if ("1".equals(queryType)) {
                JSONObject result = getlqCurrentStatistics(taxNo, monthStart, orgId);
                return RimApiHelper.convertApiResult(result);
            }
            return ApiResult.fail(ResManager.loadKDString("暂不支持乐企通道退税统计。",
                "DrawbackStatisticsPlugin_36", "imc-rim-formplugin"), ErrorType.LQ_NONSUPPORT.getCode());
        }
        // 非乐企通道
        DeductService deductService =
            DeductServiceFactory.newInstanceForDeduct(dkType, Long.valueOf(orgId));
        // A fresh parameter object is sent, with the period normalized from monthStart, so any
        // other request fields are not forwarded.
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("taxPeriod", DateUtils.format(monthStart, "yyyyMM"));
        param.put("queryType", queryType);
        JSONObject result = deductService.getDrawbackStatisticTable(param);
        // 测试用例时数据转换成JSONObject
        if(RimConfigUtils.isUnitTest()){
            // In unit-test mode the live result is replaced by a stored fixture before
            // aggregation.
            String resultStr = CommonUtils.getUnitTestResult("Aws-", "rebate_statistic_query");
            result = JSONArray.parseObject(resultStr);
        }
        // 将返回的明细按发票和海关缴款书分别汇总
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            if (data == null) return RimApiHelper.convertApiResult(result);
            JSONArray tjInfoArr = data.getJSONArray("tjInfoArr");
            // 发票
            int invoiceNum = 0;
            // 海关缴款书
            int hgjksNum = 0;
            BigDecimal invoiceTaxAmount = BigDecimal.ZERO, hgjksTaxAmount = BigDecimal.ZERO;
            if (!CollectionUtils.isEmpty(tjInfoArr)) {
                for (int i = 0; i < tjInfoArr.size(); i++) {
                    JSONObject statistic = tjInfoArr.getJSONObject(i);
                    String invoiceType = statistic.getString("invoiceType");
                    String statType = statistic.getString("statInvoiceType");
                    // Rows go to the invoice group by invoiceType 4, 2 or 11, or statInvoiceType
                    // "01", and to the customs group by 21 or "04"; other rows are ignored. For
                    // example, {4, deductibleNum 3, deductibleTax 10.00} plus {21, 1, 5.00} gives
                    // invoices 3/10.00 and customs 1/5.00.
                    if ("4".equals(invoiceType) || "2".equals(invoiceType) || "11".equals(invoiceType) || "01".equals(statType)) {
                        int deductibleNum = statistic.getIntValue("deductibleNum");
                        invoiceNum += deductibleNum;
                        BigDecimal deductibleTax = statistic.getBigDecimal("deductibleTax");
                        invoiceTaxAmount = invoiceTaxAmount.add(deductibleTax);
                    } else if ("21".equals(invoiceType) || "04".equals(statType)) {
                        int deductibleNum = statistic.getIntValue("deductibleNum");
                        hgjksNum += deductibleNum;
                        BigDecimal deductibleTax = statistic.getBigDecimal("deductibleTax");
                        hgjksTaxAmount = hgjksTaxAmount.add(deductibleTax);
                    }
                }
            }
            JSONObject returnData = new JSONObject();
            JSONObject invoices = new JSONObject();
            invoices.put("num", invoiceNum);
            invoices.put("totalTaxAmount", invoiceTaxAmount);
            invoices.put("statInvoiceType", "01");
            JSONObject hgjks = new JSONObject();
            hgjks.put("num", hgjksNum);
            hgjks.put("totalTaxAmount", hgjksTaxAmount);
            hgjks.put("statInvoiceType", "04");
            JSONArray arrays = new JSONArray();
            arrays.add(invoices);
            arrays.add(hgjks);
            returnData.put("statInfoArr", arrays);
            // The original data is replaced entirely, so tjInfoArr and any other upstream fields
            // are not returned.
            result.put("data", returnData);
        }
        return RimApiHelper.convertApiResult(result);
    }
    /**
     * 乐企实时统计（退税）
     *
     * @param taxNo 纳税人识别号
     * @param taxPeriod 所属期
     */
    private JSONObject getlqCurrentStatistics(String taxNo, Date taxPeriod, long orgId) {
        // The period filter matches the first day of the given month, so any date within the month
        // selects the same records.
        Date beginDate = DateUtils.getFirstDateOfMonth(taxPeriod);
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        QFilter delFilter = new QFilter("delete", "=", "1");
        QFilter taxNoFilter = new QFilter("buyer_tax_no", "=", taxNo);
        QFilter periodFilter = new QFilter("tax_period", "=", beginDate);
        QFilter statusFilter = new QFilter("authenticate_flag", "in", new String[] { "1", "2", "3" });
        QFilter typeFilter = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getVatDrawbackTypes());
        QFilter useFilter = new QFilter("deduction_purpose", "=", "3");
        QFilter taxnoFilter = new QFilter("org", "=", orgId);
        // All eight filters are combined, restricting the query to the tenant, buyer tax number,
        // organisation, period, allowed authentication flags, invoice types and deduction purpose.
        DynamicObjectCollection rimInvoices = QueryServiceHelper.query("rim_invoice",
            "id,invoice_type,effective_tax_amount",
            new QFilter[] { periodFilter, statusFilter, typeFilter, useFilter, taxnoFilter, tenantFilter, delFilter, taxNoFilter });
        int invoiceNum = 0;
        int hgjksNum = 0;
        BigDecimal invoiceTaxAmount = BigDecimal.ZERO;
        BigDecimal hgjksTaxAmount = BigDecimal.ZERO;
        // Each record counts as one and adds its effective_tax_amount. The HGJKS type goes to the
        // customs total and every other type to the invoice total, so no record is dropped.
        for (DynamicObject invoice : rimInvoices) {
            long invoiceType = invoice.getLong("invoice_type");
            BigDecimal effectiveTaxAmount = invoice.getBigDecimal("effective_tax_amount");
            if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                hgjksNum++;
                hgjksTaxAmount = hgjksTaxAmount.add(effectiveTaxAmount);
            } else {
                invoiceNum++;
                invoiceTaxAmount = invoiceTaxAmount.add(effectiveTaxAmount);
            }
        }
        JSONArray statInfoArr = new JSONArray();
        JSONObject item = new JSONObject();
        JSONObject hgItem = new JSONObject();
        item.put("statInvoiceType", "01");    // 发票种类
        item.put("num", invoiceNum);
        item.put("totalTaxAmount", invoiceTaxAmount);
        statInfoArr.add(item);
        // 海关缴款书
        hgItem.put("statInvoiceType", "04");
        hgItem.put("num", hgjksNum);
        hgItem.put("totalTaxAmount", hgjksTaxAmount);
        statInfoArr.add(hgItem);
        JSONObject data = new JSONObject();
        data.put("statInfoArr", statInfoArr);
        // The result is built with errcode "0000" and description "success", the same shape
        // getResult passes to RimApiHelper for channel results.
        JSONObject result = new JSONObject();
        result.put("data", data);
        result.put("errcode", "0000");
        result.put("description", "success");
        return result;
    }

    /**
     * Shared formatter for yyyyMM parsing.
     */
    private static final DateTimeFormatter YM = DateTimeFormatter.ofPattern("yyyyMM");

    /** 默认时区 */
    public static Date toMonthStart(String yyyymm) {
        // Uses the JVM default time zone, so the same input can map to a different instant on
        // servers in other zones.
        return toMonthStart(yyyymm, ZoneId.systemDefault());
    }

    /** 指定时区 */
    public static Date toMonthStart(String yyyymm, ZoneId zone) {
        // Null or anything other than six digits is rejected before parsing.
        if (yyyymm == null || !yyyymm.trim().matches("\\d{6}")) {
            throw new IllegalArgumentException("Illegal format");
        }
        try {
            // Six digits with an impossible month, such as month 13, throw DateTimeParseException,
            // which is rethrown as IllegalArgumentException so callers only handle one type. For
            // example, "202402" returns 2024-02-01 00:00 in the given zone.
            YearMonth ym = YearMonth.parse(yyyymm, YM);          // 校验月份合法性（如 202513 抛异常）
            return Date.from(ym.atDay(1).atStartOfDay(zone).toInstant());
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }
}
