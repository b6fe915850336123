/*
 * Requests download batches from the new tax platform through NewEtaxDeductService and records
 * each accepted request as an rim_down_log row. Both paths build the row with newDownLog, which
 * stores the platform batch number as taskno, the applied status, the date range and the request
 * parameters without reapply as json_tag; the callers then adjust batch_no or sync_type and save
 * the row. The download task picks these rows up by their status.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 向电子税局新平台申请发票表头（进项要素）和农产品发票的下载批次，并记同步日志（rim_down_log）。
 * 日志的 taskno 是平台批次号，由下载任务按批次取回发票。
 */
public class InvoiceHeaderDownService {

    /** 同步日志状态：2 已申请待下载，3 已下载，5 失败，6 待重新下载 */
    public static final String GOV_APPLIED = "2";
    public static final String GOV_DOWNLOADED = "3";
    public static final String GOV_FAILED = "5";

    /**
     * Used only by insertDownLog; downAgricInvoice takes its organisation as a parameter instead.
     */
    private final Long orgId;

    public InvoiceHeaderDownService(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * 申请下载待处理农产品发票。param：taxNo, farmProductType, invoiceStatus, processingStatus, startDate, endDate
     * （yyyy-MM-dd）, reapply。申请成功时记一条 inout 9 的日志。
     */
    public JSONObject downAgricInvoice(String taxNo, Long orgId, JSONObject param) {
        JSONObject apply = new JSONObject();
        // The parameters are copied, so adding taxNo and downType never changes the caller's
        // object.
        apply.putAll(param);
        apply.put("taxNo", taxNo);
        apply.put("downType", "agric");
        // A null orgId is passed to the platform service as 0, while the log row keeps the null.
        JSONObject result = new NewEtaxDeductService(orgId == null ? 0L : orgId).applyDownBatch(apply);
        if (ResultContant.isSuccess(result)) {
            JSONObject tag = new JSONObject();
            tag.putAll(param);
            // reapply is dropped from the stored tag, so the saved parameters can be replayed as a
            // fresh request.
            tag.remove("reapply");
            DynamicObject log = newDownLog(taxNo, orgId, "9", result.getJSONObject("data").getString("batchNo"),
                    param.getString("startDate"), param.getString("endDate"), tag);
            // A reapplied request is logged with sync_type "2", any other with "1".
            log.set("sync_type", "1".equals(param.getString("reapply")) ? "2" : "1");
            SaveServiceHelper.save(new DynamicObject[]{log});
        }
        return result;
    }

    /**
     * 表头下载申请成功后的日志（inout 3）。logParam：taxNo, taskNo（本地批次号）, syncType, searchOpt{startDate, endDate},
     * rpadownAsyn, billType；result 为平台的申请结果；jsonParam 为申请参数，存入 json_tag 供重新申请。
     */
    public void insertDownLog(JSONObject logParam, JSONObject result, JSONObject jsonParam) {
        JSONObject searchOpt = logParam.getJSONObject("searchOpt");
        JSONObject tag = new JSONObject();
        tag.putAll(jsonParam);
        tag.remove("reapply");
        tag.put("rpadownAsyn", logParam.getString("rpadownAsyn"));
        tag.put("billType", logParam.getString("billType"));
        // Logged with inout "3"; without searchOpt the date range stays empty.
        DynamicObject log = newDownLog(logParam.getString("taxNo"), orgId, "3", result.getJSONObject("data").getString("batchNo"),
                searchOpt == null ? null : searchOpt.getString("startDate"), searchOpt == null ? null : searchOpt.getString("endDate"), tag);
        // A non-blank local batch number from the caller replaces the one generated in newDownLog.
        if (StringUtils.isNotBlank(logParam.getString("taskNo"))) {
            log.set("batch_no", logParam.getString("taskNo"));
        }
        log.set("sync_type", logParam.getString("syncType"));
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * 已申请（状态 2）的同步日志，未保存
     */
    public static DynamicObject newDownLog(String taxNo, Long orgId, String inout, String taskNo, String startDate, String endDate,
                                           JSONObject jsonTag) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
        log.set("tax_no", taxNo);
        log.set("org", orgId);
        log.set("inout", inout);
        log.set("taskno", taskNo);
        // A local batch number is generated from the tax number by default; callers may overwrite
        // it.
        log.set("batch_no", UUID.getBatchNoByTaxNo(taxNo));
        log.set("gov_status", GOV_APPLIED);
        log.set("download_errcode", "0");
        // Dates are parsed as yyyy-MM-dd only when non-blank; a blank date leaves the column
        // empty.
        log.set("invoice_startdate", StringUtils.isBlank(startDate) ? null : DateUtils.stringToDate(startDate, "yyyy-MM-dd"));
        log.set("invoice_enddate", StringUtils.isBlank(endDate) ? null : DateUtils.stringToDate(endDate, "yyyy-MM-dd"));
        log.set("json_tag", jsonTag == null ? null : jsonTag.toJSONString());
        log.set("createtime", new Date());
        log.set("modifytime", new Date());
        return log;
    }
}
