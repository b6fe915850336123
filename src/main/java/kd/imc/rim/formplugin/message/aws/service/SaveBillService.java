/*
 * Turns expense-bill requests from an external caller into the parameter map that FpzsService.save
 * consumes, and keeps a cached list of serial numbers for a bill. saveBill and updateBill both
 * start with checkMustParams, which validates the request and seeds the map with billId and
 * billNo. Each then adds invoiceData, status, billType and a fixed resource value "2" before
 * calling save, and turns a failed result into its errcode and description. saveBill builds its
 * invoices from the request and adds cover and attachment data, while updateBill reads the bill's
 * rim_expense_relation rows and either merges them with the request's invoices or reuses them
 * unchanged. cacheBill stands apart and only writes to CacheHelper.
 */
package kd.imc.rim.formplugin.message.aws.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.fpzs.FpzsService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.formplugin.message.aws.constant.ResultCodeEnum;
import kd.imc.rim.formplugin.message.aws.model.AwsApiResult;
import kd.imc.rim.formplugin.message.aws.model.BillOperateBaseRequest;
import kd.imc.rim.formplugin.message.aws.model.CacheBillRequest;
import kd.imc.rim.formplugin.message.aws.model.DataObject;
import kd.imc.rim.formplugin.message.aws.model.InvoiceDataObject;
import kd.imc.rim.formplugin.message.aws.model.SaveBillDataObject;
import kd.imc.rim.formplugin.message.aws.model.SaveBillRequest;
import kd.imc.rim.formplugin.message.aws.model.UpdateBillRequest;

public class SaveBillService {
    /**
     * 报销单标识
     */
    private static final String BILL_TYPE = "er_dailyreimbursebill";

    /**
     * Timeout handed to CacheHelper.put in cacheBill: 2*60*60 = 7200.
     */
    private static final int ITME_OUT = 2 * 60 * 60;

    /**
     * Columns read from rim_expense_relation in updateBill: expense_amount gives the fallback
     * useAmount, and all of them are copied when the request sends no invoices.
     */
    private static final String SELECT_FIELDS_EXPENSE_RELATION = "serial_no,deduction_flag,deduction_amount,output_amount,output_reason,expense_amount";


