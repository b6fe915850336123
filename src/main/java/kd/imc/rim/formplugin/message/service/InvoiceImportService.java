/*
 * Imports a batch of invoices sent through an API call, validating each one, saving those that
 * pass, and then linking expense and voucher records to each saved invoice. invoiceImport drives
 * the flow: verifyInvoice checks and normalises the raw request fields and converts them to
 * storage keys, checkStandardRule checks the converted values against each other, and
 * checkDetailRule checks line items and the deduction flag. Invoices that clear all three are
 * saved with ExcelInvoiceSaveService, and the serial number returned by the save is written back
 * into the invoice before saveExpense and saveVoucher read it. After the loop, every saved serial
 * number gets its resource value copied from its earliest non-blank log entry. Each invoice's
 * outcome is reported under the caller's own invoiceIndex, with level "1" for validation failures
 * and "2" for storage failures.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.expense.service.VoucherService;
import kd.imc.rim.common.invoice.save.ExcelInvoiceSaveService;
import kd.imc.rim.common.message.error.OpenAPIErrorContant;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.InvoiceCheckUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * Its only fields are static constants and the logger, so each call builds its own result arrays
 * and counters.
 */
public class InvoiceImportService {
    private static Log logger = LogFactory.getLog(InvoiceImportService.class);
    /**
     * Request keys whose dashes formatFiled strips before conversion, so a value shaped like
     * yyyy-MM-dd becomes yyyyMMdd.
     */
    private static final List<String> FOMATDATEFIELD = Collections.unmodifiableList(Lists.newArrayList("invoiceDate", "selectTime", "authenticateTime", "taxPeriod"));
    /**
     * Request keys that formatFiled sets to zero when they are present with a null value; keys
     * that are absent stay absent.
     */
    private static final List<String> FOMATAMOUNTFIELD = Collections.unmodifiableList(Lists.newArrayList("airportConstructionFee", "fuelSurcharge", "insurancePremium"));


