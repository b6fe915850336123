/*
 * Collects invoices by verifying them and saving the verified data through the type-specific
 * InvoiceSaveService. checkInvoice resolves the organisation and its tax number, infers a missing
 * type, and runs check, which routes to the LqCheckService channel or to the invoice-cloud API by
 * the tax number's check type; it then merges collection parameters into the verified JSON and
 * saves it. checkAndSaveInvoice re-verifies edited invoices and falls back to an unverified save
 * when verification fails, saveInvoice stores recognition output without verifying, and
 * signInvoice stamps a sign status on stored invoices by serial number. orgIdOf and toJson are
 * package-level helpers shared by these paths.
 */
package kd.imc.rim.common.invoice.collector;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.impl.LqCheckService;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 发票采集：查验（发票云或乐企渠道）后保存，编辑后的发票重新查验保存，识别结果保存，签收。
 */
public class InvoiceCollectService {

    private static final Log LOGGER = LogFactory.getLog(InvoiceCollectService.class);

    /** 发票云查验接口 */
    public static final String API_CHECK = "invoice_check";

    /** 乐企渠道的查验方式 */
    private static final String LEQI_CHECK_TYPE = "2";

    /** 采集参数中随发票保存的字段：组织、采集方式、来源、采集人，以及识别时带来的发票文件 */
    private static final List<String> BUSINESS_FIELDS = Arrays.asList("org_id", "orgId", "collect_type", "resource", "rimUser",
            "needUserRelation", "fpzs_pageid", "expenseStatus", "fileName", "fileHash", "fileType", "originalState", "pdfUrl",
            "ofdUrl", "xmlUrl", "imageUrl", "snapshotUrl");

    public InvoiceCollectService() {
    }

    /**
     * Default overload: no electronic number is derived from code and number, and the check
     * channel follows the organisation's configured check type.
     */
    public JSONObject checkInvoice(String invoiceCode, String invoiceNo, Long invoiceType, String invoiceDate, BigDecimal amount,
            String checkCode, JSONObject businessParam) {
        return checkInvoice(invoiceCode, invoiceNo, invoiceType, invoiceDate, amount, checkCode, businessParam, false, false);
    }

