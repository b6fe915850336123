/*
 * Confirms every invoice waiting to be ticked for one tax number and period. getResult collects
 * five id lists from ReadyDeductConfirmService: VAT deduct, VAT non-deduct, VAT drawback, and two
 * passenger-transport sets. It fails if all five are empty, and otherwise hands them with a fresh
 * task number to asyncConfirm. VAT lists go through selectTaxInvoice, which splits the re-queried
 * invoices into general, customs and withholding groups and submits each through
 * GxInvoiceService.asyncSelect. Transport lists are merged, deducted by serial number, and logged
 * with their accounts under one batch number. The caller receives the task number with an async
 * flag, or a locked-status error when only locked VAT work was pending.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.ReadyDeductConfirmService;
import kd.imc.rim.common.invoice.deduction.SelectAccountService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

import org.apache.commons.compress.utils.Lists;

public class ReadySelectConfirmService extends AbstractFpdkService {

    private static Log LOGGER = LogFactory.getLog(ReadySelectConfirmService.class);

    public ReadySelectConfirmService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqJson) {
        // orgIds.get(0) is used below for the lock check and confirmation, so at least one
        // organisation must be linked to the tax number once any ready invoices are found.
        Date taxPeriod = DeductionUtils.getParamTaxPeriod(reqJson.getString("taxPeriod"));
        String taxNo = reqJson.getString("taxNo");
        checkSmallScaleTaxpayer(taxNo);
        //取关联当前税号的企业组织
        List<Long> orgIds = getAllOrgIdByTaxNo(taxNo);
        //查询待确认的抵扣进项增值税专用发票(待勾选)
        ReadyDeductConfirmService confirmService = new ReadyDeductConfirmService();
        // Each query returns a map whose "ids" entry holds invoice ids. An empty map leaves the
        // matching list null, which every later step treats as nothing to do.
        Map<String, Object> readyVatDeductInvoices = confirmService.queryDeductReadySelect(orgIds, null, taxNo, taxPeriod, InputInvoiceTypeEnum.getDeductionTypes(), null);
        List<Long> readyVatDeductIds = null;
        if (!CollectionUtils.isEmpty(readyVatDeductInvoices)) {
            readyVatDeductIds = (List<Long>) readyVatDeductInvoices.get("ids");
        }
        //查询待确认的不抵扣进项增值税专用发票(待勾选)
        Map<String, Object> readyVatUnDeductInvoices = confirmService.queryUnDeductReadySelect(orgIds, null, taxNo, taxPeriod, InputInvoiceTypeEnum.getDeductionTypes());
        List<Long> readyVatUnDeductIds = null;
        if (!CollectionUtils.isEmpty(readyVatUnDeductInvoices)) {
            readyVatUnDeductIds = (List<Long>) readyVatUnDeductInvoices.get("ids");
        }

        //退税勾选
        Map<String, Object> readyVatDrawbackInvoices = confirmService.queryVatDrawBackReadySelect(orgIds, null, taxNo, taxPeriod,InputInvoiceTypeEnum.getVatDrawbackTypes());
        List<Long> readyVatDrawbackIds = null;
        if (!CollectionUtils.isEmpty(readyVatDrawbackInvoices)) {
            readyVatDrawbackIds = (List<Long>) readyVatDrawbackInvoices.get("ids");
        }


        //查询待确认的进项运费抵扣-增值税+通行费-正常导入的发票(待勾选)
        Map<String, Object> readyDeductCalcOrdinary = confirmService.queryDeductCalcOrdinary(orgIds, null, taxNo, taxPeriod, "2");
        List<Long> readyDeductCalcOrdinaryIds = null;
        if (!CollectionUtils.isEmpty(readyDeductCalcOrdinary)) {
            readyDeductCalcOrdinaryIds = (List<Long>) readyDeductCalcOrdinary.get("ids");
        }
        //查询待确认的进项运费抵扣-增值税+通行费其他批次的可用发票
        Map<String, Object> readyDeductCalcOthers = confirmService.queryDedutCalcOthers(orgIds, null, taxPeriod,"2");
        List<Long> readyDeductCalcOthersIds = null;
        if (!CollectionUtils.isEmpty(readyDeductCalcOthers)) {
            readyDeductCalcOthersIds = (List<Long>) readyDeductCalcOthers.get("ids");
        }

        // The request fails only when all five lists are empty; any single non-empty list is
        // enough to start a confirmation task.
        if (CollectionUtils.isEmpty(readyVatDeductIds) && CollectionUtils.isEmpty(readyVatUnDeductIds)
                && CollectionUtils.isEmpty(readyDeductCalcOrdinaryIds) && CollectionUtils.isEmpty(readyDeductCalcOthersIds) && CollectionUtils.isEmpty(readyVatDrawbackIds)) {
            return ApiResult.fail(ResManager.loadKDString("没有可确认抵扣的发票。", "ReadySelectConfirmService_0", "imc-rim-formplugin", new Object[0]), ErrorType.PARAM_ERROR.getCode());
        }

        //异步确认
        String taskNo = UUID.randomUUID();
        //校验统计状态是否锁定
        boolean statusLock = false;
        // The statistics lock is checked only when VAT deduct or non-deduct ids exist, using the
        // first organisation. When it is locked, both lists are nulled so asyncConfirm skips them,
        // while the drawback and transport lists still proceed.
        if (!CollectionUtils.isEmpty(readyVatDeductIds) || !CollectionUtils.isEmpty(readyVatUnDeductIds)) {
            statusLock = DeductionUtils.checkStatisticsStatus(taxNo, orgIds.get(0));
            if (statusLock) {
                readyVatDeductIds = null;
                readyVatUnDeductIds = null;
            }
        }

        // asyncConfirm itself runs on this thread and returns before the response is built; the
        // task number links the submissions it makes to the caller's later queries.
        asyncConfirm(taskNo, readyVatDeductIds, readyVatUnDeductIds, readyVatDrawbackIds, readyDeductCalcOrdinaryIds, readyDeductCalcOthersIds, taxNo, taxPeriod, orgIds.get(0));
        JSONObject data = new JSONObject();
        data.put("taskNo", taskNo);
        data.put("asyncFlag", "1");
        JSONObject result = ResultContant.createSuccessJSONObject(data);
        // Example: the lock is set, VAT deduct ids exist, and the drawback and both transport
        // lists are empty. Nothing was submitted, so the success result is replaced with
        // STATISTICS_STATUS_LOCKED. If any of those three lists had ids, the caller still gets the
        // task number.
        if (statusLock) {
            if (CollectionUtils.isEmpty(readyDeductCalcOrdinaryIds) && CollectionUtils.isEmpty(readyDeductCalcOthersIds) && CollectionUtils.isEmpty(readyVatDrawbackIds)) {
                result = ResultContant.createJSONObject(ErrorType.STATISTICS_STATUS_LOCKED);
            }
        }
        return RimApiHelper.convertApiResult(result);
    }

    private void asyncConfirm(String taskNo, List<Long> readyVatInvoices, List<Long> readyVatUnDeductInvoices, List<Long> readyVatDrawbackInvoices,
                              List<Long> readyDeductCalcOrdinary, List<Long> readyDeductCalcOthers, String taxNo, Date taxPeriod, Long orgId) {
        //增值税发票的确认与勾选
        handleVatInvoices(taskNo, readyVatInvoices, readyVatUnDeductInvoices, readyVatDrawbackInvoices, taxNo, taxPeriod, orgId);
        //进项运费抵扣发票的确认
        handleTransportInvoices(taskNo, readyDeductCalcOrdinary, readyDeductCalcOthers, taxNo, taxPeriod, orgId);
    }

    /**
     * Each purpose is submitted separately under the same task number, with its own code: "1"
     * deduct, "2" non-deduct, "3" drawback.
     */
    private void handleVatInvoices(String taskNo, List<Long> readyVatInvoices, List<Long> readyVatUnDeductInvoices,List<Long> readyVatDrawbackInvoices, String taxNo,
                                   Date taxPeriod, Long orgId) {
        //勾选增值税抵扣
        if (!CollectionUtils.isEmpty(readyVatInvoices)) {
            selectTaxInvoice(taskNo, readyVatInvoices, taxNo,  orgId, "1");
        }
        // 勾选增值税不抵扣
        if (!CollectionUtils.isEmpty(readyVatUnDeductInvoices)) {
            selectTaxInvoice(taskNo, readyVatUnDeductInvoices, taxNo, orgId, "2");
        }
        // 勾退税
        if (!CollectionUtils.isEmpty(readyVatDrawbackInvoices)) {
            selectTaxInvoice(taskNo, readyVatDrawbackInvoices, taxNo, orgId, "3");
        }
    }

    /**
     * The emptiness check repeats the caller's guard, so this method can be called with a null
     * list.
     */
    private void selectTaxInvoice(String taskNo, List<Long> readyVatInvoices, String hairTaxpayerNumber, Long orgId, String deductionPurpose) {
        if (CollectionUtils.isEmpty(readyVatInvoices)) {
            return;
        }
        GxInvoiceService gxInvoiceService = new GxInvoiceService();
        JSONObject param = new JSONObject();
        param.put("taxNo", hairTaxpayerNumber);
        param.put("taskNo", taskNo);
        param.put("asyncFlag", "1");
        param.put("selectOperaType", "3");
        // The service is resolved once per call and shared by all three group submissions below.
        DeductService deductService = getDeductService(hairTaxpayerNumber, orgId);
        param.put("billType", "0");
        QFilter filte = new QFilter("id", "in", readyVatInvoices);
        // Invoices are re-read by id, keeping only rows whose authenticate_flag is "4". Ids
        // reported as ready but carrying another flag are not sent, and if no row remains the
        // method returns without any submission.
        QFilter flagfilte = new QFilter("authenticate_flag", "=", "4");
        //查询发票抵扣项
        DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice",
                "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,authenticate_flag," +
                        "effective_tax_amount,buyer_tax_no,org,isvoucher,invoice_status,deduction_flag,deduction_purpose,not_deductible_type," +
                        "saler_name,saler_tax_no,output_type,remark,electronic_no,createtime,purchase_ticket,agric_handle_status,invoice_risk_level," +
                        "domestic_sale_cert_no,outputtypebasedata",
                new QFilter[]{filte, flagfilte});
        if (CollectionUtils.isEmpty(invoiceCollection)) {
            return;
        }
        JSONArray vatDeduction = new JSONArray();
        JSONArray hgDeduction = new JSONArray();
        JSONArray withholdingDeduction = new JSONArray();
        // The invoice type decides the group and the billType it is sent with: customs payments
        // (HGJKS) get "1", withholding gets "2", and every other type keeps the base value "0".
        for (DynamicObject mainIvn : invoiceCollection) {
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainIvn.get("invoice_type"));
            if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                hgDeduction.add(DeductionConstant.createSelectJson(mainIvn));
            } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
                withholdingDeduction.add(DeductionConstant.createSelectJson(mainIvn));
            } else {
                vatDeduction.add(DeductionConstant.createSelectJson(mainIvn));
            }
        }
        //手动对发票选择抵扣或不抵扣
        String deductibleMode = DeductionConstant.getDeductibleMode(deductionPurpose, "1");
        if (!CollectionUtils.isEmpty(vatDeduction)) {
            JSONObject selectParam = new JSONObject();
            // Each group copies the shared base param into a fresh object, so the billType
            // override for customs or withholding does not carry into another group's request.
            selectParam.putAll(param);
            selectParam.put("deductibleMode", deductibleMode);
            selectParam.put("invoices", vatDeduction);
            ApiResult apiResult = gxInvoiceService.asyncSelect(selectParam, hairTaxpayerNumber, deductService);
            LOGGER.info("确认勾选增值税抵扣结果:{}-{}", deductionPurpose, JSONObject.toJSONString(apiResult));
        }

        if (!CollectionUtils.isEmpty(hgDeduction)) {
            JSONObject selectParam = new JSONObject();
            selectParam.putAll(param);
            selectParam.put("billType", "1");
            selectParam.put("deductibleMode", deductibleMode);
            selectParam.put("invoices", hgDeduction);

            ApiResult apiResult = gxInvoiceService.asyncSelect(selectParam, hairTaxpayerNumber, deductService);
            LOGGER.info("确认勾海关抵扣结果:{}-{}", deductionPurpose, JSONObject.toJSONString(apiResult));
        }
        //代扣代缴发票勾选
        if (!CollectionUtils.isEmpty(withholdingDeduction)) {
            JSONObject selectParam = new JSONObject();
            selectParam.putAll(param);
            selectParam.put("billType", "2");
            selectParam.put("deductibleMode", deductibleMode);
            selectParam.put("invoices", withholdingDeduction);
            ApiResult apiResult = gxInvoiceService.asyncSelect(selectParam, hairTaxpayerNumber, deductService);
            LOGGER.info("确认勾增值税代扣代缴抵扣结果:{}-{}", deductionPurpose, JSONObject.toJSONString(apiResult));
        }
    }

    /**
     * The second list is appended in place to the first, which is created empty when null; the
     * combined list then drives a single query and deduction call.
     */
    private void handleTransportInvoices(String taskNo, List<Long> readyDeductCalcOrdinary, List<Long> readyDeductCalcOthers, String taxNo,
                                         Date taxPeriod, Long orgId) {
        //处理待选进项运费增值税+通行费抵扣发票
        if (readyDeductCalcOrdinary == null) {
            readyDeductCalcOrdinary = Lists.newArrayList();
        }
        if (!CollectionUtils.isEmpty(readyDeductCalcOthers)) {
            readyDeductCalcOrdinary.addAll(readyDeductCalcOthers);
        }
        // Duplicate ids across the two lists need no removal, because the id IN query returns each
        // matching row once.
        if (!CollectionUtils.isEmpty(readyDeductCalcOrdinary)) {
            LOGGER.info("开始执行旅客运输抵扣:{}", taxNo);
            QFilter idFilter =  new QFilter("id", "in", readyDeductCalcOrdinary);
            QFilter tranFilter = new QFilter("transport_deduction","=","2");
            DynamicObjectCollection mainCollection = QueryServiceHelper.query("rim_invoice", "serial_no,transport_deduction", new QFilter[]{idFilter, tranFilter});
            if (!CollectionUtils.isEmpty(mainCollection)) {
                List<String> serialNoList = mainCollection.stream().map(s -> s.getString("serial_no")).collect(Collectors.toList());
                // One batch number derived from the tax number ties together the deduction call,
                // the account lookup and the saved log.
                String batchNo = UUID.getBatchNoByTaxNo(taxNo);
                // 确认并异步勾选
                DeductInvoiceOperateService service = new DeductInvoiceOperateService();
                // The "6" passed here is the same value written as deductibleMode in logParam and
                // passed to getTransportAccount, keeping the three records consistent.
                service.transportDeductBySerialNo(serialNoList, "1", taxPeriod, "6", batchNo, "1",false);
                JSONObject logParam = new JSONObject();
                logParam.put("taskNo", taskNo);
                logParam.put("taxPeriod", DateUtils.format(taxPeriod, "yyyyMM"));
                logParam.put("orgId", orgId);
                logParam.put("taxNo", taxNo);
                logParam.put("batchNo", batchNo);
                logParam.put("asyncFlag", "1");
                logParam.put("selectType", "1");
                logParam.put("billType", null);
                logParam.put("selectOperaType", "3");
                logParam.put("deductibleMode", "6");
                logParam.put("handleStatus", "1");
                // Accounts are read for the same serial numbers and batch after the deduction
                // call, then saved with logParam, so the stored log carries the task number
                // returned to the caller.
                JSONArray selectAccountList = service.getTransportAccount(serialNoList, batchNo, "6", "3");
                SelectAccountService selectAccountService = new SelectAccountService();
                selectAccountService.asyncSaveSelectLogAndAccount(logParam, selectAccountList);
            }
        }
    }
}