    /**
     * Returns an error result only for a null request, a missing "invoice" array or a batch over
     * the configured limit. Otherwise it returns a success result whose data holds the fail and
     * success lists, failCount and invoiceCount (the batch size), so a batch in which every
     * invoice fails still comes back as a success envelope.
     */
    public ApiResult invoiceImport(Object reqObject) {
        JSONArray fail = new JSONArray();
        JSONArray success = new JSONArray();
        int failCount = 0;
        int invoiceTotal = 0;
        //解析入参
        JSONObject param = JSONObject.parseObject(SerializationUtils.toJsonString(reqObject));
        logger.info("param:{}", param);
        if (param == null) {
            logger.info("【发票云API】导入全票池失败，传入参数param为空");
            return getErrorResult(ErrorType.PARAM_NULL);
        }
        // Only a missing key is rejected here; an empty array passes and produces a result with
        // zero counts.
        JSONArray invoices = param.getJSONArray("invoice");
        if (invoices == null) {
            logger.info("【发票云API】导入全票池失败，传入发票为空");
            return getErrorResult(ErrorType.PARAM_NULL);
        }
        //发票数量超过配置的上限时，不允许导入，报错
        int maxNum = RimConfigUtils.getPageSizeFromConfig(100, "import_max_num");
        if (maxNum <= 0) {
            maxNum = 100;
        }
        if (invoices.size() > maxNum) {
            logger.info("【发票云API】导入全票池失败，传入发票数量超过100请分批导入");
            return ApiResult.fail(String.format(ResManager.loadKDString("传入发票数量超过%s份，请分批导入", "InvoiceImportService_127", "imc-rim-formplugin", new Object[0]), maxNum), "2002");
        }
        // 不需要模型上进行校验的发票集合
        List<JSONObject> noNeedCheckInvoiceToDB = Lists.newArrayListWithExpectedSize(invoices.size());
        invoiceTotal = invoices.size();
        //校验发票格式
        for (int i = 0; i < invoiceTotal; i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            // invoiceIndex comes from the caller and getIntValue yields 0 when it is absent, so
            // callers match results by this value, not by array position.
            int invoiceIndex = invoice.getIntValue("invoiceIndex");
            try {
                // verifyInvoice marks a rejection with a non-blank "msg"; otherwise it returns the
                // converted invoice with snake_case keys.
                JSONObject convertInvoice = verifyInvoice(invoice);
                if (StringUtils.isNotBlank(convertInvoice.getString("msg"))) {
                    logger.info("【发票云API】导入全票池失败，invoice：{}，msg:{}", JSONObject.toJSONString(invoice), convertInvoice.getString("msg"));
                    fail.add(getFailInfo(invoiceIndex, convertInvoice.getString("msg"), "1"));
                    failCount++;
                } else {
                    //校验标准规则
                    String msg = checkStandardRule(convertInvoice);
                    if (StringUtils.isNotBlank(msg)) {
                        logger.info("【发票云API】导入全票池失败，convertInvoice：{}，msg:{}", JSONObject.toJSONString(convertInvoice), msg);
                        fail.add(getFailInfo(invoiceIndex, msg, "1"));
                        failCount++;
                    } else {
                        // checkDeductionFlag reads the camelCase "invoiceType" key, so the
                        // converted type is copied under that name before checkDetailRule runs.
                        Long invoiceType = convertInvoice.getLong("invoice_type");
                        convertInvoice.put("invoiceType", invoiceType);
                        // checkDetailRule can also blank the deduction fields of convertInvoice
                        // while returning a notice; that invoice is then counted as failed and is
                        // not saved.
                        String warmTips = checkDetailRule(convertInvoice);
                        if (StringUtils.isNotBlank(warmTips)) {
                            fail.add(getFailInfo(invoiceIndex, warmTips, "1"));
                            failCount++;
                        } else {
                            // The buyer tax number may arrive under any of three request keys, and
                            // it is handed to RimApiHelper.getOrgId as a third way to resolve the
                            // organisation.
                            String taxNo = CommonUtils.getJsonValue(invoice, String.class, "taxNo", "buyerTaxNo", "unifiedSocialCreditCodeOfPurchaser");
                            // The org id is resolved from the raw request (orgId, orgNumber or tax
                            // number) and stored as org_id, which saveExpense uses when an expense
                            // entry has no orgNumber of its own.
                            Long orgId = RimApiHelper.getOrgId(invoice.get("orgId"), invoice.getString("orgNumber"), taxNo);
                            convertInvoice.put("org_id", orgId);
                            noNeedCheckInvoiceToDB.add(convertInvoice);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("【发票云API】导入全票池失败，格式转换异常：", e);
                fail.add(getFailInfo(invoiceIndex, String.format(ResManager.loadKDString("格式转换异常：%1$s。", "InvoiceImportService_85", "imc-rim-formplugin", new Object[0]), e.getMessage()), "1"));
                failCount++;
            }
        }
        //标准规则没有问题的发票入库
        List<String> serialnos = new ArrayList<>(8);
        for (JSONObject invoice : noNeedCheckInvoiceToDB) {
            int invoiceIndex = invoice.getIntValue("invoiceIndex");
            try {
                InvoiceImportService.logger.info("【发票云API】转换之后的发票数据：{}", JSONObject.toJSONString(invoice));
                // A new save service is built for each invoice because it is constructed with that
                // invoice's type.
                ExcelInvoiceSaveService ex = new ExcelInvoiceSaveService(invoice.getLong("invoice_type"));
                // Must run before save so the API marker and the default check_status are part of
                // the saved data.
                this.initRequestData(invoice);
                // 保存发票并收集流水号，后续统一批量更新
                JSONObject saveInvoice = ex.save(invoice);
                String serialNo = saveInvoice.getString("serialNo");
                // serial_no is written back before saveExpense and saveVoucher, which both read it
                // to link their records to this invoice.
                invoice.put("serial_no", serialNo);
                if (StringUtils.isNotBlank(serialNo)) {
                    serialnos.add(serialNo);
                }
                // If the expense or voucher step throws, the invoice is reported as a level "2"
                // failure even though ex.save has already run, and its serial number is already in
                // serialnos, so the resource update below still touches it.
                this.saveExpense(invoice);
                this.saveVoucher(invoice);
                success.add(this.getSuccessInfo(invoiceIndex, serialNo));
            } catch (Exception e) {
                logger.error("【发票云API】导入全票池失败，入库失败：", e);
                fail.add(getFailInfo(invoiceIndex, String.format(ResManager.loadKDString("入库失败：%1$s。", "InvoiceImportService_86", "imc-rim-formplugin", new Object[0]), e.getMessage()), "2"));
                failCount++;
            }
        }
        //统一批量更新资源
        Map<String, String> serialno2resource = preloadResourceCache(serialnos);
        if (!CollectionUtils.isEmpty(serialnos)) {
            String tenantNo = TenantUtils.getTenantNo();
            // Saved invoices are loaded for the current tenant in a single query; only records
            // whose serial number has a mapped resource are changed, and they are written back
            // together in one update call.
            DynamicObject[] invoiceObjects = kd.imc.rim.common.invoice.query.InvoiceQueryService.loadBySerialNo("rim_invoice", tenantNo, serialnos);
            if (invoiceObjects != null && invoiceObjects.length > 0) {
                List<DynamicObject> toSave = new java.util.ArrayList<>(serialnos.size());
                for (DynamicObject obj : invoiceObjects) {
                    String serialNo = obj.getString("serial_no");
                    String resource = serialno2resource.get(serialNo);
                    if (resource != null) {
                        obj.set("resource", resource);
                        toSave.add(obj);
                    }
                }
                if (!toSave.isEmpty()) {
                    SaveServiceHelper.update(toSave.toArray(new DynamicObject[0]));
                }
            }
        }
        // Reached whether or not any invoice succeeded; per-invoice outcomes are carried only in
        // the data object.
        ApiResult apiResult = successResult();
        JSONObject data = new JSONObject();
        data.put("fail", fail);
        data.put("success", success);
        data.put("failCount", failCount);
        data.put("invoiceCount", invoiceTotal);
        apiResult.setData(data);
        return apiResult;
    }


    /**
     * Mutates the invoice in place: it always sets the "resoureseAPI" marker to "1", and it sets
     * check_status to "4" only when the caller left it empty, so a supplied value is kept.
     */
    private void initRequestData(JSONObject invoice) {
        invoice.put("resoureseAPI", "1");

        if (StringUtils.isEmpty(invoice.getString("check_status"))) {
            invoice.put("check_status", "4");
        }
    }


    /**
     * 批量查询并缓存资源信息
     */
    public static Map<String, String> preloadResourceCache(List<String> serialNos) {
        Map<String, String> cache = new java.util.HashMap<>();
        if (serialNos == null || serialNos.isEmpty()) {
            return cache;
        }

        List<String> resourceList = new ArrayList<>(2);
        resourceList.add("");
        resourceList.add(" ");
        QFilter filter = (new QFilter("serial_no", "in", serialNos)).and(new QFilter("resource", "not in", resourceList));
        DynamicObjectCollection list = QueryServiceHelper.query("rim_invoice_log", "serial_no, create_time, resource", filter.toArray(), "create_time asc");
        // 遍历列表构建流水号到资源的映射
        for (DynamicObject obj : list) {
            String serialNo = obj.getString("serial_no");
            // 已经存在则不覆盖，确保获取最早的一条记录
            if (!cache.containsKey(serialNo)) {
                cache.put(serialNo, obj.getString("resource"));
            }
        }

        return cache;
    }


    /**
     * Checks run in a fixed order and the first failure returns an object holding only "msg":
     * invoice type, required fields, field formats, then per-field enumerations. After that the
     * invoice is normalised in place, expense and voucher entries are summarised onto it, and
     * InvoiceCheckUtils.conver builds the converted result.
     */
    private JSONObject verifyInvoice(JSONObject invoice) {
        // The request's invoiceType string is mapped to the internal type code; types marked as
        // not importable are rejected before any field is checked.
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        JSONObject result = new JSONObject();
        if (InputInvoiceTypeEnum.notImportInvoice(invoiceType)) {
            result.put("msg", ResManager.loadKDString("不支持的发票类型。", "InvoiceImportService_128", "imc-rim-formplugin", new Object[0]));
            return result;
        }
        ApiResult checkResult = InvoiceCheckUtils.checkMust(invoice, false);
        if (checkResult != null) {
            result.put("msg", checkResult.getMessage());
            return result;
        }
        checkResult = InvoiceCheckUtils.checkFieldFormat(invoice);
        if (checkResult != null) {
            result.put("msg", checkResult.getMessage());
            return result;
        }
        // Stops at the first field whose value fails checkField, so only one field message is
        // reported per invoice.
        for (Map.Entry<String, Object> entry : invoice.entrySet()) {
            String checkValueResult = checkField(entry.getKey(), entry.getValue(), invoice);
            if (checkValueResult != null) {
                result.clear();
                result.put("msg", checkValueResult);
                return result;
            }
        }
        // Runs after validation and before conversion, so conver sees dashless dates, resolved org
        // ids, zero-filled fee fields and a fractional tax rate.
        formatFiled(invoice);
        // The summary is built only when expenseInfo is present, and voucher entries are
        // summarised inside this block, so voucherInfo without expenseInfo adds no account_date or
        // vouch_no here, although saveVoucher still reads it.
        JSONArray expenseArr = invoice.getJSONArray("expenseInfo");
        if (expenseArr != null) {
            StringBuilder allBillNo = new StringBuilder();
            String statusMax = "";
            for (int i = 0; i < expenseArr.size(); i++) {
                JSONObject expense = expenseArr.getJSONObject(i);
                String status = expense.getString("status");
                String billNo = expense.getString("billNo");
                // For each entry, status "30" or "60" requires a bill number, and a bill number
                // requires a status.
                if (StringUtils.isNotBlank(status) && ("30".equals(status) || "60".equals(status)) && StringUtils.isBlank(billNo)) {
                    result.put("msg", ResManager.loadKDString("发票业务状态为“审核中”、“已报销”状态时业务单据号码不能为空。", "InvoiceImportService_88", "imc-rim-formplugin", new Object[0]));
                    return result;
                } else if (StringUtils.isNotBlank(billNo) && StringUtils.isBlank(status)) {
                    result.put("msg", ResManager.loadKDString("业务单据号码不为空时，报销状态不允许为空。", "InvoiceImportService_89", "imc-rim-formplugin", new Object[0]));
                    return result;
                }
                // Keeps the numerically largest status across entries; for example "30", "60",
                // "30" give "60". A non-numeric status makes parseInt throw, and invoiceImport
                // reports it as a format conversion error.
                if (StringUtils.isNotBlank(status) && (StringUtils.isBlank(statusMax) || Integer.parseInt(status) > Integer.parseInt(statusMax))) {
                    statusMax = status;
                }
                // Non-blank bill numbers are joined with commas in entry order; for example "A",
                // "", "B" give "A,B".
                if (StringUtils.isNotBlank(billNo)) {
                    if (allBillNo.length() > 0) {
                        allBillNo.append(',');
                    }
                    allBillNo.append(billNo);
                }
            }
            // When no entry carries a status, expense_status defaults to "1".
            if (StringUtils.isNotBlank(statusMax)) {
                invoice.put("expense_status", statusMax);
            } else {
                invoice.put("expense_status", "1");
            }
            if (allBillNo.length() > 0) {
                invoice.put("expense_num", allBillNo.toString());
            }
            JSONArray vouchInfos = invoice.getJSONArray("voucherInfo");
            if (vouchInfos != null) {
                StringBuilder allVouchNo = new StringBuilder();
                String maxDate = "";
                for (int i = 0; i < vouchInfos.size(); i++) {
                    JSONObject vouchNum = vouchInfos.getJSONObject(i);
                    String vouchNo = vouchNum.getString("vouchNo");
                    String accountDate = vouchNum.getString("accountDate");
                    // If the highest expense status is "65", every voucher entry needs both
                    // accountDate and vouchNo; otherwise the two must be both set or both empty.
                    if (StringUtils.isNotEmpty(statusMax) && "65".equals(statusMax) && (ObjectUtils.isEmpty(accountDate) || ObjectUtils.isEmpty(vouchNo))) {
                        result.put("msg", ResManager.loadKDString("发票业务状态为“已入账”状态时，“会计属期”和“凭证号”均不能为空。", "InvoiceImportService_90", "imc-rim-formplugin", new Object[0]));
                        return result;
                    } else if ((ObjectUtils.isEmpty(accountDate) && !ObjectUtils.isEmpty(vouchNo)) || (!ObjectUtils.isEmpty(accountDate) && ObjectUtils.isEmpty(vouchNo))) {
                        result.put("msg", ResManager.loadKDString("“会计属期”和“凭证号”需同时填或者同时不填。", "InvoiceImportService_91", "imc-rim-formplugin", new Object[0]));
                        return result;
                    } else {
                        // Voucher numbers of accepted entries are joined with commas in entry
                        // order.
                        if (allVouchNo.length() > 0) {
                            allVouchNo.append(',');
                        }
                        allVouchNo.append(vouchNo);
                        // Keeps the first non-blank accountDate in entry order; later entries do
                        // not replace it.
                        if (StringUtils.isBlank(maxDate)) {
                            maxDate = accountDate;
                        }
                    }
                }
                if (StringUtils.isNotBlank(maxDate)) {
                    invoice.put("account_date", maxDate);
                }
                if (StringUtils.isNotBlank(allVouchNo.toString())) {
                    invoice.put("vouch_no", allVouchNo.toString());
                }
            }
        }
        // invoiceImport reads snake_case keys such as invoice_type from this result and treats a
        // non-blank "msg" in it as a rejection.
        return InvoiceCheckUtils.conver(invoice);
    }

    /**
     * Public because it only builds the envelope: success flag plus the SUCCESS code and name,
     * with no data; invoiceImport attaches the data itself.
     */
    public ApiResult successResult() {
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setErrorCode(ErrorType.SUCCESS.getCode());
        result.setMessage(ErrorType.SUCCESS.getName());
        return result;
    }

    /**
     * Uses the error's name as the message and its code as the error code.
     */
    private ApiResult getErrorResult(ErrorType error) {
        return ApiResult.fail(error.getName(), error.getCode());
    }

    /**
     * The level tells the caller the stage: "1" for validation failures and "2" for failures while
     * saving.
     */
    private JSONObject getFailInfo(int index, String msg, String level) {
        JSONObject result = new JSONObject();
        result.put("invoiceIndex", index);
        result.put("msg", msg);
        result.put("level", level);
        return result;
    }

    private JSONObject getSuccessInfo(int index, String serialNo) {
        JSONObject result = new JSONObject();
        result.put("invoiceIndex", index);
        result.put("serialNo", serialNo);
        return result;
    }

    private ApiResult getErrorResult(OpenAPIErrorContant error) {
        return ApiResult.fail(error.getName(), error.getCode());
    }


    /**
     * Returns null when the value is valid or the field is not one checked here, and otherwise a
     * localised message. Each checked value is normalised with StringUtils.trimToEmpty and must
     * belong to the matching set in InvoiceCheckUtils. Any exception becomes a message naming the
     * field rather than propagating to the caller.
     */
    private String checkField(String fieldName, Object value, JSONObject invoiceJson) {
        try {
            // checkCode never fails this check.
            if (StringUtils.equals("checkCode", fieldName)) {
                String checkCode = StringUtils.trimToEmpty(value);
                if (value != null && checkCode.length() > 6) {
                    value = checkCode.substring(checkCode.length() - 6);
                }

                return null;
            }
            if (StringUtils.equals("expenseStatus", fieldName)) {
                String expendStatus = StringUtils.trimToEmpty(value);
                if (!InvoiceCheckUtils.EXPENSE_STATUS_CHECK.contains(expendStatus)) {
                    return ResManager.loadKDString("报销状态未按指定格式填入", "InvoiceImportService_92", "imc-rim-formplugin");
                } else {
                    return null;
                }
            }
            if (StringUtils.equals("authenticateFlag", fieldName)) {
                String authenticateFlag = StringUtils.trimToEmpty(value);
                if (!InvoiceCheckUtils.ZERO_FOUR_CHECK.contains(authenticateFlag)) {
                    return ResManager.loadKDString("勾选状态未按指定格式填入", "InvoiceImportService_93", "imc-rim-formplugin");
                } else {
                    return null;
                }
            }
            if (StringUtils.equals("invoiceStatus", fieldName)) {
                String invoiceStatus = StringUtils.trimToEmpty(value);
                if (!InvoiceCheckUtils.INVOICE_STATS_CHECK.contains(invoiceStatus)) {
                    return ResManager.loadKDString("发票状态未按指定格式填入", "InvoiceImportService_94", "imc-rim-formplugin");
                }
                return null;
            }
            if (StringUtils.equals("deductionPurpose", fieldName)) {
                String deductionPurpose = StringUtils.trimToEmpty(value);
                if (!InvoiceCheckUtils.ONE_TWO_CHECK.contains(deductionPurpose)) {
                    return ResManager.loadKDString("抵扣用途未按指定格式填入", "InvoiceImportService_95", "imc-rim-formplugin");
                }
                return null;
            }
            if (StringUtils.equals("notDeductibleType", fieldName)) {
                String notDeductibleType = StringUtils.trimToEmpty(value);
                if (!InvoiceCheckUtils.ONE_FIVE_CHECK.contains(notDeductibleType)) {
                    return ResManager.loadKDString("不抵扣原因未按指定格式填入", "InvoiceImportService_96", "imc-rim-formplugin");
                }
                return null;
            }
            if (StringUtils.equals("deductionFlag", fieldName)) {
                String deductionFlag = StringUtils.trimToEmpty(value);
                if (!InvoiceCheckUtils.ZERO_ONE_CHECK.contains(deductionFlag)) {
                    return ResManager.loadKDString("是否可抵扣未按指定格式填入", "InvoiceImportService_97", "imc-rim-formplugin");
                }
                return null;
            }

            if (StringUtils.equals("transportDeduction", fieldName)) {
                String transportDeduction = StringUtils.trimToEmpty(value);
                if (!InvoiceCheckUtils.ZERO_TWO_CHECK.contains(transportDeduction)) {
                    return ResManager.loadKDString("旅客运输抵扣状态未按指定格式填入", "InvoiceImportService_98", "imc-rim-formplugin");
                }
                return null;
            }
            if (StringUtils.equals("originalState", fieldName)) {
                String originalState = StringUtils.trimToEmpty(value);
                if (!InvoiceCheckUtils.ZERO_ONE_CHECK.contains(originalState)) {
                    return ResManager.loadKDString("是否签收未按指定格式填入", "InvoiceImportService_99", "imc-rim-formplugin");
                }
                return null;
            }

            // A tag longer than 50 characters is rejected; 50 is accepted.
            if (StringUtils.equals("tag", fieldName)) {
                String tag = StringUtils.trimToEmpty(value);
                if (tag != null && tag.length() > 50) {
                    return ResManager.loadKDString("发票标注字符长度不能超过50。", "InvoiceImportService_100", "imc-rim-formplugin");
                }
                return null;

            }
        } catch (Exception e) {
            logger.error("参数名为：" + fieldName + "的字段出错{}", e);
            return String.format(ResManager.loadKDString("解析字段%1$s出错，请检查该字段格式是否正确", "InvoiceImportService_87", "imc-rim-formplugin", new Object[0]), fieldName);
        }

        return null;
    }


    /**
     * Normalises the request in place: strips dashes from date fields, resolves organisation
     * numbers to ids, zero-fills null fee fields and turns a percentage tax rate into a fraction.
     */
    private void formatFiled(JSONObject invoice) {

        for (String field : FOMATDATEFIELD) {
            if (invoice.containsKey(field)) {
                String date = invoice.getString(field);
                if (StringUtils.isNotBlank(date)) {
                    date = date.replaceAll("-", "");
                    if (!Objects.isNull(date)) {
                        invoice.put(field, date);
                    }
                }

            }
        }

        // An org number with no match in bos_org leaves "org" unset and raises no error;
        // validation continues.
        if (invoice.getString("orgNumber") != null) {
            Object orgId = getOrgId(invoice.getString("orgNumber"));
            if (!Objects.isNull(orgId)) {
                invoice.put("org", orgId);
            }
        }

        if (invoice.getString("taxOrgNumber") != null) {
            Object orgId = getOrgId(invoice.getString("taxOrgNumber"));
            if (!Objects.isNull(orgId)) {
                invoice.put("tax_org", orgId);
            }
        }

        // Only keys already present are touched, so an omitted fee stays omitted while an explicit
        // null becomes zero.
        for (String field : FOMATAMOUNTFIELD) {
            if (invoice.containsKey(field)) {
                Object amount = invoice.get(field);
                if (amount == null) {
                    amount = BigDecimal.ZERO;
                    invoice.put(field, amount);
                }
            }
        }

        //税率的值用小数的方式传递
        String taxRate = invoice.getString("taxRate");
        // Only values containing "%" are converted, divided by 100 to two decimals with half-up
        // rounding: "13%" gives 0.13 and "6.5%" gives 0.07. A value without "%", such as "0.13",
        // is left unchanged.
        if (StringUtils.isNotBlank(taxRate) && taxRate.contains("%")) {
            taxRate = taxRate.replace("%", "");
            BigDecimal taxRateBigDecimal = BigDecimalUtil.transDecimal(taxRate).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
            invoice.put("taxRate", taxRateBigDecimal);
        }

    }


    /**
     * Works on the converted invoice and returns the first violated rule's message. If no rule is
     * violated it returns whatever DeductionUtils.checkDeductionFiled returns.
     */
    private String checkStandardRule(JSONObject invoice) {
        String invoiceStatus = invoice.getString("invoice_status");
        String deductionFlag = invoice.getString("deduction_flag");
        String deductionPurpose = invoice.getString("deduction_purpose");
        String authenticateFlag = invoice.getString("authenticate_flag");
        Object selectTime = invoice.get("select_time");
        Object authenticateTime = invoice.get("authenticate_time");
        Object taxPeriod = invoice.get("tax_period");
        String notDeductibleType = invoice.getString("not_deductible_type");
        // For deductible types whose status is not "0", none of the deduction, selection,
        // authentication or tax-period fields may carry a value.
        if (!"0".equals(invoiceStatus) && InputInvoiceTypeEnum.canDeduction(invoice.getLong("invoice_type"))) {
            if (!StringUtils.isEmpty(deductionFlag) || !StringUtils.isEmpty(deductionPurpose) || !StringUtils.isEmpty(authenticateFlag) || !ObjectUtils.isEmpty(selectTime) || !ObjectUtils.isEmpty(authenticateTime) || !ObjectUtils.isEmpty(taxPeriod)) {
                return ResManager.loadKDString("发票状态为非“正常”状态时，“是否可抵扣”、“抵扣用途”、“不抵扣原因”、“勾选状态”、“勾选时间”、“认证时间”、“抵扣税期”字段不允许有值。", "InvoiceImportService_101", "imc-rim-formplugin", new Object[0]);
            }
        }
        if (StringUtils.isNotEmpty(deductionPurpose) && "0".equals(deductionFlag)) {
            return ResManager.loadKDString("抵扣状态为“不可抵扣”状态时，没有抵扣用途。", "InvoiceImportService_102", "imc-rim-formplugin", new Object[0]);
        }
        // The selection flag is compared both with the code "0" and with the localised label, so
        // either form entered by the caller counts as not selected.
        if (StringUtils.isNotEmpty(deductionPurpose) && (StringUtils.isEmpty(authenticateFlag) || "0".equals(authenticateFlag) || ResManager.loadKDString("未勾选", "InvoiceImportService_103", "imc-rim-formplugin", new Object[0]).equals(authenticateFlag))) {
            return ResManager.loadKDString("抵扣用途不为空时，勾选状态不能为空且状态不能为“未勾选”。", "InvoiceImportService_104", "imc-rim-formplugin", new Object[0]);
        }
        // A deduction purpose of "1", or the localised label meaning deduct, forbids any
        // not-deductible reason.
        if (("1".equals(deductionPurpose) || ResManager.loadKDString("抵扣", "InvoiceImportService_105", "imc-rim-formplugin", new Object[0]).equals(deductionPurpose)) && StringUtils.isNotEmpty(notDeductibleType)) {
            return ResManager.loadKDString("导入失败:抵扣用途为'抵扣'时，不抵扣原因必须为空", "InvoiceImportService_106", "imc-rim-formplugin", new Object[0]);
        }
        //校验明细中的税率不能大于100%，不能小于0
        JSONArray items = invoice.getJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                BigDecimal taxRate = item.getBigDecimal("tax_rate");
                if (taxRate != null && (BigDecimal.ONE.compareTo(taxRate) < 0 || BigDecimal.ZERO.compareTo(taxRate) > 0)) {
                    return ResManager.loadKDString("税率格式有误,税率的值只能在0%到100%之间。", "InvoiceImportService_107", "imc-rim-formplugin", new Object[0]);
                }
            }
        }
        //校验有效税额
        BigDecimal effectiveTaxAmount = invoice.getBigDecimal("effective_tax_amount");
        BigDecimal totalTaxAmount = invoice.getBigDecimal("total_tax_amount");
        // Checked only when both amounts are present; an effective tax amount equal to the tax
        // amount passes.
        if (!ObjectUtils.isEmpty(effectiveTaxAmount) && !ObjectUtils.isEmpty(totalTaxAmount) && totalTaxAmount.compareTo(effectiveTaxAmount) < 0) {
            return ResManager.loadKDString("有效税额只能小于等于税额", "InvoiceImportService_108", "imc-rim-formplugin", new Object[0]);
        }

        //校验价税合计= 税额 + 不含税金额
        BigDecimal invoiceAmount = invoice.getBigDecimal("invoice_amount");
        BigDecimal totalAmount = invoice.getBigDecimal("total_amount");
        String invoiceTypeStr = invoice.getString("invoice_type");
        // The type is mapped again from the converted invoice_type value to choose which total
        // formula applies.
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceTypeStr);
        // For the electronic air itinerary type, fuel surcharge, other tax, airport construction
        // fee, amount and tax are added together and must equal total_amount exactly. compareTo
        // ignores scale, so 100.0 and 100.00 are treated as equal.
        if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
            //电子机票行程单
            invoiceAmount = BigDecimalUtil.transDecimal(invoiceAmount);
            totalAmount = BigDecimalUtil.transDecimal(totalAmount);
            totalTaxAmount = BigDecimalUtil.transDecimal(totalTaxAmount);
            BigDecimal fuel_surcharge = BigDecimalUtil.transDecimal(invoice.get("fuel_surcharge"));
            BigDecimal other_total_tax_amount = BigDecimalUtil.transDecimal(invoice.get("other_total_tax_amount"));
            BigDecimal airport_construction_fee = BigDecimalUtil.transDecimal(invoice.get("airport_construction_fee"));
            BigDecimal total = fuel_surcharge.add(other_total_tax_amount).add(airport_construction_fee).add(invoiceAmount).add(totalTaxAmount);
            if (totalAmount.compareTo(total) != 0) {
                return ResManager.loadKDString("价税合计 = 税额 + 不含税金额", "InvoiceImportService_109", "imc-rim-formplugin", new Object[0]);
            }
        } else if (!InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            if (!ObjectUtils.isEmpty(invoiceAmount) && !ObjectUtils.isEmpty(totalTaxAmount) && !ObjectUtils.isEmpty(totalAmount)) {
                if (totalAmount.compareTo(invoiceAmount.add(totalTaxAmount)) != 0) {
                    return ResManager.loadKDString("价税合计 = 税额 + 不含税金额", "InvoiceImportService_109", "imc-rim-formplugin", new Object[0]);
                }
            }
        }

