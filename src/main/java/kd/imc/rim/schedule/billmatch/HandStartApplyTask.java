/*
 * Runs three-bill matching for a user-chosen set of invoices of one supplier, as a real-time
 * background job with a progress dialog. dispatchJobTask is called from a form plugin and builds a
 * job that names this class as the task and HandStartApplyTaskClick as the dialog's click handler.
 * It passes the form params through unchanged. When the job runs, execute reads taskTitle,
 * supplierId and an invoices map keyed by serial number. modifyStatus then claims each eligible
 * invoice under a per-invoice lock. applyMatch starts matching one invoice at a time and polls
 * rim_bill_match_log rows tagged with one shared handstartNo until a result arrives or the retries
 * run out. That handstartNo is returned as the job's custom data.
 */
package kd.imc.rim.schedule.billmatch;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.billmatch.service.BillMatchBizService;
import kd.imc.rim.common.billmatch.task.BillMatchReStartTask;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.formplugin.billmatch.opreate.BillMatchService;

/**
 * @ClassName: HandStartApplyTask
 */
public class HandStartApplyTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(HandStartApplyTask.class);

    /**
     * These keys are read from the rim_sch config. The timeout defaults to 10 minutes, the poll
     * delay to 10000 ms and the retry limit to 18. With the defaults, one invoice is polled at
     * most 18 times with 17 sleeps between attempts, about 170 seconds plus the query time. The
     * delay and the retry limit are read once when the class loads; the timeout is read again on
     * every dispatch.
     */
    private static final String HANDSTART_TASK_TIMEOUT = "handstart_task_timeout";
    private static final String HANDSTART_TASK_DELAYMILLIS = "handstart_task_delaymillis";
    private static final String HANDSTART_TASK_MAXRETRIES = "handstart_task_maxretries";
    /**
     * 轮询间隔 millis
     */
    private static final int delayMillis = RimConfigUtils.getPageSizeFromConfig(10 * 1000, "rim_sch", HANDSTART_TASK_DELAYMILLIS);
    /**
     * 最大重试次数
     */
    private static final int maxRetries = RimConfigUtils.getPageSizeFromConfig(18, "rim_sch", HANDSTART_TASK_MAXRETRIES);
    /**
     * This class name is attached to the job form, so clicks on the progress dialog are handled by
     * HandStartApplyTaskClick.
     */
    private static final String CLICK_CLASSNAME = "kd.imc.rim.schedule.billmatch.HandStartApplyTaskClick";


    /**
     * Must be called from a form plugin that has a view. The params must carry taskTitle,
     * supplierId and invoices, because execute and applyMatch read them from the job parameters.
     */
    public static void dispatchJobTask(AbstractFormPlugin formPlugin, Map<String, Object> params) {
        String title = (String) params.get("taskTitle");
        //创建任务
        JobInfo jobInfo = new JobInfo();

        jobInfo.setAppId(formPlugin.getView().getFormShowParameter().getAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(title);
        // A random ID per dispatch means each click starts a separate job.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(HandStartApplyTask.class.getName());
        // The job runs as the current request's user, whose ID string is parsed to a long.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));

        //设置任务执行参数
        jobInfo.setParams(params);

        // 弹窗处理
        JobFormInfo formInfo = new JobFormInfo(jobInfo);
        // When the dialog closes, the plugin's startMatchCallback is called.
        formInfo.setCloseCallBack(new CloseCallBack(formPlugin, "startMatchCallback"));//监听弹窗关闭回调事件
        formInfo.setCanBackground(true);//允许后台运行
        int timeout = RimConfigUtils.getPageSizeFromConfig(10, "rim_sch", HANDSTART_TASK_TIMEOUT);
        // The config value is in minutes and the form expects seconds, so 10 becomes 600.
        formInfo.setTimeout(timeout * 60);//任务超时时间（分钟转秒）
        formInfo.setClickClassName(CLICK_CLASSNAME);

        JobForm.dispatch(formInfo, formPlugin.getView());
    }

    /**
     * 申请三单匹配
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        String title = (String) map.get("taskTitle");
        // Progress 0 is reported before any work, so the dialog shows the job as started.
        feedbackProgress(0, title, null);
        LOGGER.info("{}\u5927\u4efb\u52a1\u5f00\u59cb\u6267\u884c...", title);
        applyMatch(map);
    }

    private void applyMatch(Map<String, Object> params) {
        String title = (String) params.get("taskTitle");
        // A supplier ID of zero ends the job at once, before any invoice is touched and without
        // sending custom data.
        long supplierId = BigDecimalUtil.transDecimal(params.get("supplierId")).longValue();
        if (supplierId == 0) {
            return;
        }
        Object invoices = params.get("invoices");

        Map<String, DynamicObjectCollection> invoiceItems;
        // Only the map's keys, the serial numbers, are used. A value that is not a Map, including
        // null, counts as empty and ends the job.
        if (invoices instanceof Map) {
            invoiceItems = (Map<String, DynamicObjectCollection>) invoices;
        } else {
            invoiceItems = Collections.emptyMap();
        }
        if (invoiceItems.isEmpty()) {
            return;
        }

        Set<String> serialNos = invoiceItems.keySet();
        // 跳过不可申请匹配的发票，其余发票修改匹配状态
        Set<String> serialNoSet = modifyStatus(serialNos);
        // One batch number covers the whole job. It goes into every log parameter so the log rows
        // can be found again, and it is returned at the end.
        String handstartNo = kd.imc.rim.common.utils.UUID.getBatchNoByTaxNo("handstart");
        // 调用三单申请匹配--单张
        int progress = 0;
        int total = serialNoSet.size();
        int index = 0;
        for (String serialNo : serialNoSet) {
            index++;
            JSONObject logParam = new JSONObject();
            // Each invoice is sent on its own, as a one-element list, with a fresh service and
            // restart task, and with the final starMatch flag set to true.
            List<String> inSerialNoList = new ArrayList<>(1);
            inSerialNoList.add(serialNo);
            logParam.put("inSerialNoList", inSerialNoList);
            logParam.put("handstartNo", handstartNo);
            BillMatchBizService billMatchBizService = new BillMatchBizService();
            BillMatchReStartTask billMatchReStartTask = new BillMatchReStartTask(RequestContext.get(), null, Boolean.FALSE, null);
            billMatchReStartTask.starMatch(billMatchBizService, supplierId, logParam, true);

            // 轮询查询匹配的状态，直至查询到匹配结果或达到最大重试次数
            QFilter qFilter = new QFilter("serial_no", "=", serialNo);
            // Filtering on handstartNo as well as serial number ignores log rows left by other
            // runs for the same invoice.
            qFilter.and("handstart_no", "=", handstartNo);
            DynamicObject logDynamicObject = BusinessDataServiceHelper.loadSingle(
                    "rim_bill_match_log",
                    qFilter.toArray()
            );
            // Progress is reported after the log lookup but before polling. With 3 invoices it
            // reports 33, 66, then 100 capped to 99, so only the finished job reaches completion.
            progress = 100 * index / total;
            if (progress > 99) {
                progress = 99;
            }
            feedbackProgress(progress, title, null);

            // When no log row exists, the invoice status is updated by serial number with the same
            // "5" and "2" arguments used for failures below.
            if (logDynamicObject == null) {
                LOGGER.info("\u7531\u8fc7\u6ee4\u6761\u4ef6\uff1a{}\u672a\u627e\u5230\u5339\u914d\u65e5\u5fd7\uff0c\u56de\u9000\u53d1\u7968\u72b6\u6001", qFilter);
                billMatchBizService.dealInvoiceStatusBySerialNo(serialNo, "5", "2");
                continue;
            }
            // A log with handle_status "2" gets the same status handling, taken from the log row.
            // Only "0" leads to polling; any other status is skipped.
            if ("2".equals(logDynamicObject.getString("handle_status"))) {
                billMatchBizService.dealInvoiceStatus(logDynamicObject, "5", "2");
                continue;
            }

            if (!"0".equals(logDynamicObject.getString("handle_status"))) {
                LOGGER.info("\u8be5\u65e5\u5fd7\u5df2\u83b7\u53d6\u5339\u914d\u7ed3\u679c\uff0c\u8df3\u8fc7");
                continue;
            }

            int retryCount = 0;
            String batchNo = logDynamicObject.getString("batch_no");
            boolean flag = false;
            // getMatchResult returning true means the result is still pending and counts as one
            // attempt; false ends polling with success. An exception also counts as an attempt, so
            // flag is set only by a false return.
            while (retryCount < maxRetries) {
                try {
                    // 获取并处理匹配结果
                    boolean retry = billMatchBizService.getMatchResult(logDynamicObject);

                    if (retry) {
                        retryCount++;
                        // 如果需要重试，记录日志并等待下一次重试
                        LOGGER.info("\u5339\u914d\u4ecd\u5728\u5904\u7406\u4e2d\uff08{}/{}\uff09\uff0cbatchNo: {}\uff0c{} \u79d2\u540e\u91cd\u8bd5...", retryCount, maxRetries, batchNo, delayMillis / 1000);
                        // 除最后一次重试外轮询等待
                        if (retryCount < maxRetries) {
                            // No sleep follows the final attempt, so the loop exits at once.
                            TimeUnit.MILLISECONDS.sleep(delayMillis);
                        }
                    } else {
                        // 如果成功完成匹配
                        flag = true;
                        break;
                    }
                } catch (Exception e) {
                    LOGGER.error("\u67e5\u8be2\u5339\u914d\u7ed3\u679c\u5f02\u5e38\uff08\u7b2c {} \u6b21\uff09\uff0cbatchNo: {}", retryCount + 1, batchNo, e);
                    retryCount++;
                    // 除最后一次重试外轮询等待
                    if (retryCount < maxRetries) {
                        // If the sleep is interrupted, the interruption is logged and the loop
                        // goes on to the next attempt.
                        try {
                            TimeUnit.MILLISECONDS.sleep(delayMillis);
                        } catch (InterruptedException ie) {
                            LOGGER.error("\u67e5\u8be2\u5339\u914d\u7ed3\u679c\u5f02\u5e38\uff08\u7b2c {} \u6b21\uff09:\u8f6e\u8be2\u88ab\u4e2d\u65ad\uff0cbatchNo: {}", retryCount + 1, batchNo, ie);
                        }
                    } else {
                        // 达到最大重试次数
                        break;
                    }
                }
            }
            // When no attempt returned false, the invoice statuses are updated, and the log row is
            // saved with handle_status "2", a localized description and the current update time.
            if (!flag) {
                // 达到最大重试次数仍未完成
                billMatchBizService.dealInvoiceStatus(logDynamicObject, "5", "2");
                // 更新日志处理状态
                logDynamicObject.set("handle_status", "2");
                logDynamicObject.set("description", ResManager.loadKDString("\u8d85\u8fc7\u6700\u5927\u91cd\u8bd5\u6b21\u6570\uff0c\u5339\u914d\u5931\u8d25", "BillMatchHandStart_1", "imc-rim-formplugin"));
                logDynamicObject.set("update_time", new Date());
                SaveServiceHelper.update(logDynamicObject);
            }
        }
        // The batch number is sent even when no invoice was claimed, because the loop above may
        // have run zero times.
        Map<String, Object> result = new HashMap<>();
        result.put("handstartNo", handstartNo);
        feedbackCustomdata(result);
    }

    /**
     * Claims each serial number under its own lock, so different invoices don't block each other.
     * An invoice is added to the result only if it exists and its match_status is in
     * BillMatchService.MATCH_STATUS; it is then set to match_status "2" with a new modifytime. A
     * held lock, a missing invoice or an ineligible status skips it, and so does an exception
     * thrown before the add.
     */
    private static Set<String> modifyStatus(Set<String> serialNos) {
        HashSet<String> serialNoSet = new HashSet<>();
        for (String serialNo : serialNos) {
            String lockName = "rim.applymatch-" + serialNo;
            try (DLock lock = DLock.create(lockName, "billmatch-applymatch.lock")) {
                if (lock.tryLock()) {
                    try {
                        QFilter filter = new QFilter("serial_no", "=", serialNo);
                        DynamicObject mainObj = BusinessDataServiceHelper.loadSingle(
                                "rim_invoice",
                                "id,match_status,modifytime",
                                filter.toArray()
                        );
                        if (mainObj == null || !BillMatchService.MATCH_STATUS.contains(mainObj.getString("match_status"))) {
                            LOGGER.info("\u8be5\u53d1\u7968\u5df2\u7533\u8bf7\u5339\u914d\uff0c\u65e0\u9700\u518d\u6b21\u5339\u914d\uff0cserialNo\uff1a{}", serialNo);
                            continue;
                        }
                        serialNoSet.add(serialNo);
                        mainObj.set("match_status", "2");
                        mainObj.set("modifytime", new Date());
                        SaveServiceHelper.update(mainObj);
                    } catch (Exception e) {
                        LOGGER.error("\u4fee\u6539\u53d1\u7968\u5339\u914d\u72b6\u6001\u5931\u8d25\uff0cserialNo\uff1a{}", serialNo, e);
                    } finally {
                        // The unlock runs in finally, so the lock is released even when loading or
                        // saving throws.
                        lock.unlock(); // 确保锁一定会被释放
                    }
                } else {
                    LOGGER.info("\u8be5\u53d1\u7968\u5df2\u7533\u8bf7\u5339\u914d\uff0c\u65e0\u9700\u518d\u6b21\u5339\u914d\uff0cserialNo\uff1a{}", serialNo);
                }
            }
        }
        return serialNoSet;
    }
}
