/*
 * Syncs documents from the tax authority pool into local overseas invoices and pushes state
 * changes back. syncTaxPoolData walks every config entry and calls syncTaxNo, which pages through
 * the documents endpoint, converts each document with toInvoice and saves it; the start time is
 * then stored as the next sync point. updateClearanceDocumentState posts a reject or cancel and
 * copies a successful new status onto local records. Both go through post, which fetches an access
 * token per org and sends JSON to the base URL plus the path.
 */
package kd.imc.rim.common.service;

import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 税局票池（经发票云）：按抵扣结存同步配置（rim_tax_pool_sync_cfg）中的纳税人识别号把税局的单据同步为海外发票
 * （rim_inv_oversea，来源 tax_authority），以及向税局提交单据的拒绝、取消。
 */
public class TaxPoolDataSyncService {

    private static final Log LOGGER = LogFactory.getLog(TaxPoolDataSyncService.class);
    private static final String DOCUMENTS_PATH = "/base/taxpool/documents";
    private static final String STATE_PATH = "/base/taxpool/state";
    private static final String CONFIG_ENTITY = "rim_tax_pool_sync_cfg";
    private static final String OVERSEA_ENTITY = "rim_inv_oversea";
    public static final String RESOURCE_TAX_AUTHORITY = "tax_authority";
    private static final String SUCCESS = "0000";
    private static final String FAILURE = "Failure";
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final int PAGE_SIZE = 100;

    private final AwsFpyService awsFpyService = AwsFpyService.newInstance();

    public TaxPoolDataSyncService() {
    }

    /**
     * 每个配置的纳税人识别号取上次同步以来税局有变化的单据，新单据保存为海外发票、已有的更新；
     * 一个税号同步失败只记日志，不影响其他税号，也不推进它的同步时间。
     */
    public void syncTaxPoolData() {
        DynamicObject[] configs = BusinessDataServiceHelper.load(CONFIG_ENTITY, "id,org,entryentity", null);
        for (DynamicObject config : configs) {
            boolean changed = false;
            for (DynamicObject entry : config.getDynamicObjectCollection("entryentity")) {
                String taxNo = entry.getString("taxpayer_tax_no");
                if (StringUtils.isBlank(taxNo)) {
                    continue;
                }
                // An entry's own org takes precedence; an entry without one falls back to the
                // config's org, and 0 is still possible if neither is set.
                long orgId = DynamicObjectUtil.getDynamicObjectLongValue(entry.get("taxpayer_org"));
                if (orgId == 0L) {
                    orgId = DynamicObjectUtil.getDynamicObjectLongValue(config.get("org"));
                }
                // The time is taken before syncing rather than after, so the stored point is never
                // later than the first request of this run.
                Date start = new Date();
                int count = syncTaxNo(taxNo, orgId, entry.getDate("last_sync_time"));
                // A count of -1 leaves last_sync_time unchanged, so the next run starts again from
                // the old point; a count of 0 still advances it.
                if (count >= 0) {
                    entry.set("last_sync_time", start);
                    changed = true;
                    LOGGER.info("税局票池同步完成，税号{}，单据{}张", taxNo, count);
                }
            }
            // The config is saved once after all its entries, and only if at least one entry
            // advanced.
            if (changed) {
                SaveServiceHelper.save(new DynamicObject[]{config});
            }
        }
    }

    /**
     * 向税局提交单据状态变更（operation：reject 拒绝、cancel 取消）及原因，返回发票云的应答
     * {errcode, description, data {invoiceId, status, errorMessage}}；请求失败时为 null。
     * 变更成功时本地单据的税局状态随之更新。
     */
    public JSONObject updateClearanceDocumentState(String ouNo, Long orgId, String invoiceId, String reason, String operation) {
        JSONObject body = new JSONObject(true);
        body.put("ouNo", ouNo);
        body.put("invoiceId", invoiceId);
        body.put("reason", reason);
        body.put("operation", operation);
        JSONObject response = post(STATE_PATH, orgId == null ? 0L : orgId, body);
        JSONObject data = response == null ? null : response.getJSONObject("data");
        // Local rows are updated only when errcode is 0000, data is present and its status is
        // non-empty and not Failure; every row with that aws_serial_no gets the new status.
        if (data != null && SUCCESS.equals(response.getString("errcode")) && StringUtils.isNotEmpty(data.getString("status"))
                && !FAILURE.equals(data.getString("status"))) {
            DynamicObject[] docs = BusinessDataServiceHelper.load(OVERSEA_ENTITY, "id,tax_pool_status",
                    new QFilter[]{new QFilter("aws_serial_no", "=", invoiceId)});
            for (DynamicObject doc : docs) {
                doc.set("tax_pool_status", data.getString("status"));
            }
            SaveServiceHelper.save(docs);
        }
        return response;
    }

