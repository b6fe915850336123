/*
 * Runs compliance checks on invoices for a bill. It resolves invoices from serial numbers, main
 * ids or unchecked-invoice ids, and merges each invoice's main, type and file records into one
 * JSON object. It then picks the enabled scheme for the bill's org and bill type and tests each
 * invoice against the rules that scheme enables. verify drives the flow: schemeConfig gives the
 * levels, otherBills finds reuse by other bills, and rules with addPartyRules lists what each
 * invoice breaks. noVerify shares the loading path but skips the checks, and updateDataStatus
 * writes a level back to stored invoices.
 */
package kd.imc.rim.common.invoice.verify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.VerifyConstant;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.utils.BigDecimalUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票合规校验：按单据的组织和单据类型找到启用的校验方案（rim_verify），逐张发票检查方案中启用的校验项。
 * 校验项（base_config 中的键，值为控制级别 1 不允许提交、2 提示后允许提交、3 仅记录、4 不校验）：
 * repeat_expense 已被其他单据使用，check_status 未查验通过，invoice_status 发票状态非正常，
 * buyer_name / buyer_taxno 购方与单据的公司（companyInfo）不一致，saler_name / saler_taxno 销方与单据的销方（salerInfo）不一致。
 * 每张发票的结果为发票数据加 verifyResult（违反的校验项，VerifyResultDto）和 errorLevel（最严重的控制级别，0 为全部通过）。
 */
public class VerifyUtil {

    private static final Log LOGGER = LogFactory.getLog(VerifyUtil.class);

    public static final String ENTITY_SCHEME = "rim_verify";

    public static final String LEVEL_PASS = "0";

    private static final String MAIN = "rim_invoice";

    private static final String FILE = "rim_invoice_file";

    private static final String UNCHECK = "rim_invoice_uncheck";

    private VerifyUtil() {
    }

    /**
     * 流水号对应的发票：main 主表，detail 类型表，file 文件表（没有的不放）；没有该发票时为空。
     */
    public static Map<String, DynamicObject> queryInvoiceDynamicObjectBySerialNo(String serialNo) {
        // Keys are main, detail and file; callers read them by these names, and a missing key
        // means that record does not exist.
        Map<String, DynamicObject> result = new HashMap<>(4);
        if (StringUtils.isBlank(serialNo)) {
            return result;
        }
        QFilter bySerial = new QFilter("serial_no", "=", serialNo);
        DynamicObject main = BusinessDataServiceHelper.loadSingle(MAIN, new QFilter[]{bySerial});
        if (main == null) {
            return result;
        }
        result.put("main", main);
        // The type table is loaded only when the invoice type maps to an entity other than the
        // main table, so types stored wholly in rim_invoice yield no detail.
        String entity = InputInvoiceTypeEnum.getEntity(main.getLong("invoice_type"));
        if (StringUtils.isNotEmpty(entity) && !MAIN.equals(entity)) {
            // Each load gets its own copy of the serial-number filter rather than reusing the one
            // passed to the main query.
            DynamicObject detail = BusinessDataServiceHelper.loadSingle(entity, new QFilter[]{bySerial.copy()});
            if (detail != null) {
                result.put("detail", detail);
            }
        }
        DynamicObject file = BusinessDataServiceHelper.loadSingle(FILE, new QFilter[]{bySerial.copy()});
        if (file != null) {
            result.put("file", file);
        }
        return result;
    }

    /**
     * 按流水号校验发票。
     *
     * @param param orgId、billId、billType、companyInfo [{taxNo, name}]、salerInfo [{taxNo, name}]
     * @param withInvoice 结果中带上发票数据；否则只有 serialNo、mainId、invoiceType、errorLevel、verifyResult
     */
    public static JSONArray verifyBySerialNos(Map<String, Object> param, List<String> serialNos, boolean withInvoice) {
        JSONArray result = new JSONArray();
        if (serialNos == null || serialNos.isEmpty()) {
            return result;
        }
        // The map is turned into a JSONObject so the rest of the flow reads orgId, billType and
        // billId through the same getters as verifyByMainIds.
        JSONObject verifyParam = param == null ? new JSONObject() : (JSONObject) JSON.toJSON(param);
        // The LinkedHashSet drops repeated serial numbers but keeps first-seen order, so each
        // invoice is checked and returned once, in request order.
        return verify(verifyParam, loadInvoices(new LinkedHashSet<>(serialNos), null), withInvoice);
    }

