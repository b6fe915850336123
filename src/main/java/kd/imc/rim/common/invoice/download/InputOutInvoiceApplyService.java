/*
 * Re-requests the download batch for an existing sync log (rim_down_log). A subclass supplies the
 * channel call through apply. reapply stores either the new batch number and the applied status,
 * or the error code and description, on the log, then saves it and returns the channel result.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceHeaderDownService;

/**
 * 同步日志（rim_down_log）的重新申请：按日志的下载类型和日期再向平台申请批次，成功时日志换成新批次并回到待下载。
 */
public abstract class InputOutInvoiceApplyService {

    /**
     * Same as reapply, but the result is thrown away, so callers only see the saved log.
     */
    public void againApply(long downLogId) {
        reapply(downLogId);
    }

    public JSONObject reapply(long downLogId) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(downLogId, "rim_down_log");
        // A missing log returns error 0201 and nothing is saved.
        if (log == null) {
            return ResultContant.createJSONObject("0201",
                    ResManager.loadKDString("同步日志不存在。", "InputOutInvoiceApplyService_0", "imc-rim-common"));
        }
        // On success, the new batch replaces taskno and any earlier error is cleared.
        JSONObject result = apply(log);
        if (ResultContant.isSuccess(result)) {
            log.set("taskno", result.getJSONObject("data").getString("batchNo"));
            log.set("gov_status", InvoiceHeaderDownService.GOV_APPLIED);
            log.set("download_errcode", "0");
            log.set("description", "");
        } else {
            // An error result with a blank errcode is stored as 0201, so a failed log never keeps
            // the success code "0".
            log.set("download_errcode", StringUtils.isBlank(result.getString("errcode")) ? "0201" : result.getString("errcode"));
            // The description is cut to its first 100 characters before it is stored.
            log.set("description", StringUtils.substring(result.getString("description"), 0, 100));
        }
        log.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
        return result;
    }

    /**
     * 向通道申请下载批次，成功时 data.batchNo 为新批次
     */
    protected abstract JSONObject apply(DynamicObject downLog);
}