    /**
     * 保存报销单，提交关联的发票、封面及附件信息
     */
    public AwsApiResult saveBill(SaveBillRequest request) {
        Map<String, Object> param = new HashMap();
        // checkMustParams both validates and writes billId and billNo into param, so it must run
        // before anything else is added; a non-null result is the failure to return as is.
        AwsApiResult chackResult = checkMustParams(request, param);
        if (chackResult != null) return chackResult;


        List<SaveBillDataObject> invoiceList = request.getData();
        // When data is null or empty no invoiceData key is put at all, whereas updateBill always
        // sends a list.
        if (!CollectionUtils.isEmpty(invoiceList)) {
            CopyOnWriteArrayList<JSONObject> invoiceData = new CopyOnWriteArrayList<>();
            for (SaveBillDataObject invoice : invoiceList) {
                List<JSONObject> invoiceDataList = invoice.getInvoiceData();
                // Entries without invoiceData are skipped, and so is any item whose serialNo is
                // null or empty, so such items never reach save.
                if (CollectionUtils.isEmpty(invoiceDataList)) continue;
                for (JSONObject invoiceDataItem : invoiceDataList) {
                    String serialNo = invoiceDataItem.getString("serialNo");
                    if (StringUtils.isEmpty(serialNo)) continue;

                    // Each item is rebuilt with only the keys the caller filled, tagged with its
                    // entry's entryid; optional string fields are copied only when non-empty, so
                    // an empty string and a missing key are treated alike.
                    JSONObject serialnoJson = new JSONObject();
                    serialnoJson.put("serialNo", serialNo);
                    serialnoJson.put("entryId", invoice.getEntryid());
                    // useAmount is copied whenever it is non-null, whatever its type, unlike the
                    // string fields below.
                    if (invoiceDataItem.get("useAmount") != null) {
                        serialnoJson.put("useAmount", invoiceDataItem.get("useAmount"));
                    }
                    if(StringUtils.isNotEmpty(invoiceDataItem.getString("deductionFlag"))){
                        serialnoJson.put("deductionFlag", invoiceDataItem.getString("deductionFlag"));
                    }
                    if(StringUtils.isNotEmpty(invoiceDataItem.getString("deductionPurpose"))){
                        serialnoJson.put("deductionPurpose", invoiceDataItem.getString("deductionPurpose"));
                    }
                    if(StringUtils.isNotEmpty(invoiceDataItem.getString("deductionTaxAmount"))){
                        serialnoJson.put("deductionTaxAmount", invoiceDataItem.getString("deductionTaxAmount"));
                    }
                    if(StringUtils.isNotEmpty(invoiceDataItem.getString("effectiveTaxAmount"))){
                        serialnoJson.put("effectiveTaxAmount", invoiceDataItem.getString("effectiveTaxAmount"));
                    }
                    if(StringUtils.isNotEmpty(invoiceDataItem.getString("outputAmount"))){
                        serialnoJson.put("outputAmount", invoiceDataItem.getString("outputAmount"));
                    }
                    if(StringUtils.isNotEmpty(invoiceDataItem.getString("remark"))){
                        serialnoJson.put("remark", invoiceDataItem.getString("remark"));
                    }
                    if(invoiceDataItem.getJSONObject("extInfo") != null){
                        serialnoJson.put("extInfo", invoiceDataItem.getJSONObject("extInfo"));
                    }

                    invoiceData.add(serialnoJson);
                }
            }

            // Items from all entries are flattened into one list, e.g. entries with 2 and 1 valid
            // items give 3 objects, each carrying its own entryId.
            param.put("invoiceData", invoiceData);
        }

        //封面信息
        JSONObject coverData = new JSONObject();
        // Cover fields are always sent, with null values when the request leaves them unset.
        coverData.put("coveNo", request.getCoverNumber());
        coverData.put("base64", request.getCoverBase64());
        coverData.put("coveType", request.getCoverFileType());
        param.put("coverData", coverData);

        //报销申请单附件信息
        List<JSONObject> attachData = new ArrayList<>(1);
        String attachnos = request.getAttachmentFids();
        if (StringUtils.isNotEmpty(attachnos)) {
            // Attachment ids arrive as one comma-separated string; each piece is trimmed, so "a,
            // b" gives attachNo "a" and "b".
            List<String> list = Arrays.stream(attachnos.split(",")).map(String::trim).collect(Collectors.toList());
            for (String attchno : list) {
                JSONObject attachJson = new JSONObject();
                attachJson.put("attachNo", attchno);
                attachData.add(attachJson);
            }
        }
        // attachData is always put, as an empty list when there are no ids.
        param.put("attachData", attachData);
        param.put("status", request.getStatus());
        param.put("billType", request.getBillType());
        param.put("resource", "2");

        FpzsService fpzsService = new FpzsService();
        // The result is cast to JSONObject and ResultContant.isSuccess decides; on failure its
        // errcode and description are passed back unchanged.
        JSONObject result = (JSONObject) fpzsService.save(param);
        if (!ResultContant.isSuccess(result)) {
            return AwsApiResult.fail(result.getString("errcode"), result.getString("description"));
        }
        return AwsApiResult.success(null);
    }

