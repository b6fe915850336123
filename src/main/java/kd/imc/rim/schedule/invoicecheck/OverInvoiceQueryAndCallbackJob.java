/*
 * Polls asynchronous recognition tasks stored in rim_async_recog_task and asks
 * AiRecognitionResultService for their results in batches of ten. Finished results, and timeouts,
 * are posted to the callback addresses configured in rim_cb_config. execute repeats
 * callBackOverSeaInvoice every ten seconds until a pass reports nothing to query or the pass limit
 * is reached. Each task's next_query_time, derived from its postnum through calculateDelaySeconds,
 * spaces out its queries. The query_counts setting bounds the postnum of tasks that are still
 * selected. The task records are the only shared state; the job keeps nothing between runs.
 */
package kd.imc.rim.schedule.invoicecheck;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.formplugin.message.service.v2.AiRecognitionResultService;

/**
 * 海外发票回写定时任务-校验
 *
 */
public class OverInvoiceQueryAndCallbackJob extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(OverInvoiceQueryAndCallbackJob.class);

    private static final String STATUS_PENDING = "PENDING";
    private static final String STATUS_PROCESSING = "PROCESSING";
    private static final String STATUS_COMPLETED = "COMPLETED";
    private static final String STATUS_FAILED = "FAILED";

    @Override
    public MessageHandler getMessageHandle() {
        return null;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("海外发票回写定时任务执行开始... ");
        long start = System.currentTimeMillis();
        // nextFlag turns false once a pass finds nothing due. count starts at 1 and is incremented
        // after each pass, so at most 29 passes run, with 28 ten-second sleeps between them.
        boolean nextFlag = true;
        int count = 1;
        try {
            while (nextFlag && count < 30) {
                if (count > 1) {
                    // There is no sleep before the first pass, so a run with no eligible tasks
                    // ends at once.
                    Thread.sleep(10000);
                }
                Date now = new Date();
                long starts = System.currentTimeMillis();
                nextFlag = callBackOverSeaInvoice(now);
                long ends = System.currentTimeMillis();
                LOGGER.info("海外发票回写定时任务第" + (count++) + "次重试子任务执行结束,耗时：" + (ends - starts));
            }
        } catch (Exception e) {
            // Any exception from a pass, including an interrupt during the sleep, ends the loop;
            // the remaining passes are skipped and only the total time is logged.
            LOGGER.error("海外发票回写定时任务执行出错", e);
        }
        long end = System.currentTimeMillis();
        LOGGER.info("海外发票回写定时任务执行结束,耗时：" + (end - start));
    }

    /**
     * 查询校验海外发票信息并回写
     *
     * @param now
     * @return 是否还有下一批数据
     * @throws KDException
     */
    public boolean callBackOverSeaInvoice(Date now) throws KDException {
        // Only COMPLETED counts as finished in the query filter. Tasks in any other state, FAILED
        // included, stay eligible while postnum is under the limit.
        final String status = "COMPLETED";
        // The default is 6 queries. A numeric query_counts value replaces it and is capped at 20,
        // while a non-numeric value is logged and leaves 6. Values of zero or below are kept as
        // they are.
        int times = 6;
        final String value = ImcConfigUtil.getValue("rim_config", "query_counts");
        if (StringUtils.isNotEmpty(value)) {
            try {
                times = Integer.parseInt(value);
                if (times > 20) {
                    times = 20;
                }
            } catch (Exception e) {
                LOGGER.error("查询次数转换异常",e);
            }
        }
        // Tasks created within the last ten seconds are left for a later pass.
        Date tenSecondsAgo = new Date(now.getTime() - 10 * 1000);
        // 查询未完成、未达最大查询次数且创建超过10秒的任务
        QFilter statusFilter = new QFilter("status", "!=", status);
        QFilter timsFilter = new QFilter("postnum", "<", times);
        QFilter timeFilter = new QFilter("createtime", "<", tenSecondsAgo);

        DynamicObjectCollection tasks = QueryServiceHelper.query("rim_async_recog_task", "id,taskid,postnum,next_query_time",
                new QFilter[]{timsFilter, statusFilter, timeFilter});
        if (CollectionUtils.isEmpty(tasks)) {
            return false;
        }
        // 查询批量任务
        JSONObject param = new JSONObject();
        JSONArray taskIds = new JSONArray();
        List<String> updateTaskIds = new ArrayList<>();
        // A task is due when next_query_time is null or already past; blank task ids are dropped.
        // A task scheduled 20 seconds ahead is skipped in this pass.
        for (DynamicObject task : tasks) {
            Date nextQueryTime = task.getDate("next_query_time");
            if (null == nextQueryTime || nextQueryTime.before(now)) {
                String taskid = task.getString("taskid");
                if (StringUtils.isNotEmpty(taskid)) {
                    updateTaskIds.add(taskid);
                }
            }
        }
        AiRecognitionResultService service = new AiRecognitionResultService();
        // When tasks exist but none is due yet, false is returned, and this also ends the outer
        // loop in execute.
        if (updateTaskIds.isEmpty()) {
            return false;
        }

        // Each batch gets a fresh JSONArray under the same "taskIds" key of the reused param
        // object, so there is one service call per batch of up to ten ids.
        List<List<String>> batches = partitionList(updateTaskIds);
        for (int i = 0; i < batches.size(); i++) {
            taskIds = new JSONArray();
            List<String> batchTaskIds = batches.get(i);
            taskIds.addAll(batchTaskIds);
            param.put("taskIds", taskIds);
            ApiResult apiResult = service.doBusiness(param);
            Object data = apiResult.getData();
            String json = SerializationUtils.toJsonString(data);
            // An empty serialized result means nothing came back for the batch, so only the
            // batch's next query times are pushed back. Otherwise the result object, keyed by task
            // id, goes to callback.
            if (StringUtils.isEmpty(json)) {
                updateStatus(batchTaskIds, now);
            } else {
                JSONObject result = JSONObject.parseObject(json);
                // 循环遍历将结果返回到中台
                callback(result);
            }
        }
        // True is returned whenever at least one batch was sent, so execute runs another pass
        // after its ten-second sleep.
        return true;
    }

    /**
     * Splits the list into ordered copies of at most ten elements. For 23 ids the estimate is (23
     * + 9) / 10 = 3 and the batches hold 10, 10 and 3 ids. An empty list gives an empty result.
     */
    public static List<List<String>> partitionList(List<String> originalList) {
        int batchSize = 10; // 定义每个子集合的大小
        // 计算预估的子集合数量
        int expectedPartitions = (originalList.size() + batchSize - 1) / batchSize;
        List<List<String>> partitions = new ArrayList<>(expectedPartitions); // 初始化分隔后的列表

        // 根据批次大小分隔列表
        for (int i = 0; i < originalList.size(); i += batchSize) {
            // 计算当前子集合的结束索引
            int endIndex = Math.min(i + batchSize, originalList.size());
            // 添加当前批次元素到分区列表
            List<String> batch = originalList.subList(i, endIndex);
            partitions.add(new ArrayList<>(batch)); // 注意这里复制一份，避免原列表后续变动影响
        }
        return partitions;
    }

    /**
     * 为下一次任务使用计算执行时间点
     *
     * @param usageCount 使用次数
     * @param currentTime 当前执行时间
     * @return 下一次应该执行的时间
     */
    public static Date calculateNextUsageTime(int usageCount, Date currentTime) {
        // 计算延迟时间（秒）
        int delaySeconds = calculateDelaySeconds(usageCount);
        // Calendar carries the added seconds into minutes, hours and days as needed. For postnum 3
        // and a current time of 10:00:00 the result is 10:00:40.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentTime);
        // 添加延迟时间
        calendar.add(Calendar.SECOND, delaySeconds);
        return calendar.getTime();
    }

    /**
     * 计算延迟时间（秒）
     *
     * @param usageCount 使用次数
     * @return 延迟时间（秒）
     */
    public static int calculateDelaySeconds(int usageCount) {
        // A negative count gives 0 seconds, 1 gives 10, 2 gives 20 and 3 gives 40. A count of 0,
        // or anything above 3, falls to the default of 60 seconds.
        if (usageCount < 0) {
            return 0; // 如果使用次数异常，立即执行
        }

        switch (usageCount) {
            case 1:
                return 10; // 第一次延后10秒
            case 2:
                return 20; // 第二次延后20秒
            case 3:
                return 40; // 第三次延后40秒
            default:
                return 60; // 其他情况延后60秒
        }
    }

    /**
     * Reschedules the given tasks without changing their postnum: each next_query_time becomes now
     * plus the delay for the current postnum. All loaded records are saved in one update. Ids with
     * no stored task are not loaded, and if none load nothing is saved.
     */
    public static void updateStatus(List<String> taskList, Date now) {
        QFilter idFilter = new QFilter("taskid", "in", taskList.toArray());
        DynamicObject[] rimAsyncRecogTasks = BusinessDataServiceHelper.load("rim_async_recog_task", "id,taskid,postnum,next_query_time",
                idFilter.toArray());
        if (null != rimAsyncRecogTasks && rimAsyncRecogTasks.length > 0) {
            for (DynamicObject task : rimAsyncRecogTasks) {
                int counts = task.getInt("postnum");
                Date nextDate = calculateNextUsageTime(counts, now);
                task.set("next_query_time", nextDate);
            }
            SaveServiceHelper.update(rimAsyncRecogTasks);
        }
    }

    /**
     * 根据callBackUrl将数据返回中台
     *
     * @param results
     */
    private void callback(JSONObject results) {
        // The results are copied by serializing and reparsing them. Each top-level key is taken as
        // a task id whose value must be a JSON object, and ids with no stored task are skipped.
        JSONObject result = JSON.parseObject(results.toJSONString());
        for (Map.Entry<String, Object> entry : result.entrySet()) {
            String callbackUrl = "";
            String taskid = entry.getKey();
            QFilter filter = new QFilter("taskid", "=", taskid);
            DynamicObject task = BusinessDataServiceHelper.loadSingle("rim_async_recog_task", filter.toArray());
            if (null == task) {
                continue;
            }
            JSONObject data = (JSONObject) entry.getValue();
            // PENDING and PROCESSING are not final, so the task is rescheduled and saved at once.
            // It is then skipped, unless postnum has reached the query limit, in which case it is
            // sent on with error code 2006. Every other status goes straight to building the
            // callback payload.
            if (STATUS_PROCESSING.equals(data.getString("taskStatus")) || STATUS_PENDING.equals(data.getString("taskStatus"))) {
                // 非最终结果
                int counts = task.getInt("postnum");
                Date nextDate = calculateNextUsageTime(counts, new Date());
                task.set("next_query_time", nextDate);
                SaveServiceHelper.update(task);

                // The limit is read as in callBackOverSeaInvoice, with a default of 6 capped at
                // 20. With no setting, postnum 6 gives 6 >= 6 and sends the timeout payload, while
                // postnum 4 waits for a later pass.
                final String value = ImcConfigUtil.getValue("rim_config", "query_counts");
                int times = 6;
                if (StringUtils.isNotEmpty(value)) {
                    try {
                        times = Integer.parseInt(value);
                        if (times > 20) {
                            times = 20;
                        }
                    } catch (Exception e) {
                        LOGGER.error("查询次数转换异常",e);
                    }
                }
                LOGGER.info("当前查询次数：" + counts + "，最大次数：" + times);
                if (counts >= times) {
                    // 达到最大查询次数仍未获取到最终结果则手动置为2006错误码和错误信息
                    data.put("errorCode", "2006");
                    data.put("errorMessage",
                            ResManager.loadKDString("未获取到结果，请调用主动查询", "InvoiceCallBackConfig_2", "imc-rim-formplugin", new Object[0]));
                } else {
                    continue;
                }
            }
            // taskId and a fixed taskType are added to the payload, and created_at holds the
            // current Unix time in seconds as a string. The recognition items move from "items" to
            // "data", which becomes an empty array when they are absent.
            data.put("taskId", taskid);
            data.put("taskType", "asyncAiRecognition");
            long time = System.currentTimeMillis() / 1000;
            data.put("created_at", String.valueOf(time));
            JSONArray invoiceDatas = data.getJSONArray("items");
            data.remove("items");
            if (invoiceDatas == null || invoiceDatas.isEmpty()) {
                data.put("data", new JSONArray());
            } else {
                data.put("data", invoiceDatas);
            }
            // A task with no callback id gets no post, even though a non-final task has already
            // been rescheduled above.
            String callbackid = task.getString("callbackid");
            if (kd.bos.util.StringUtils.isEmpty(callbackid)) {
                // 未找到回调id不执行回调
                continue;
            }
            // 根据回调id查询回调配置获取url并回写
            QFilter callbackFilter = new QFilter("callback_id", "=", callbackid);
            // Up to 100 matching configurations are fetched, and each one gets its own post, so
            // one task can be delivered to several addresses.
            List<Object> pkids = QueryServiceHelper.queryPrimaryKeys("rim_cb_config", callbackFilter.toArray(), null, 100);
            for (Object pkid : pkids) {
                DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(pkid, "rim_cb_config");
                if (taskConfig == null) {
                    continue;
                }
                callbackUrl = taskConfig.getString("callback_address");
                Map<String, String> callbackHeaders = Maps.newHashMap();
                // Header rows are copied in order, and a repeated head_key keeps the last value.
                DynamicObjectCollection items = taskConfig.getDynamicObjectCollection("rim_cb_config_item");
                if (items != null && !items.isEmpty()) {
                    for (DynamicObject item : items) {
                        String key = item.getString("head_key");
                        String value = item.getString("head_value");
                        callbackHeaders.put(key, value);
                    }
                }
                // The counter is tested before it is incremented, so the body runs with times
                // equal to 1, 2 and 3, which are the attempt numbers logged. A reply with
                // errorCode "0000" stops the retries, while any other reply or exception uses up
                // an attempt. After three failures the next configuration is tried, and nothing is
                // saved on the task.
                int times = 0;
                // 失败后重试3次
                while (times++ < 3) {
                    try {
                        LOGGER.info("taskid:{}发出json为：{}", taskid, data.toJSONString());
                        String callbackResultStr = HttpUtil.doPostJson(callbackUrl, null, callbackHeaders, data.toJSONString());
                        LOGGER.info("taskid:{}返回json为：{}", taskid, callbackResultStr);
                        JSONObject callbackjson = JSONObject.parseObject(callbackResultStr);
                        if ("0000".equals(callbackjson.getString("errorCode"))) {
                            LOGGER.info("taskid：{}第{}次执行回调接口成功", taskid, times);
                            break;
                        } else {
                            LOGGER.info("taskid：{}第{}次执行回调接口失败,返回错误代码为{}", taskid, times, callbackjson.getString("errorCode"));
                        }
                    } catch (Exception e) {
                        LOGGER.info("taskid：{}第{}次执行回调接口失败", taskid, times);
                        LOGGER.info("AiRecognitionResultService exception:", e);
                    }
                }
            }
        }
    }
}