    /**
     * 查验发票，查验通过的发票带上采集参数保存。
     *
     * @param digitalSign 纸质发票带电子签章（以代码+号码作为电子发票号码查验）
     * @param forceAwsCheck 不走乐企渠道，强制发票云查验
     * @return errcode、description；成功时 data 为保存后的发票，mainId、repeat
     */
    public JSONObject checkInvoice(String invoiceCode, String invoiceNo, Long invoiceType, String invoiceDate, BigDecimal amount,
            String checkCode, JSONObject businessParam, boolean digitalSign, boolean forceAwsCheck) {
        // A null businessParam becomes an empty object, so the lookups and the field copy below
        // need no null checks.
        JSONObject param = businessParam == null ? new JSONObject() : businessParam;
        Long orgId = orgIdOf(param);
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        Long type = invoiceType;
        // A missing or zero type is inferred: an invoice number of exactly 20 characters maps to
        // invoice-cloud type "26", otherwise checkInvoiceType derives it from code and number, and
        // the result is converted to a system code.
        if (type == null || type == 0L) {
            String awsType = invoiceNo != null && invoiceNo.length() == 20 ? "26"
                    : InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
            type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
        }
        CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, type, invoiceDate, amount, checkCode, param);
        if (digitalSign) {
            // The electronic number is the code followed by the number, with a null code
            // contributing nothing; code "1234" and number "5678" give "12345678".
            checkParam.setEtaxInvoiceNo((invoiceCode == null ? "" : invoiceCode) + invoiceNo);
        }
        CheckResult checkResult = check(checkParam, orgId, taxNo, forceAwsCheck);
        JSONObject result = new JSONObject();
        result.put("errcode", checkResult.getErrcode());
        result.put("description", checkResult.getDescription());
        // On a failed check the result carries only the check's errcode and description, with no
        // data, mainId or repeat.
        if (!checkResult.isSuccess()) {
            return result;
        }
        JSONObject invoice = toJson(checkResult.getData());
        // Collection parameters fill only fields the check left null, so verified values always
        // take precedence over values supplied by the caller.
        for (String f : BUSINESS_FIELDS) {
            if (param.get(f) != null && invoice.get(f) == null) {
                invoice.put(f, param.get(f));
            }
        }
        // org_id and checkStatus are then overwritten unconditionally, so the saved row belongs to
        // the resolved organisation and is marked verified even where the copy above skipped them.
        invoice.put("org_id", orgId);
        invoice.put("checkStatus", "1");
        String saveType = invoice.getString("invoiceType");
        // The save service is picked by the type the check returned, falling back to the requested
        // system code when the check data has no invoiceType.
        InvoiceSaveService saveService = InvoiceSaveService.newInstance(saveType == null ? String.valueOf(type) : saveType);
        if (saveService == null) {
            // An unsupported type is reported as errcode 0301 and nothing is saved, although the
            // check itself succeeded.
            result.put("errcode", "0301");
            result.put("description", ResManager.loadKDString("不支持的发票类型。", "InvoiceCollectService_0", "imc-rim-common"));
            return result;
        }
        InvoiceSaveResult saveResult = saveService.save(invoice);
        JSONObject data = saveResult.getInvoiceJson();
        // The saved JSON's system type is converted back to the invoice-cloud type before it is
        // returned to the caller.
        data.put("invoiceType", InputInvoiceTypeEnum.getAwsType(saveResult.getInvoiceType()));
        result.put("data", data);
        result.put("mainId", saveResult.getMainId());
        result.put("repeat", saveResult.isRepeat());
        return result;
    }

    /**
     * 发票查验：组织的查验方式为乐企（2）且未强制发票云时走乐企渠道，否则发票云查验
     */
    public CheckResult check(CheckParam checkParam, Long orgId, String taxNo, boolean forceAwsCheck) {
        // forceAwsCheck bypasses the tax number's configured check type, so only the invoice-cloud
        // path below is used.
        if (!forceAwsCheck && LEQI_CHECK_TYPE.equals(TenantUtils.getCheckTypeByTaxNo(taxNo))) {
            return new LqCheckService().checkInvoice(checkParam, orgId, taxNo);
        }
        Map<String, Object> body = new HashMap<>(12);
        body.put("taxNo", taxNo);
        // The system type is converted to the invoice-cloud type for the request; a null type is
        // sent as null.
        body.put("invoiceType", checkParam.getInvoiceType() == null ? null : InputInvoiceTypeEnum.getAwsType(checkParam.getInvoiceType()));
        body.put("invoiceCode", checkParam.getInvoiceCode());
        body.put("invoiceNo", checkParam.getInvoiceNo());
        body.put("invoiceDate", checkParam.getInvoiceDate());
        body.put("invoiceAmount", checkParam.getInvoiceAmount());
        body.put("checkCode", checkParam.getCheckCode());
        // etaxInvoiceNo is sent only when set, which checkInvoice does for digitalSign calls.
        if (checkParam.getEtaxInvoiceNo() != null) {
            body.put("etaxInvoiceNo", checkParam.getEtaxInvoiceNo());
        }
        LOGGER.info("发票云查验：" + checkParam);
        // A null orgId is sent as 0, and the response is converted by
        // LqCheckService.toCheckResult, so callers handle both channels through one CheckResult.
        JSONObject resp = AwsFpyService.newInstance().postAppJson(API_CHECK, orgId == null ? 0L : orgId, body);
        return LqCheckService.toCheckResult(resp);
    }

    /**
     * 保存编辑后的发票：需查验的类型在有改动或未查验成功时重新查验，查验通过以查验数据为准；查验不通过的按未查验发票保存。
     *
     * @param unchanged 发票数据与打开时相同
     * @return saveFlag、repeat、checkStatus（是否查验通过）、data（保存后的发票，发票类型为系统编码）
     */
    public JSONObject checkAndSaveInvoice(JSONObject invoice, boolean unchanged) {
        // All edits below are made on a clone, so top-level changes never reach the caller's
        // invoice object.
        JSONObject data = (JSONObject) invoice.clone();
        // 修改发票不改变发票的采集人
        boolean keepUsers = data.get("needUserRelation") == null;
        // needUserRelation "0" is injected only when absent, and keepUsers makes sure the injected
        // value is removed again from the returned data.
        if (keepUsers) {
            data.put("needUserRelation", "0");
        }
        JSONObject result = new JSONObject();
        // Defaults of false mean an early return reports nothing saved and nothing verified.
        result.put("saveFlag", Boolean.FALSE);
        result.put("repeat", Boolean.FALSE);
        result.put("checkStatus", Boolean.FALSE);
        Long type = InvoiceSaveService.toTypeCode(data.getString("invoiceType"));
        // A type text that does not resolve to a code never reaches newInstance and is treated as
        // unsupported.
        InvoiceSaveService saveService = type == null ? null : InvoiceSaveService.newInstance(data.getString("invoiceType"));
        if (saveService == null) {
            result.put("description", ResManager.loadKDString("不支持的发票类型。", "InvoiceCollectService_0", "imc-rim-common"));
            return result;
        }
        boolean checked = "1".equals(data.getString("checkStatus"));
        InvoiceSaveResult saveResult;
        // Re-verification runs for types that need a check unless the invoice is both unchanged
        // and already verified; for example an unchanged invoice with status "2" and a changed
        // invoice with status "1" are both checked again.
        if (InputInvoiceTypeEnum.needCheck(type) && !(unchanged && checked)) {
            Long orgId = orgIdOf(data);
            String invoiceDate = data.getString("invoiceDate");
            // invoiceAmount is preferred as the check amount, and totalAmount is used only when it
            // is missing.
            BigDecimal amount = data.getBigDecimal("invoiceAmount");
            if (amount == null) {
                amount = data.getBigDecimal("totalAmount");
            }
            CheckParam checkParam = new CheckParam(data.getString("invoiceCode"), data.getString("invoiceNo"), type,
                    invoiceDate, amount, lastSix(data.getString("checkCode")), data);
            CheckResult checkResult = check(checkParam, orgId, TenantUtils.getTaxNoByOrgId(orgId), false);
            if (checkResult.isSuccess()) {
                JSONObject checkedData = toJson(checkResult.getData());
                // Edited fields only fill gaps in the verified data, except invoiceType, which
                // always comes from the edit; every other verified value overrides the user's
                // edit.
                for (Map.Entry<String, Object> e : data.entrySet()) {
                    if (checkedData.get(e.getKey()) == null || "invoiceType".equals(e.getKey())) {
                        checkedData.put(e.getKey(), e.getValue());
                    }
                }
                checkedData.put("checkStatus", "1");
                // invoiceType is set to the numeric system code, so the saved and returned data
                // carry the system code.
                checkedData.put("invoiceType", type);
                saveResult = saveService.save(checkedData);
                result.put("checkStatus", Boolean.TRUE);
            } else {
                // On a failed check a previous status of "0" stays "0" and any other status,
                // including "1" or empty, becomes "2"; errcode and description travel with the
                // unverified save.
                data.put("checkStatus", "0".equals(data.getString("checkStatus")) ? "0" : "2");
                data.put("errcode", checkResult.getErrcode());
                data.put("description", checkResult.getDescription());
                saveResult = saveService.saveUncheckInvoice(data, "edit");
            }
        } else {
            // Types that need no check, and unchanged verified invoices, are saved as edited; they
            // are reported verified when already "1" or when the type never needs a check.
            saveResult = saveService.save(data);
            result.put("checkStatus", checked || !InputInvoiceTypeEnum.needCheck(type));
        }
        JSONObject saved = saveResult.getInvoiceJson();
        // errcode is removed from the returned invoice, since the failure branch may have put it
        // into the saved data.
        saved.remove("errcode");
        if (keepUsers) {
            saved.remove("needUserRelation");
        }
        result.put("saveFlag", Boolean.TRUE);
        result.put("repeat", saveResult.isRepeat());
        result.put("data", saved);
        return result;
    }

    /**
     * 保存识别出的发票：没有组织的归当前组织，不需查验的类型视为已验真
     *
     * @param businessParam 采集参数（组织、来源等），可为空
     * @param collectType 采集方式，可为空
     */
    public void saveInvoice(JSONObject recognitionResult, Object businessParam, Object collectType) {
        // Working on a clone keeps the caller's recognition result unchanged at the top level.
        JSONObject data = (JSONObject) recognitionResult.clone();
        if (businessParam != null) {
            // toJson accepts a JSONObject, a JSON string or any bean, so businessParam may come in
            // any of these forms.
            JSONObject param = toJson(businessParam);
            for (String f : BUSINESS_FIELDS) {
                if (param.get(f) != null && data.get(f) == null) {
                    data.put(f, param.get(f));
                }
            }
        }
        if (collectType != null) {
            // An explicit collectType overrides any collect_type copied from the parameters.
            data.put("collect_type", collectType.toString());
        }
        InvoiceSaveService saveService = InvoiceSaveService.newInstance(data.getString("invoiceType"));
        // Unlike checkInvoice, which returns errcode 0301, an unsupported type here throws with
        // the type text in the message.
        if (saveService == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("不支持的发票类型：%s", "InvoiceCollectService_1",
                    "imc-rim-common"), data.getString("invoiceType")));
        }
        // The current organisation is filled in only when both the org_id and orgId spellings are
        // missing.
        if (data.get("org_id") == null && data.get("orgId") == null) {
            data.put("org_id", RequestContext.get().getOrgId());
        }
        // Types that need no check are marked verified only when no status was supplied; an
        // explicit status is kept.
        if (data.getString("checkStatus") == null && !InputInvoiceTypeEnum.needCheck(saveService.getInvoiceType())) {
            data.put("checkStatus", "1");
        }
        saveService.save(data);
    }

    /**
     * 发票签收：按流水号设置签收状态和签收时间
     */
    public void signInvoice(List<String> serialNos, String signStatus) {
        // A null or empty list returns before any query, so no "in" filter is ever built without
        // values.
        if (serialNos == null || serialNos.isEmpty()) {
            return;
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load(InvoiceSaveService.MAIN_ENTITY, "id,serial_no,sign_status,sign_time",
                new QFilter[] { new QFilter("serial_no", "in", serialNos) });
        // Every matched invoice gets the same status; serial numbers with no stored invoice are
        // simply not updated.
        for (DynamicObject invoice : invoices) {
            invoice.set("sign_status", signStatus);
            invoice.set("sign_time", new Date());
        }
        SaveServiceHelper.save(invoices);
    }

    /**
     * Tries org_id, then orgId; a blank or non-positive value falls through to the next key, and
     * the request context organisation is the last resort. A non-numeric value makes
     * Long.parseLong throw NumberFormatException. For example {org_id: 0, orgId: "42"} yields 42.
     */
    static Long orgIdOf(JSONObject param) {
        for (String k : new String[] { "org_id", "orgId" }) {
            Object v = param.get(k);
            if (v != null && !v.toString().isEmpty()) {
                long id = Long.parseLong(v.toString());
                if (id > 0) {
                    return id;
                }
            }
        }
        return RequestContext.get().getOrgId();
    }

    /**
     * A JSONObject is cloned so callers can change the result at the top level freely, null gives
     * an empty object, a String is parsed as JSON and any other object is serialised and parsed
     * back.
     */
    static JSONObject toJson(Object data) {
        if (data instanceof JSONObject) {
            return (JSONObject) ((JSONObject) data).clone();
        }
        if (data == null) {
            return new JSONObject();
        }
        return JSON.parseObject(data instanceof String ? (String) data : JSON.toJSONString(data));
    }

    /**
     * Null and codes of six characters or fewer pass through unchanged; "12345678901234567890"
     * becomes "567890".
     */
    private static String lastSix(String checkCode) {
        if (checkCode == null || checkCode.length() <= 6) {
            return checkCode;
        }
        return checkCode.substring(checkCode.length() - 6);
    }
}
