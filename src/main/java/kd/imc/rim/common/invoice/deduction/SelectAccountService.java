/*
 * Stores select logs and the per-invoice account rows that belong to them, and later closes them
 * out. saveSelectLogAndAccount turns a JSON parameter object into a SelectLog and inserts it
 * through insertSelectLog. It then saves the account rows, tagged with the new log id and the
 * log's task, batch and tax number. finishTask finds a task's logs that are still processing,
 * resolves each account row from per-serial results, and derives each log's status from its rows,
 * so only logs created with status 3 are ever closed by it.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.invoice.model.SelectLog;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 勾选日志（rim_select_log）和勾选台账（rim_select_account）
 */
public class SelectAccountService {

    public static final String LOG_ENTITY = "rim_select_log";
    public static final String ACCOUNT_ENTITY = "rim_select_account";

    /** 处理状态：1 成功，2 失败，3 处理中 */
    public static final String HANDLE_SUCCESS = "1";
    public static final String HANDLE_FAIL = "2";
    public static final String HANDLE_PROCESSING = "3";

    /**
     * Saves one log and returns the id assigned during the save. It needs a request context whose
     * user id parses as a long; otherwise parseLong throws and nothing is saved.
     */
    public static long insertSelectLog(SelectLog selectLog) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("task_no", selectLog.getTaskNo());
        log.set("batch_no", selectLog.getBatchNo());
        log.set("select_type", selectLog.getSelectType());
        log.set("operate_type", selectLog.getOperateType());
        log.set("select_opera_type", selectLog.getSelectOperaType());
        log.set("org", selectLog.getOrgId());
        log.set("tax_no", selectLog.getTaxNo());
        log.set("tax_period", selectLog.getTaxPeriod());
        log.set("handle_status", selectLog.getHandleStatus());
        log.set("deductible_mode", selectLog.getDeductibleMode());
        log.set("bill_type", selectLog.getBillType());
        log.set("async_flag", selectLog.getAsyncFlag());
        // result_json is stored as JSON text, and without a result the field is left unset.
        if (selectLog.getResultJson() != null) {
            log.set("result_json", selectLog.getResultJson().toJSONString());
        }
        log.set("creater", Long.parseLong(RequestContext.get().getUserId()));
        log.set("create_time", new Date());
        log.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
        return log.getLong("id");
    }

    /**
     * 勾选日志和台账在后台线程保存
     */
    public void asyncSaveSelectLogAndAccount(JSONObject logParam, JSONArray accounts) {
        // Runs once on a pool thread that carries the caller's request context, which
        // insertSelectLog needs for the user id. The caller gets neither the log id nor any
        // exception from the save.
        ThreadPools.executeOnceIncludeRequestContext("SelectAccountService.saveSelectLogAndAccount",
                () -> saveSelectLogAndAccount(logParam, accounts));
    }

    /**
     * logParam：taskNo, batchNo, taxNo, orgId, taxPeriod(yyyyMM), asyncFlag, selectType, billType, selectOperaType,
     * deductibleMode, handleStatus；accounts 每行为台账字段，未给处理状态的行取日志的处理状态
     */
    public long saveSelectLogAndAccount(JSONObject logParam, JSONArray accounts) {
        SelectLog selectLog = new SelectLog();
        selectLog.setTaskNo(logParam.getString("taskNo"));
        selectLog.setBatchNo(logParam.getString("batchNo"));
        selectLog.setTaxNo(logParam.getString("taxNo"));
        selectLog.setOrgId(logParam.getLong("orgId"));
        String taxPeriod = logParam.getString("taxPeriod");
        // A blank period leaves the log's period unset. A non-blank value must be in yyyyMM form
        // to parse.
        if (StringUtils.isNotBlank(taxPeriod)) {
            selectLog.setTaxPeriod(DateUtils.stringToDate(taxPeriod, "yyyyMM"));
        }
        selectLog.setAsyncFlag(logParam.getString("asyncFlag"));
        selectLog.setSelectType(logParam.getString("selectType"));
        selectLog.setOperateType(logParam.getString("operateType"));
        selectLog.setBillType(logParam.getString("billType"));
        selectLog.setSelectOperaType(logParam.getString("selectOperaType"));
        selectLog.setDeductibleMode(logParam.getString("deductibleMode"));
        String handleStatus = logParam.getString("handleStatus");
        selectLog.setHandleStatus(handleStatus);
        long logId = insertSelectLog(selectLog);
        // With no account rows, only the log is saved and its id is returned.
        if (accounts == null || accounts.isEmpty()) {
            return logId;
        }
        List<DynamicObject> rows = new ArrayList<>(accounts.size());
        for (int i = 0; i < accounts.size(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ACCOUNT_ENTITY);
            // Every key of an account object is copied as a field name, so keys must be field
            // names of rim_select_account. The fields set afterwards overwrite any keys with the
            // same name.
            for (String key : account.keySet()) {
                row.set(key, account.get(key));
            }
            row.set("log_id", logId);
            row.set("task_no", selectLog.getTaskNo());
            row.set("batch_no", selectLog.getBatchNo());
            row.set("tax_no", selectLog.getTaxNo());
            // A row's own handle_status wins, and blank rows inherit the log's status. For
            // example, a log with status 3 and one row carrying 2 gives that row 2 and every other
            // row 3.
            if (StringUtils.isBlank(account.getString("handle_status"))) {
                row.set("handle_status", handleStatus);
            }
            row.set("create_time", new Date());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return logId;
    }

    /**
     * 任务完成：该任务号下处理中（3）的日志和它们的台账改为结果状态。results 为 流水号 -> [状态, 说明]，不在其中的台账取
     * defaultStatus；日志在其台账全部成功时为成功（1），否则为失败（2），没有台账时取 defaultStatus。
     */
    public static void finishTask(String taxNo, String taskNo, String defaultStatus, Map<String, String[]> results, String resultJson) {
        // Only logs still processing (3) for this task and tax number are loaded. A repeated call
        // after completion finds nothing and returns.
        QFilter filter = new QFilter("task_no", "=", taskNo).and("tax_no", "=", taxNo).and("handle_status", "=", HANDLE_PROCESSING);
        DynamicObject[] logs = BusinessDataServiceHelper.load(LOG_ENTITY, "id,handle_status,result_json,modifytime", filter.toArray());
        if (logs.length == 0) {
            return;
        }
        // Every log starts with a null status, meaning no account row has been seen for it yet.
        Map<Long, String> logStatus = new HashMap<>(logs.length);
        for (DynamicObject log : logs) {
            logStatus.put(log.getLong("id"), null);
        }
        DynamicObject[] accounts = BusinessDataServiceHelper.load(ACCOUNT_ENTITY, "id,log_id,serial_no,handle_status,description",
                new QFilter("log_id", "in", logStatus.keySet()).toArray());
        for (DynamicObject account : accounts) {
            // Rows are matched to results by serial number. A null results map sends every row to
            // defaultStatus.
            String[] result = results == null ? null : results.get(account.getString("serial_no"));
            String status = result == null ? defaultStatus : result[0];
            account.set("handle_status", status);
            if (result != null) {
                account.set("description", result[1]);
            }
            Long logId = account.getLong("log_id");
            // A failed log stays failed. Rows with success, fail, success give fail, while rows
            // that are all success give success.
            if (!HANDLE_FAIL.equals(logStatus.get(logId))) {
                // Any row status other than 1 marks the log failed, including defaultStatus when
                // it is not 1.
                logStatus.put(logId, HANDLE_SUCCESS.equals(status) ? HANDLE_SUCCESS : HANDLE_FAIL);
            }
        }
        SaveServiceHelper.save(accounts);
        for (DynamicObject log : logs) {
            String status = logStatus.get(log.getLong("id"));
            // A log with no account rows still holds null and takes defaultStatus.
            log.set("handle_status", status == null ? defaultStatus : status);
            // A null resultJson leaves the stored result unchanged.
            if (resultJson != null) {
                log.set("result_json", resultJson);
            }
            log.set("modifytime", new Date());
        }
        SaveServiceHelper.save(logs);
    }
}