    /**
     * 更新报销单，报销单内容有编辑更新
     */
    public AwsApiResult updateBill(UpdateBillRequest request) {
        Map<String, Object> param = new HashMap();
        AwsApiResult chackResult = checkMustParams(request, param);
        if (chackResult != null) return chackResult;


        // A null or empty expense status is rejected with EMPTY_PARAM, so status is never empty
        // when sent.
        String status = request.getExpenseStatus() == null ? "" : request.getExpenseStatus();
        if (StringUtils.isEmpty(status)) {
            return AwsApiResult.fail(ResultCodeEnum.EMPTY_PARAM);
        }
        //取已关联的发票
        QFilter expenseidFilter = new QFilter("expense_id", "=", request.getBxdKey());
        QFilter resourceFilter = new QFilter("resource", "=", "2");
        // Only relations with resource "2" for this bill are read; with none the update is refused
        // with RELATION_EMPTY, so an update cannot create the first link.
        DynamicObjectCollection relations = QueryServiceHelper.query("rim_expense_relation", SELECT_FIELDS_EXPENSE_RELATION, new QFilter[]{resourceFilter, expenseidFilter});
        if (CollectionUtils.isEmpty(relations)) {
            return AwsApiResult.fail(ResultCodeEnum.RELATION_EMPTY);
        }

        //报销单更新，存在发票变更
        List<InvoiceDataObject> invoiceList = request.getInvoiceData();
        List<JSONObject> invoiceData = new ArrayList<>(8);
        if (!CollectionUtils.isEmpty(invoiceList)) {
            // Maps serial_no to stored expense_amount; if several rows share a serial_no, the last
            // one read wins.
            Map<String, Object> oldExpenseAmountMap = new HashMap<>(relations.size());
            for (DynamicObject reltionobj : relations) {
                oldExpenseAmountMap.put(reltionobj.getString("serial_no"), reltionobj.getBigDecimal("expense_amount"));
            }

            for (InvoiceDataObject invoice : invoiceList) {
                JSONObject invoiceJson = new JSONObject();
                // Request fields are renamed to save's keys: entryAmount becomes
                // deductionTaxAmount, canBeDeduction becomes deductionFlag, outputReason becomes
                // remark.
                invoiceJson.put("serialNo", invoice.getSerialNo());
                invoiceJson.put("deductionTaxAmount", invoice.getEntryAmount());
                invoiceJson.put("deductionFlag", invoice.getCanBeDeduction());
                invoiceJson.put("outputAmount", invoice.getOutputAmount());
                invoiceJson.put("remark", invoice.getOutputReason());
                // Without a useAmount the stored expense_amount for that serial number is used, or
                // null when the serial number has no stored relation.
                if (invoice.getUseAmount() != null) {
                    invoiceJson.put("useAmount", invoice.getUseAmount());
                } else {
                    //取原报销金额
                    invoiceJson.put("useAmount", oldExpenseAmountMap.get(invoice.getSerialNo()));
                }
                invoiceData.add(invoiceJson);
            }
        } else {
            //发票未变更，直接使用原基础信息
            for (DynamicObject reltionobj : relations) {
                // With no invoices in the request each stored relation is replayed under the same
                // keys, so save gets the current links again with only the status changed.
                JSONObject invoiceJson = new JSONObject();
                invoiceJson.put("serialNo", reltionobj.getString("serial_no"));
                invoiceJson.put("deductionTaxAmount", reltionobj.getBigDecimal("deduction_amount"));
                invoiceJson.put("deductionFlag", reltionobj.getString("deduction_flag"));
                invoiceJson.put("outputAmount", reltionobj.getBigDecimal("output_amount"));
                invoiceJson.put("remark", reltionobj.getString("output_reason"));
                invoiceJson.put("useAmount", reltionobj.getBigDecimal("expense_amount"));
                invoiceData.add(invoiceJson);
            }
        }
        // updateBill sends no coverData or attachData keys, only invoices, status, billType and
        // resource.
        param.put("invoiceData", invoiceData);
        param.put("status", status);
        param.put("billType", request.getBillType());
        param.put("resource", "2");

        FpzsService fpzsService = new FpzsService();
        JSONObject result = (JSONObject) fpzsService.save(param);
        if (!ResultContant.isSuccess(result)) {
            return AwsApiResult.fail(result.getString("errcode"), result.getString("description"));
        }
        return AwsApiResult.success(null);
    }

    /**
     * 报销单暂存接口
     * 发票编辑前，进行暂存
     */
    public AwsApiResult cacheBill(CacheBillRequest request) {
        String billId = request.getBxdKey();
        if (StringUtils.isEmpty(billId)) return AwsApiResult.fail(ResultCodeEnum.BILLID_EMPTY);
        List<DataObject> data = request.getData();
        if (CollectionUtils.isEmpty(data)) return AwsApiResult.fail(ResultCodeEnum.DATA_EMPTY);
        // Fids from every entry are concatenated in order, duplicates kept, and entries with no
        // fid are skipped.
        List<String> allSerialNo = new ArrayList<>(8);
        for (DataObject dataObject : data) {
            List<String> fid = dataObject.getFid();
            if (CollectionUtils.isEmpty(fid)) continue;
            allSerialNo.addAll(fid);
        }

        // The list is stored as a JSON array under "AwsCacheBill" plus the bill id.
        CacheHelper.put("AwsCacheBill" + billId, SerializationUtils.toJsonString(allSerialNo), ITME_OUT);
        return AwsApiResult.success(null);
    }

    /**
     * Returns null when the request passes, otherwise the first failure in order: null request,
     * empty bxdKey, empty billnumber; billId is already in param when billNo is checked.
     */
    private AwsApiResult checkMustParams(BillOperateBaseRequest request, Map<String, Object> param) {
        if (request == null) {
            return AwsApiResult.fail(ResultCodeEnum.EMPTY_PARAM);
        }
        String billId = request.getBxdKey();
        if (StringUtils.isEmpty(billId)) {
            return AwsApiResult.fail(ResultCodeEnum.BILLID_EMPTY);
        }
        param.put("billId", billId);
        String billNo = request.getBillnumber();
        if (StringUtils.isEmpty(billNo)) {
            return AwsApiResult.fail(ResultCodeEnum.BILLNO_EMPTY);
        }
        param.put("billNo", billNo);
        return null;
    }
}