        return DeductionUtils.checkDeductionFiled(invoice);
    }

    /**
     * Looks up the bos_org record whose number matches and returns its id, or null when none
     * matches.
     */
    private Object getOrgId(String number) {
        QFilter filter = new QFilter("number", "=", number);
        DynamicObject obj = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{filter});
        if (obj != null) {
            return obj.get("id");
        }
        return null;
    }


    /**
     * Requires total_amount, then checks every line item in turn and finally the deduction flag.
     * Each item field is read in its own try so the message can quote the raw value that failed to
     * parse. Any other exception yields one generic format message.
     */
    private String checkDetailRule(JSONObject invoice) {

        if (ObjectUtils.isEmpty(invoice.get("total_amount"))) {
            return ResManager.loadKDString("“价税合计”不能为空。", "InvoiceImportService_114", "imc-rim-formplugin", new Object[0]);
        }
        try {
            // Tolerance used by both per-item deviation checks below.
            BigDecimal maxAmount = CommonUtils.getImportItemBalance();
            JSONArray items = invoice.getJSONArray("items");
            for (int i = 0; items != null && i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                BigDecimal num = BigDecimal.ZERO;
                try {
                    num = item.getBigDecimal("num");
                } catch (Exception e) {
                    return StringUtils.append(ResManager.loadKDString("【数量】格式不正确，value：", "InvoiceImportService_115", "imc-rim-formplugin", new Object[0]), item.get("num"));
                }
                BigDecimal unitPrice = BigDecimal.ZERO;
                try {
                    unitPrice = item.getBigDecimal("unit_price");
                } catch (Exception e) {
                    return StringUtils.append(ResManager.loadKDString("【单价】字段格式不正确，value：", "InvoiceImportService_116", "imc-rim-formplugin", new Object[0]), item.get("unit_price"));
                }
                BigDecimal detailAmount = BigDecimal.ZERO;
                try {
                    detailAmount = item.getBigDecimal("detail_amount");
                } catch (Exception e) {
                    return StringUtils.append(ResManager.loadKDString("【金额】字段格式不正确，value：", "InvoiceImportService_117", "imc-rim-formplugin", new Object[0]), item.get("detail_amount"));
                }
                BigDecimal taxAmount = BigDecimal.ZERO;
                try {
                    taxAmount = item.getBigDecimal("tax_amount");
                } catch (Exception e) {
                    return StringUtils.append(ResManager.loadKDString("【税额】字段格式不正确，value：", "InvoiceImportService_118", "imc-rim-formplugin", new Object[0]), item.get("tax_amount"));
                }
                BigDecimal taxRate = BigDecimal.ZERO;
                String goodsCode = "";
                try {
                    taxRate = item.getBigDecimal("tax_rate");
                } catch (Exception e) {
                    return StringUtils.append(ResManager.loadKDString("【税率】字段格式不正确，value：", "InvoiceImportService_119", "imc-rim-formplugin", new Object[0]), item.get("tax_rate"));
                }
                try {
                    goodsCode = item.getString("goods_code");
                } catch (Exception e) {
                    return StringUtils.append(ResManager.loadKDString("【税收分类编码】字段格式不正确，value：", "InvoiceImportService_120", "imc-rim-formplugin", new Object[0]), item.get("goods_code"));
                }

                // Quantity and unit price must be both given or both absent on each item.
                if (num == null && unitPrice != null || num != null && unitPrice == null) {
                    return ResManager.loadKDString("数量和单价需同时必填或者同时不填。", "InvoiceImportService_121", "imc-rim-formplugin", new Object[0]);
                }

                // The amount may differ from quantity times unit price, rounded to two decimals,
                // by at most the tolerance. For example, 3 × 3.333 = 9.999 rounds to 10.00, so an
                // amount of 10.00 gives a deviation of 0. A missing detail_amount here ends in the
                // outer catch's generic message.
                if (num != null && unitPrice != null) {
                    BigDecimal offsetDetailAmount = detailAmount.subtract(unitPrice.multiply(num).setScale(2, RoundingMode.HALF_UP));
                    if (maxAmount.compareTo(offsetDetailAmount.abs()) < 0) {
                        return String.format(ResManager.loadKDString("明细行数量*单价和金额的误差超过%s。", "InvoiceImportService_122", "imc-rim-formplugin", new Object[0]), maxAmount.toPlainString());
                    }
                }

                // Expected tax is unit price × quantity × rate, rounded to two decimals with
                // rounding mode 4 (half-up); for example 10 × 10 × 0.13 gives 13.00, compared with
                // tax_amount against the tolerance.
                if (num != null && unitPrice != null && taxAmount != null && taxRate != null) {
                    BigDecimal offsetPrice = taxAmount.subtract(unitPrice.multiply(num).multiply(taxRate).setScale(2, 4));
                    if (offsetPrice.abs().compareTo(maxAmount) > 0) {
                        return String.format(ResManager.loadKDString("计算的税额与实际填入的税额的偏差值超过了%s。", "InvoiceImportService_123", "imc-rim-formplugin", new Object[0]), new Object[]{maxAmount.toPlainString()});
                    }
                }

                // A tax classification code, when given, must be exactly 19 characters long.
                if (StringUtils.isNotBlank(goodsCode) && goodsCode.length() != 19) {
                    return ResManager.loadKDString("税收分类编码长度应为19位。", "InvoiceImportService_124", "imc-rim-formplugin", new Object[0]);
                }
            }
            //抵扣标记校验
            String deductionFlagResult = checkDeductionFlag(invoice);
            if (StringUtils.isNotEmpty(deductionFlagResult)) {
                return deductionFlagResult;
            }
        } catch (Exception e) {
            logger.error("明细转化有误：", e);
            return ResManager.loadKDString("“数量”、“单价”“金额”、“税率”、“税收分类编码”或“税额”的格式有误。", "InvoiceImportService_125", "imc-rim-formplugin", new Object[0]);
        }

        return null;
    }

    /**
     * Applies only to deductible types. A parameter object is built from the converted invoice and
     * passed to DeductionConstant.canBeDeductionForTaxInvoice to get the system's own flag. When
     * the caller claims "1" but the system says "0", the purpose, reason, selection and
     * authentication fields and the tax period are blanked in place, and a notice is returned that
     * invoiceImport reports as a failure.
     */
    private String checkDeductionFlag(JSONObject invoice) {
        Long invoiceType = invoice.getLong("invoiceType");
        if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {
            String userDeductionFlag = invoice.getString("deduction_flag");
            JSONObject invoiceParam = new JSONObject();
            invoiceParam.put("invoiceStatus", invoice.getString("invoice_status"));
            // The date is passed as a yyyy-MM-dd string, and only when invoice_date is set.
            if (!ObjectUtils.isEmpty(invoice.getDate("invoice_date"))) {
                invoiceParam.put("invoiceDate", DateUtils.format(invoice.getDate("invoice_date"), "yyyy-MM-dd"));
            }
            invoiceParam.put("totalTaxAmount", invoice.get("total_tax_amount"));
            invoiceParam.put("taxAmount", invoice.get("tax_amount"));
            invoiceParam.put("invoiceType", invoiceType);
            invoiceParam.put("buyerTaxNo", CommonUtils.getJsonValue(invoice, String.class, "buyerTaxNo", "buyer_tax_no", "purchaserUnifiedSocialCreditCode"));
            String sysDeductionFlag = DeductionConstant.canBeDeductionForTaxInvoice(invoiceParam);
            if ("1".equals(userDeductionFlag) && "0".equals(sysDeductionFlag)) {
                invoice.put("deduction_purpose", "");
                invoice.put("not_deductible_type", "");
                invoice.put("authenticate_flag", "");
                invoice.put("select_time", null);
                invoice.put("authenticate_time", null);
                invoice.put("tax_period", "");
                return ResManager.loadKDString("系统判断该发票不可抵扣，与填入的值不符，保存该发票时已自动清除标绿字段的内容", "InvoiceImportService_126", "imc-rim-formplugin", new Object[0]);
            }
        }
        return null;
    }

    /**
     * Builds one ExpenseDTO per expenseInfo entry, each linked to this invoice's serial_no. The
     * expense id falls back to billNo, the resource defaults to "api", and the org comes from the
     * entry's orgNumber or else the invoice's org_id.
     */
    private void saveExpense(JSONObject invoice) {
        JSONArray expenseArr = invoice.getJSONArray("expenseInfo");

        List<ExpenseDTO> dtoList = Lists.newArrayListWithExpectedSize(0);
        if (expenseArr != null) {
            dtoList = Lists.newArrayListWithExpectedSize(expenseArr.size());
            for (int i = 0; i < expenseArr.size(); i++) {
                JSONObject expenseInfo = expenseArr.getJSONObject(i);
                ExpenseDTO dto = new ExpenseDTO();
                dto.setExpenseNum(expenseInfo.getString("billNo"));
                dto.setStatus(expenseInfo.getString("status"));
                if (StringUtils.isNotBlank(expenseInfo.getString("billId"))) {
                    dto.setExpenseId(expenseInfo.getString("billId"));
                } else {
                    dto.setExpenseId(expenseInfo.getString("billNo"));
                }
                String resource = expenseInfo.getString("resource");
                if (StringUtils.isEmpty(resource)) {
                    resource = "api";
                }
                dto.setResource(resource);
                if (StringUtils.isNotBlank(expenseInfo.getString("billType"))) {
                    dto.setExpenseType(expenseInfo.getString("billType"));
                }
                if (StringUtils.isNotBlank(expenseInfo.getString("orgNumber"))) {
                    // The bos_org id is cast to Long; a number with no match leaves the org id
                    // null instead of using the invoice's org_id.
                    dto.setOrgId((Long) getOrgId(expenseInfo.getString("orgNumber")));

                } else if (StringUtils.isNotBlank(invoice.getString("org_id"))) {
                    dto.setOrgId(invoice.getLong("org_id"));
                }
                List<ExpenseInvoiceDTO> list = new ArrayList<>(1);
                ExpenseInvoiceDTO invoiceDto = new ExpenseInvoiceDTO();
                invoiceDto.setSerialNo(invoice.getString("serial_no"));
                list.add(invoiceDto);
                dto.setInvoiceList(list);
                dtoList.add(dto);
            }
        }

        // Called even with an empty list, so the expense service always runs for the saved
        // invoice.
        ExpenseService service = new ExpenseService();
        service.saveInvoiceAndExpenseOfAPI(dtoList, invoice.getString("serial_no"));
    }

    /**
     * Builds one parameter map per voucherInfo entry. The delete call for this serial number runs
     * first, even when there are no entries, and then each voucher is saved in turn.
     */
    private void saveVoucher(JSONObject invoice) {
        String serialNo = invoice.getString("serial_no");
        JSONArray voucherInfo = invoice.getJSONArray("voucherInfo");

        List<Map<String, Object>> paramList = Lists.newArrayListWithExpectedSize(0);
        if (voucherInfo != null) {
            paramList = Lists.newArrayListWithExpectedSize(voucherInfo.size());
            List<String> list = Lists.newArrayList(serialNo);
            for (int i = 0; i < voucherInfo.size(); i++) {
                JSONObject vouch = voucherInfo.getJSONObject(i);
                String vouchNo = vouch.getString("vouchNo");
                String accountDate = vouch.getString("accountDate");
                // Dashes are stripped, and a six-character result is padded with "01": "YYYY-MM"
                // becomes "YYYYMM" and then "YYYYMM01".
                if (accountDate != null) {
                    accountDate = accountDate.replaceAll("-", "");
                }
                // 只传了YYYYMM时自动拼接日期01，补成YYYYMMDD
                if (accountDate != null && accountDate.length() == 6) {
                    accountDate = accountDate + "01";
                }
                // vouchId falls back to vouchNo, and businessDate falls back to the raw
                // accountDate; businessDate has its dashes stripped but is never padded.
                String vouchId;
                if (StringUtils.isNotBlank(vouch.getString("vouchId"))) {
                    vouchId = vouch.getString("vouchId");
                } else {
                    vouchId = vouch.getString("vouchNo");
                }
                String businessDate;
                if (StringUtils.isNotBlank(vouch.getString("businessDate"))) {
                    businessDate = vouch.getString("businessDate");
                } else {
                    businessDate = vouch.getString("accountDate");
                }
                if (businessDate != null) {
                    businessDate = businessDate.replaceAll("-", "");
                }
                Map<String, Object> vouchparam = new HashMap<>(8);
                vouchparam.put("vouchNo", vouchNo);
                vouchparam.put("vouchId", vouchId);
                vouchparam.put("accountDate", accountDate);
                vouchparam.put("businessDate", businessDate);
                vouchparam.put("accountTime", vouch.getString("accountTime"));
                String resource = vouch.getString("resource");
                if (StringUtils.isEmpty(resource)) {
                    resource = "api";
                }
                vouchparam.put("resource", resource);
                // Each map wraps one voucher with a single-element serial list and the same API
                // marker that initRequestData sets on the invoice.
                Map<String, Object> param = new HashMap<>(8);
                param.put("voucherInfo", vouchparam);
                param.put("serialNoArray", list);
                param.put("resoureseAPI", "1");
                paramList.add(param);
            }
        }
        VoucherService service = new VoucherService();
        service.deleteVoucherOfAPI(serialNo);
        for (Map<String, Object> param : paramList) {
            service.saveVoucher(param);
        }
    }
}