    /** 一个税号的同步：保存的单据数，失败时为 -1 */
    private int syncTaxNo(String taxNo, long orgId, Date since) {
        // One save service for overseas invoices is reused for every page of this tax number.
        InvoiceSaveService saveService = InvoiceSaveService.newInstance(String.valueOf(InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode()));
        int count = 0;
        for (int pageNo = 1; ; pageNo++) {
            JSONObject body = new JSONObject(true);
            body.put("taxNo", taxNo);
            // A null since, meaning the entry was never synced, sends a null startTime.
            body.put("startTime", since == null ? null : DateUtils.format(since, TIME_FORMAT));
            body.put("pageNo", pageNo);
            body.put("pageSize", PAGE_SIZE);
            JSONObject response = post(DOCUMENTS_PATH, orgId, body);
            // Any failed page aborts the tax number with -1, though documents from earlier pages
            // are already saved.
            if (response == null || !SUCCESS.equals(response.getString("errcode"))) {
                LOGGER.error("税局票池同步失败，税号{}：{}", taxNo, response);
                return -1;
            }
            JSONObject data = response.getJSONObject("data");
            JSONArray documents = data == null ? null : data.getJSONArray("documents");
            for (int i = 0; documents != null && i < documents.size(); i++) {
                saveService.save(toInvoice(documents.getJSONObject(i), orgId));
                count++;
            }
            // A page shorter than 100 ends the loop. For example, 250 documents arrive as pages of
            // 100, 100 and 50 and the method returns 250, while exactly 200 documents need a
            // third, empty page before it returns.
            if (documents == null || documents.size() < PAGE_SIZE) {
                return count;
            }
        }
    }

    /** 税局单据转为发票数据；同一单据（发票云单据ID）再次同步时沿用原流水号 */
    private static JSONObject toInvoice(JSONObject doc, long orgId) {
        JSONObject invoice = new JSONObject(true);
        // Looks up an existing record by the document's invoiceId, so a re-synced document keeps
        // its serialNo; a first-seen document has none.
        DynamicObject old = QueryServiceHelper.queryOne(OVERSEA_ENTITY, "serial_no",
                new QFilter[]{new QFilter("aws_serial_no", "=", doc.getString("invoiceId"))});
        if (old != null) {
            invoice.put("serialNo", old.getString("serial_no"));
        }
        invoice.put("invoiceNo", doc.getString("invoiceNo"));
        invoice.put("invoiceDate", doc.getString("invoiceDate"));
        invoice.put("currencyName", doc.getString("currency"));
        invoice.put("totalAmount", doc.get("totalAmount"));
        invoice.put("totalTaxAmount", doc.get("totalTaxAmount"));
        invoice.put("salerName", doc.getString("salerName"));
        invoice.put("salerTaxNo", doc.getString("salerTaxNo"));
        invoice.put("buyerName", doc.getString("buyerName"));
        invoice.put("buyerTaxNo", doc.getString("buyerTaxNo"));
        invoice.put("pdfUrl", doc.getString("pdfUrl"));
        invoice.put("awsSerialNo", doc.getString("invoiceId"));
        invoice.put("awsOuNo", doc.getString("ouNo"));
        invoice.put("taxPoolStatus", doc.getString("status"));
        invoice.put("resource", RESOURCE_TAX_AUTHORITY);
        invoice.put("delete", "1");
        invoice.put("needUserRelation", "0");
        // orgId is set only when positive, so an entry with no org leaves orgId out of the invoice
        // data.
        if (orgId > 0) {
            invoice.put("orgId", orgId);
        }
        return invoice;
    }

    private JSONObject post(String path, long orgId, JSONObject body) {
        String token;
        try {
            token = awsFpyService.getAccessToken(orgId);
        } catch (Exception e) {
            LOGGER.error("税局票池获取access_token失败", e);
            return null;
        }
        return awsFpyService.postAppJson(awsFpyService.getBaseUrl() + path + "?access_token=" + token, body.toJSONString());
    }
}
