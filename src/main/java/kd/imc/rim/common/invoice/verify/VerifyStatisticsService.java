/*
 * Records rule violations from VerifyUtil results as rows of rim_verify_statistics, one row per
 * invoice per broken rule. The public method copies the result array and hands it to a one-off
 * pool task that carries the request context. The private save builds and stores the rows inside
 * that task, so the caller never waits for the save or sees it fail.
 */
package kd.imc.rim.common.invoice.verify;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 合规校验统计：每张发票违反的每个校验项记一条 rim_verify_statistics（流水号、校验项、控制级别、单据）。
 */
public class VerifyStatisticsService {

    private static final Log LOGGER = LogFactory.getLog(VerifyStatisticsService.class);

    public static final String ENTITY = "rim_verify_statistics";

    private VerifyStatisticsService() {
    }

    /**
     * 在后台线程中保存 VerifyUtil 的校验结果，billId、billType 为校验所属的单据（可为空）。
     */
    public static void asyncSaveVerifyStatistics(JSONArray verify, Object billId, Object billType) {
        if (verify == null || verify.isEmpty()) {
            return;
        }
        // The array is cloned before the task is queued, so adding or removing entries in the
        // caller's array afterwards does not change what gets saved.
        JSONArray copy = (JSONArray) verify.clone();
        ThreadPools.executeOnceIncludeRequestContext("VerifyStatisticsService", () -> {
            try {
                save(copy, billId, billType);
            } catch (RuntimeException e) {
                LOGGER.error("合规校验统计保存失败", e);
            }
        });
    }

    private static void save(JSONArray verify, Object billId, Object billType) {
        List<DynamicObject> rows = new ArrayList<>(verify.size());
        // The user id is read inside the task; this relies on the pool call passing on the request
        // context.
        long userId = RequestContext.get().getCurrUserId();
        for (int i = 0; i < verify.size(); i++) {
            JSONObject invoice = (JSONObject) JSON.toJSON(verify.get(i));
            JSONArray hits = invoice.getJSONArray("verifyResult");
            // Invoices with no verifyResult, or an empty one because every rule passed, add no
            // rows.
            for (int j = 0; hits != null && j < hits.size(); j++) {
                JSONObject hit = (JSONObject) JSON.toJSON(hits.get(j));
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                row.set("serial_no", invoice.getString("serialNo"));
                row.set("config_type", hit.getString("configType"));
                row.set("level", hit.getString("level"));
                row.set("description", hit.getString("description"));
                row.set("bill_id", billId == null ? null : billId.toString());
                row.set("bill_type", billType == null ? null : billType.toString());
                row.set("creator", userId);
                row.set("create_time", new Date());
                rows.add(row);
            }
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
        LOGGER.info("合规校验统计：" + rows.size() + "条");
    }
}