    /**
     * 按发票主表 id 和未查验发票 id（rim_invoice_uncheck）校验发票，参数同 verifyBySerialNos。
     */
    public static JSONArray verifyByMainIds(JSONObject param, List<Long> mainIds, List<Long> uncheckIds, boolean withInvoice) {
        Map<String, Object> uncheckIdOf = new HashMap<>(4);
        // uncheckIdOf is filled as a side effect and is later used to attach unCheckId to matching
        // invoices.
        Set<String> serialNos = serialNosOf(mainIds, uncheckIds, uncheckIdOf);
        if (serialNos.isEmpty()) {
            return new JSONArray();
        }
        return verify(param == null ? new JSONObject() : param, loadInvoices(serialNos, uncheckIdOf), withInvoice);
    }

    /**
     * 不做合规校验，返回 {data: 发票数据}（errorLevel 为 0，verifyResult 为空）。param 不为空时未查验通过的发票带上查验的
     * errcode、description（rim_invoice_uncheck.check_result）；为空时不带错误信息。
     */
    public static Map<String, Object> noVerify(List<Long> mainIds, List<Long> uncheckIds, Object param) {
        Map<String, Object> uncheckIdOf = new HashMap<>(4);
        Set<String> serialNos = serialNosOf(mainIds, uncheckIds, uncheckIdOf);
        JSONArray data = new JSONArray();
        // param is only tested for null; its content is never read. The unchecked-invoice results
        // are fetched in one query for all serial numbers.
        Map<String, String> checkResults = param == null ? new HashMap<>(0) : checkResults(serialNos);
        for (JSONObject invoice : loadInvoices(serialNos, uncheckIdOf)) {
            invoice.put("errorLevel", LEVEL_PASS);
            invoice.put("verifyResult", new JSONArray());
            String checkResult = checkResults.get(invoice.getString("serialNo"));
            // An invoice whose checkStatus is 1 counts as checked and gets no error fields, even
            // if a check result is stored for it.
            if (checkResult != null && !"1".equals(invoice.getString("checkStatus"))) {
                JSONObject error = checkError(checkResult);
                invoice.put("errcode", error.getString("errcode"));
                invoice.put("description", error.getString("description"));
            }
            data.add(invoice);
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("data", data);
        return result;
    }

    /**
     * 保存发票的合规校验结果：主表（withDetail 时连同类型表）记下 error_level，verified 为真时 verify_status 为 1（已校验），否则 0。
     */
    public static void updateDataStatus(String errorLevel, String serialNo, Long invoiceType, Boolean verified, boolean withDetail) {
        if (StringUtils.isBlank(serialNo)) {
            return;
        }
        List<DynamicObject> saves = new ArrayList<>(2);
        QFilter bySerial = new QFilter("serial_no", "=", serialNo);
        DynamicObject main = BusinessDataServiceHelper.loadSingle(MAIN, "id,serial_no,invoice_type,error_level,verify_status", new QFilter[]{bySerial});
        if (main == null) {
            LOGGER.info("合规校验结果未保存，发票不存在：" + serialNo);
            return;
        }
        saves.add(main);
        if (withDetail) {
            // A positive invoiceType argument wins; null or zero falls back to the type stored on
            // the main row. Example: invoiceType 0 with a stored type whose entity is a separate
            // table also saves that table's row.
            long type = invoiceType != null && invoiceType > 0 ? invoiceType : main.getLong("invoice_type");
            String entity = InputInvoiceTypeEnum.getEntity(type);
            DynamicObject detail = StringUtils.isEmpty(entity) || MAIN.equals(entity) ? null
                    : BusinessDataServiceHelper.loadSingle(entity, "id,serial_no,error_level,verify_status", new QFilter[]{bySerial.copy()});
            if (detail != null) {
                saves.add(detail);
            }
        }
        String status = Boolean.TRUE.equals(verified) ? "1" : "0";
        for (DynamicObject obj : saves) {
            // A blank errorLevel is stored as 0, the all-passed level, on every saved row.
            obj.set("error_level", StringUtils.defaultIfBlank(errorLevel, LEVEL_PASS));
            obj.set("verify_status", status);
        }
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
    }

    /** 每张发票检查方案中启用的校验项 */
    private static JSONArray verify(JSONObject param, List<JSONObject> invoices, boolean withInvoice) {
        JSONArray result = new JSONArray();
        // With no matching scheme the config is an empty object, so every config.getString below
        // returns null, and needVerify decides whether such a rule is reported.
        JSONObject config = schemeConfig(orgIdOf(param), param.getString("billType"));
        // Reuse by other bills is looked up once for the whole batch before the loop, not once per
        // invoice.
        Map<String, List<String>> otherBills = otherBills(invoices, param.getString("billId"));
        for (JSONObject invoice : invoices) {
            String serialNo = invoice.getString("serialNo");
            List<VerifyResultDto> hits = new ArrayList<>(4);
            for (String[] rule : rules(invoice, param, otherBills.get(serialNo))) {
                String level = config.getString(rule[0]);
                // Only rules whose configured level passes needVerify become hits. The level is
                // trimmed, so a stored " 2" is reported as "2".
                if (VerifyConstant.needVerify(level)) {
                    hits.add(new VerifyResultDto(serialNo, rule[0], rule[1], rule[2], level.trim()));
                }
            }
            // The error level is the most severe hit, which is the smallest level string; the
            // first hit always replaces 0. Example: hits at 3 and then 1 give 3 first, then 1,
            // because "1" compares below "3". The comparison is by text, which orders single-digit
            // levels the same way as numbers.
            String errorLevel = LEVEL_PASS;
            for (VerifyResultDto hit : hits) {
                if (LEVEL_PASS.equals(errorLevel) || hit.getLevel().compareTo(errorLevel) < 0) {
                    errorLevel = hit.getLevel();
                }
            }
            // With withInvoice the loaded invoice object itself is returned with the two result
            // keys added. Otherwise a new ordered object carries only the identifying fields.
            JSONObject item = withInvoice ? invoice : new JSONObject(new LinkedHashMap<>());
            if (!withInvoice) {
                item.put("serialNo", serialNo);
                item.put("mainId", invoice.get("mainId"));
                item.put("invoiceType", invoice.get("invoiceType"));
            }
            JSONArray verifyResult = new JSONArray();
            verifyResult.addAll(hits);
            item.put("errorLevel", errorLevel);
            item.put("verifyResult", verifyResult);
            result.add(item);
        }
        LOGGER.info("合规校验完成，发票" + invoices.size() + "张");
        return result;
    }

    /** 发票违反的校验项：{校验项, 名称, 说明}，由方案决定是否启用 */
    private static List<String[]> rules(JSONObject invoice, JSONObject param, List<String> otherBills) {
        // Each entry is {config item key, display name, description}, and verify looks the key up
        // in base_config.
        List<String[]> broken = new ArrayList<>(6);
        // The rule order here fixes the order of verifyResult: reuse, check status, invoice
        // status, buyer, seller.
        if (otherBills != null && !otherBills.isEmpty()) {
            broken.add(new String[]{"repeat_expense", ResManager.loadKDString("重复报销", "VerifyUtil_0", "imc-rim-common"),
                    String.format(ResManager.loadKDString("发票已被单据%s使用", "VerifyUtil_1", "imc-rim-common"), String.join(",", otherBills))});
        }
        // The invoice type in the JSON is mapped back to a platform type id; both the check-status
        // rule and the buyer rule depend on it.
        Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        // check_status is reported only for types where InputInvoiceTypeEnum.needCheck is true,
        // and a checkStatus of 1 means the check passed.
        if (InputInvoiceTypeEnum.needCheck(type) && !"1".equals(invoice.getString("checkStatus"))) {
            broken.add(new String[]{"check_status", ResManager.loadKDString("未查验", "VerifyUtil_2", "imc-rim-common"),
                    ResManager.loadKDString("发票未查验通过", "VerifyUtil_3", "imc-rim-common")});
        }
        String invoiceStatus = invoice.getString("invoiceStatus");
        // A blank status is not reported; any trimmed value other than 0 is reported, with the raw
        // value shown in the description.
        if (StringUtils.isNotBlank(invoiceStatus) && !"0".equals(invoiceStatus.trim())) {
            broken.add(new String[]{"invoice_status", ResManager.loadKDString("发票状态异常", "VerifyUtil_4", "imc-rim-common"),
                    String.format(ResManager.loadKDString("发票状态为%s，不是正常发票", "VerifyUtil_5", "imc-rim-common"), invoiceStatus)});
        }
        // Buyer name and tax number are compared only for VAT types, while the seller comparison
        // runs for every type.
        if (InputInvoiceTypeEnum.isVatType(type)) {
            addPartyRules(broken, param.getJSONArray("companyInfo"), invoice.getString("buyerName"), invoice.getString("buyerTaxNo"),
                    "buyer", ResManager.loadKDString("购方", "VerifyUtil_6", "imc-rim-common"));
        }
        addPartyRules(broken, param.getJSONArray("salerInfo"), invoice.getString("salerName"), invoice.getString("salerTaxNo"),
                "saler", ResManager.loadKDString("销方", "VerifyUtil_7", "imc-rim-common"));
        return broken;
    }

    /** 单据给了公司（或销方）时，发票的名称、税号要与其中之一相同 */
    private static void addPartyRules(List<String[]> broken, JSONArray parties, String name, String taxNo, String prefix, String label) {
        // When the bill supplied no parties for this side, neither the name nor the tax number is
        // compared.
        if (parties == null || parties.isEmpty()) {
            return;
        }
        // Names and tax numbers are gathered separately. So a bill listing company A with tax
        // number X and company B with tax number Y accepts an invoice naming A with tax number Y.
        Set<String> names = new LinkedHashSet<>(4);
        Set<String> taxNos = new LinkedHashSet<>(4);
        for (int i = 0; i < parties.size(); i++) {
            JSONObject party = parties.getJSONObject(i);
            if (party == null) {
                continue;
            }
            if (StringUtils.isNotBlank(party.getString("name"))) {
                names.add(normalize(party.getString("name")));
            }
            if (StringUtils.isNotBlank(party.getString("taxNo"))) {
                taxNos.add(normalize(party.getString("taxNo")));
            }
        }
        // Each side is checked only if the bill gave at least one non-blank value for it. A null
        // invoice value normalizes to an empty string, which never matches a stored value, so it
        // is reported.
        if (!names.isEmpty() && !names.contains(normalize(name))) {
            broken.add(new String[]{prefix + "_name", label + ResManager.loadKDString("名称不一致", "VerifyUtil_8", "imc-rim-common"),
                    String.format(ResManager.loadKDString("%1$s名称%2$s与单据不一致", "VerifyUtil_9", "imc-rim-common"), label,
                            StringUtils.defaultString(name))});
        }
        if (!taxNos.isEmpty() && !taxNos.contains(normalize(taxNo))) {
            broken.add(new String[]{prefix + "_taxno", label + ResManager.loadKDString("税号不一致", "VerifyUtil_10", "imc-rim-common"),
                    String.format(ResManager.loadKDString("%1$s税号%2$s与单据不一致", "VerifyUtil_11", "imc-rim-common"), label,
                            StringUtils.defaultString(taxNo))});
        }
    }

    /** 去掉空白，全角括号按半角比较 */
    private static String normalize(String value) {
        // Example: " abc（1） " becomes "ABC(1)", and null becomes the empty string.
        return value == null ? "" : value.replaceAll("\\s", "").replace('（', '(').replace('）', ')').toUpperCase();
    }

    /**
     * 适用的启用方案的校验项：指定组织的方案优先于全部组织的方案；方案的单据类型为空时适用于全部单据类型。没有方案时不校验。
     */
    private static JSONObject schemeConfig(long orgId, String billType) {
        DynamicObject chosen = null;
        // Enabled schemes are read in id order, and that order decides ties below.
        for (DynamicObject scheme : BusinessDataServiceHelper.load(ENTITY_SCHEME, "id,name,scope,bill_type,base_config,status,org_entry.org",
                new QFilter[]{new QFilter("status", "=", "1")}, "id")) {
            if (!billTypeMatches(scheme.getString("bill_type"), billType)) {
                continue;
            }
            // Scope 2 marks a scheme limited to the orgs in org_entry; such a scheme is skipped
            // unless it lists the bill's org.
            boolean forOrg = "2".equals(scheme.getString("scope"));
            if (forOrg && !hasOrg(scheme, orgId)) {
                continue;
            }
            // The first matching scheme is kept unless a later one is org-limited and the kept one
            // is not. Example: an all-org scheme with id 5 and an org-limited scheme with id 9
            // give 9, while two org-limited schemes give the lower id.
            if (chosen == null || (forOrg && !"2".equals(chosen.getString("scope")))) {
                chosen = scheme;
            }
        }
        // A chosen scheme with a blank base_config yields an empty config, the same as having no
        // scheme.
        if (chosen == null || StringUtils.isBlank(chosen.getString("base_config"))) {
            return new JSONObject();
        }
        LOGGER.info("合规校验方案：" + chosen.getString("name"));
        return parse(chosen.getString("base_config"));
    }

    private static boolean billTypeMatches(String schemeTypes, String billType) {
        // A scheme with no bill types matches any call, and a call with no bill type matches any
        // scheme.
        if (StringUtils.isBlank(schemeTypes) || StringUtils.isBlank(billType)) {
            return true;
        }
        // Scheme types are a comma-separated list compared after trimming; example: "a, b" matches
        // "b".
        for (String type : schemeTypes.split(",")) {
            if (billType.trim().equals(type.trim())) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasOrg(DynamicObject scheme, long orgId) {
        for (DynamicObject row : scheme.getDynamicObjectCollection("org_entry")) {
            Object org = row.get("org");
            // The org column may hold a loaded object or a bare id, so both are reduced to a
            // number before comparing.
            Object id = org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org;
            if (id != null && BigDecimalUtil.transDecimal(id).longValue() == orgId) {
                return true;
            }
        }
        return false;
    }

    /** 每张发票已关联的、本单据以外的单据；未关联本单据而报销状态不是未报销的，也算作已被使用 */
    private static Map<String, List<String>> otherBills(List<JSONObject> invoices, String billId) {
        Map<String, List<String>> result = new HashMap<>(invoices.size());
        if (invoices.isEmpty()) {
            return result;
        }
        List<String> serialNos = new ArrayList<>(invoices.size());
        for (JSONObject invoice : invoices) {
            serialNos.add(invoice.getString("serialNo"));
        }
        // Serial numbers already linked to this bill; the status fallback below must not treat
        // them as used by another bill.
        Set<String> linkedHere = new LinkedHashSet<>(4);
        for (DynamicObject relation : QueryServiceHelper.query("rim_expense_relation", "serial_no,expense_id",
                new QFilter[]{new QFilter("serial_no", "in", serialNos)})) {
            String serialNo = relation.getString("serial_no");
            String expenseId = relation.getString("expense_id");
            if (StringUtils.isBlank(expenseId)) {
                continue;
            }
            // A link to this bill itself is not reuse. Links to other bills are kept once per bill
            // id for each serial number.
            if (expenseId.equals(billId)) {
                linkedHere.add(serialNo);
            } else if (!result.computeIfAbsent(serialNo, k -> new ArrayList<>(2)).contains(expenseId)) {
                result.get(serialNo).add(expenseId);
            }
        }
        for (JSONObject invoice : invoices) {
            String serialNo = invoice.getString("serialNo");
            String expenseStatus = invoice.getString("expenseStatus");
            // Fallback: an invoice with no link row at all still counts as used when its
            // expenseStatus is set and is not 1. The listed bill is expenseNum, or the status
            // itself when expenseNum is blank. Example: status 2 with no expenseNum lists 2.
            if (!linkedHere.contains(serialNo) && !result.containsKey(serialNo) && StringUtils.isNotBlank(expenseStatus)
                    && !"1".equals(expenseStatus)) {
                List<String> bills = new ArrayList<>(1);
                bills.add(StringUtils.defaultIfBlank(invoice.getString("expenseNum"), expenseStatus));
                result.put(serialNo, bills);
            }
        }
        return result;
    }

    /** 发票数据（主表、类型表、文件表合并，发票云类型）；uncheckIdOf 为流水号对应的未查验发票 id */
    private static List<JSONObject> loadInvoices(Set<String> serialNos, Map<String, Object> uncheckIdOf) {
        List<JSONObject> invoices = new ArrayList<>(serialNos.size());
        for (String serialNo : serialNos) {
            Map<String, DynamicObject> objs = queryInvoiceDynamicObjectBySerialNo(serialNo);
            DynamicObject main = objs.get("main");
            // Serial numbers with no main record are logged and left out, so the result can be
            // shorter than the input.
            if (main == null) {
                LOGGER.info("合规校验的发票不存在：" + serialNo);
                continue;
            }
            // The converter is chosen by the stored invoice type and merges the main, type and
            // file rows into one JSON object; the type and file rows may be null.
            JSONObject invoice = InvoiceConvertService.newInstance(main.getLong("invoice_type"), null)
                    .convert(main, objs.get("detail"), objs.get("file"));
            invoice.put("serialNo", serialNo);
            // mainId is the main record's primary key, which verify copies into its reduced output
            // when withInvoice is false.
            invoice.put("mainId", main.getPkValue());
            if (uncheckIdOf != null && uncheckIdOf.get(serialNo) != null) {
                invoice.put("unCheckId", uncheckIdOf.get(serialNo));
            }
            invoices.add(invoice);
        }
        return invoices;
    }

    private static Set<String> serialNosOf(List<Long> mainIds, List<Long> uncheckIds, Map<String, Object> uncheckIdOf) {
        Set<String> serialNos = new LinkedHashSet<>(8);
        List<Long> ids = nonNull(mainIds);
        if (!ids.isEmpty()) {
            // Main ids are resolved first, then unchecked ids. A serial number reached both ways
            // is kept once, in its first position.
            for (DynamicObject main : QueryServiceHelper.query(MAIN, "id,serial_no", new QFilter[]{new QFilter("id", "in", ids)})) {
                serialNos.add(main.getString("serial_no"));
            }
        }
        ids = nonNull(uncheckIds);
        if (!ids.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(UNCHECK, "id,serial_no", new QFilter[]{new QFilter("id", "in", ids)})) {
                serialNos.add(row.getString("serial_no"));
                // When several unchecked rows share a serial number, the last row read sets its
                // unCheckId.
                uncheckIdOf.put(row.getString("serial_no"), row.get("id"));
            }
        }
        return serialNos;
    }

    private static Map<String, String> checkResults(Set<String> serialNos) {
        Map<String, String> results = new HashMap<>(serialNos.size());
        if (serialNos.isEmpty()) {
            return results;
        }
        for (DynamicObject row : QueryServiceHelper.query(UNCHECK, "serial_no,check_result",
                new QFilter[]{new QFilter("serial_no", "in", new ArrayList<>(serialNos)), new QFilter("delete", "!=", "3")})) {
            if (StringUtils.isNotBlank(row.getString("check_result"))) {
                results.put(row.getString("serial_no"), row.getString("check_result"));
            }
        }
        return results;
    }

    private static List<Long> nonNull(List<Long> ids) {
        // A null list gives an empty list, so callers skip the id query instead of building an
        // empty IN filter.
        List<Long> list = new ArrayList<>(ids == null ? 0 : ids.size());
        if (ids != null) {
            for (Long id : ids) {
                if (id != null) {
                    list.add(id);
                }
            }
        }
        return list;
    }

    private static long orgIdOf(JSONObject param) {
        Object orgId = param.get("orgId");
        // A missing, zero or negative orgId falls back to the current request's org.
        long id = orgId == null ? 0L : BigDecimalUtil.transDecimal(orgId).longValue();
        return id > 0 ? id : RequestContext.get().getOrgId();
    }

    /** 查验结果：{"errcode","description"} 的 JSON，或 "[错误码]描述" */
    private static JSONObject checkError(String checkResult) {
        // Example: "[E01]timeout" gives errcode E01 and description timeout. Any other text is
        // parsed as JSON with errcode and description keys.
        int right = checkResult.indexOf(']');
        // The closing bracket is used only when the text starts with an opening [. Text like "]x"
        // or "ab[1]" goes to the JSON branch.
        if (checkResult.startsWith("[") && right > 0) {
            JSONObject error = new JSONObject();
            error.put("errcode", checkResult.substring(1, right));
            error.put("description", checkResult.substring(right + 1));
            return error;
        }
        return parse(checkResult);
    }

    /** JSON 文本，不是 JSON 时为空对象 */
    private static JSONObject parse(String text) {
        try {
            JSONObject obj = JSON.parseObject(text);
            // A null parse result becomes an empty object, so callers can read keys without null
            // checks.
            return obj == null ? new JSONObject() : obj;
        } catch (RuntimeException e) {
            LOGGER.info("不是JSON：" + text);
            return new JSONObject();
        }
    }
}
