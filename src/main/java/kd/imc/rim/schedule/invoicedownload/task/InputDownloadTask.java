/*
 * A scheduled job that downloads invoices for one page of cached rim_down_log ids per run. execute
 * takes a distributed lock, has InvoiceDownTaskHelper refresh the certificate cache, then hands a
 * page to batchDownInvoice. batchDownInvoice sends some logs straight to batchDown. For the rest,
 * it asks NewEtaxDeductService about their batch numbers, grouped by account client, before
 * downloading them. batchDown loads the full log entities, and downInvoice runs one
 * InvoiceDownServiceTask per tax number, either inline or on a static thread pool shared by all
 * runs. Tax numbers whose logs lack a batch number are passed to applyOldTask, which queries its
 * own set of logs.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceTask;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.schedule.invoicedownload.service.InvoiceDownTaskHelper;

public class InputDownloadTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(InputDownloadTask.class);
    private static final String CONFIG_KEY = "inoutput_down_size";
    /**
     * Read once when the class loads (default 8), so later config changes do not resize the pool.
     */
    private static int THREADPOOL_SIZE = RimConfigUtils.getPageSizeFromConfig(8, "rim_sch", "inoutput_down_pool_size");
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("InputOutputDownloadTask", THREADPOOL_SIZE);

    static {
        LOGGER.info("下载发票初始化线程池:{}", THREADPOOL_SIZE);
    }

    /**
     * Runs at most one instance at a time across nodes; when the lock is held, the run only logs.
     * The elapsed time is logged in both cases.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("下载进项发票数据定时任务执行开始... ");
        long start = System.currentTimeMillis();
        try (DLock lock = DLock.create("InputDownloadLockTask", "InputDownloadLockTask.lock")) {
            if (lock.tryLock()) {
                //新增缓存
                InvoiceDownTaskHelper.putCacheHeadDownload(false);

                // Default 900. It is both the page taken from the cache and the pageSize forwarded
                // to each InvoiceDownServiceTask; ids beyond it stay cached for later runs.
                int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(900, CONFIG_KEY);
                //证书下载
                List<Long> downLogIds = InvoiceDownTaskHelper.getDownIds("invoice_full_down_cache", pageSize);
                batchDownInvoice(downLogIds, requestContext, pageSize);
            } else {
                LOGGER.info("InputDownloadLockTask-Lock");
            }
        }
        long end = System.currentTimeMillis();
        LOGGER.info("下载进项发票数据定时任务执行结束,耗时：" + (end - start));
    }

    /**
     * Groups the loaded logs by tax_no and drops those with an empty tax number, so each task
     * receives all logs of one tax number.
     */
    private void downInvoice(RequestContext requestContext, DynamicObject[] downLogDynamicObject, int pageSize) {
        if (ObjectUtils.isEmpty(downLogDynamicObject)) {
            return;
        }
        //设置下载单线程
        String isSinglethread = RimConfigUtils.getConfig("rim_deduction", "down_singlethread");
        List<DynamicObject> downLogList = new ArrayList<>(Arrays.asList(downLogDynamicObject));
        Map<String, List<DynamicObject>> logGroupMap = downLogList.stream()
                .filter(s -> StringUtils.isNotEmpty(s.getString("tax_no")))
                .collect(Collectors.groupingBy(s -> s.getString("tax_no")));
        if (CollectionUtils.isEmpty(logGroupMap)) {
            return;
        }
        Set<Map.Entry<String, List<DynamicObject>>> entrySet = logGroupMap.entrySet();
        List<Future<String>> futureList = new ArrayList<>(8);
        int index = 0;
        for (Map.Entry<String, List<DynamicObject>> entry : entrySet) {
            InvoiceDownServiceTask task = new InvoiceDownServiceTask(requestContext, entry.getValue(), pageSize);
            // The value "1" in down_singlethread runs the tasks one after another on this thread.
            // Exceptions are swallowed, so a failing tax number does not stop the others.
            if ("1".equals(isSinglethread)) {
                try {
                    task.call();
                } catch (Exception e) {
                    //ignore
                }
            } else {
                // index counts the submitted tasks and is passed to futureWait after each submit,
                // together with the pool size.
                futureList.add(threadPool.submit(task));
                index++;
                CommonUtils.futureWait(futureList, THREADPOOL_SIZE, index);
            }
        }
        // After the loop, futureWait is called once more with the pool size as the count.
        CommonUtils.futureWait(futureList, THREADPOOL_SIZE, THREADPOOL_SIZE);
    }

    /**
     * Splits one page of log ids into direct downloads and logs that go through the batch-status
     * query; the other steps build on this split.
     */
    private void batchDownInvoice(List<Long> downLogIds, RequestContext requestContext, int pageSize) {
        if (ObjectUtils.isEmpty(downLogIds)) {
            return;
        }
        QFilter idFilter = new QFilter("id", "in", downLogIds);
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_down_log",
                "id,tax_no,inout,taskno,download_errcode",
                idFilter.toArray());
        if (ObjectUtils.isEmpty(collection)) {
            return;
        }
        //随机延迟执行
        InvoiceDownTaskHelper.delayedExecute();

        List<Long> certIdList = new ArrayList<>(8);
        List<DynamicObject> batchList = new ArrayList<>(8);
        for (DynamicObject dynamicObject : collection) {
            String taskno = dynamicObject.getString("taskno");
            // Example: an empty taskno with download_errcode "5" goes straight to the certificate
            // list, while an empty taskno with errcode "0" falls through to the type check below.
            if (StringUtils.isEmpty(taskno) && !"0".equals(dynamicObject.getString("download_errcode"))) {
                certIdList.add(dynamicObject.getLong("id"));
                continue;
            }
            String taxNo = dynamicObject.getString("tax_no");
            String inout = dynamicObject.getString("inout");
            String dkType = DeductionConstant.getDownDkType(taxNo);
            // Logs with dkType "4", or with inout "7" or "8", take the batch path; all others are
            // downloaded directly.
            if (!"4".equals(dkType) && !"7".equals(inout) && !"8".equals(inout)) {
                certIdList.add(dynamicObject.getLong("id"));
            } else {
                batchList.add(dynamicObject);
            }
        }
        //证书下载
        if (!CollectionUtils.isEmpty(certIdList)) {
            batchDown(certIdList.toArray(), requestContext, pageSize);
        }
        // Neither list is read again after this point, so they are cleared before the batch phase.
        collection.clear();
        certIdList.clear();


        // Logs with an empty tax_no are left out of this map.
        Map<String, List<DynamicObject>> logGroupMap = batchList.stream()
                .filter(s -> StringUtils.isNotEmpty(s.getString("tax_no")))
                .collect(Collectors.groupingBy(s -> s.getString("tax_no")));
        Set<String> taxNos = logGroupMap.keySet();
        QFilter qFilter = new QFilter("taxno", "in", taxNos);
        DynamicObjectCollection config = QueryServiceHelper.query("bdm_einvoice_account", "clientid,taxno",
                qFilter.toArray());
        // No account row for any of these tax numbers, so every batch-path log is downloaded
        // directly; downInvoice still drops rows with an empty tax_no.
        if (CollectionUtils.isEmpty(config)) {
            Object[] ids = batchList.stream().map(s -> s.get("id")).toArray();
            batchDown(ids, requestContext, pageSize);
            return;
        }

        // One status query round is made per clientid, covering every tax number that shares that
        // client.
        Map<String, List<DynamicObject>> configGroupMap = config.stream().collect(Collectors.groupingBy(s -> s.getString("clientid")));
        NewEtaxDeductService service = new NewEtaxDeductService(requestContext.getOrgId());
        Set<String> unAppliedTaxNos = new HashSet<>(8);
        for (Map.Entry<String, List<DynamicObject>> entry : configGroupMap.entrySet()) {
            List<DynamicObject> value = entry.getValue();
            // The tax number of the first account row in the group is sent with every batch number
            // gathered for this client.
            String taxNo = value.get(0).getString("taxno");
            List<Long> downIds = new ArrayList<>(8);
            Map<String, Long> taskIdMap = new HashMap<>(8);
            Map<Long, String> handlingMap = new HashMap<>(8);
            for (DynamicObject dynamicObject : value) {
                String taxno = dynamicObject.getString("taxno");
                // Removing the entry means that a tax number listed in several account rows is
                // handled once, and whatever remains in logGroupMap afterwards belongs to tax
                // numbers without an account row.
                List<DynamicObject> logs = logGroupMap.remove(taxno);
                if (CollectionUtils.isEmpty(logs)) {
                    continue;
                }
                //申请的批次下载
                for (DynamicObject log : logs) {
                    String taskno = log.getString("taskno");
                    if (StringUtils.isNotBlank(taskno)) {
                        // If two logs share a taskno, the later id replaces the earlier one.
                        taskIdMap.put(taskno, log.getLong("id"));
                    } else {
                        //老单据下载
                        unAppliedTaxNos.add(taxno);
                    }
                }
            }
            //区分成功与未完的状态，如果未完成则暂存批次号
            int batchSize = InvoiceDownloadConstant.getPageSizeFromConfig(500, "e_down_batch_size");
            List<List<String>> lists = ListUtils.splitList(new ArrayList<>(taskIdMap.keySet()), batchSize);
            // A client with no batch numbers gets no status query, no description update and no
            // download here; its logs without a taskno are handled by applyOldTask.
            if (CollectionUtils.isEmpty(lists)) {
                continue;
            }
            for (List<String> batchNos : lists) {
                JSONObject paramJson = new JSONObject();
                paramJson.put("taxNo", taxNo);
                paramJson.put("batchNos", batchNos);
                //校验是否下载成功
                JSONObject batchHadleResult = service.batchTaskHandleQuery(paramJson);
                if (ResultContant.isSuccess(batchHadleResult)) {
                    JSONArray data = batchHadleResult.getJSONArray("data");
                    if (CollectionUtils.isEmpty(data)) {
                        // These ids are added while their batch numbers stay in taskIdMap.
                        batchNos.forEach(s -> downIds.add(taskIdMap.get(s)));
                        continue;
                    }
                    for (int i = 0; i < data.size(); i++) {
                        JSONObject batchRtn = data.getJSONObject(i);
                        // Status "01" keeps its description for updateHandingDescription and
                        // leaves the entry in taskIdMap. Every other status moves the id into
                        // downIds.
                        if ("01".equals(batchRtn.getString("status"))) {
                            handlingMap.put(taskIdMap.get(batchRtn.getString("batchNo")), batchRtn.getString("description"));
                        } else {
                            handleBatchResult(downIds, taskIdMap, batchRtn.getString("batchNo"));
                        }
                    }
                } else {
                    batchNos.forEach(s -> handleBatchResult(downIds, taskIdMap, s));
                }
            }
            updateHandingDescription(handlingMap);

            //下载发票
            if (!CollectionUtils.isEmpty(taskIdMap)) {
                // Entries still in the map are added as well: status "01" batches, batch numbers
                // missing from the returned data, and those of an empty successful response.
                downIds.addAll(taskIdMap.values());
            }
            if (!CollectionUtils.isEmpty(downIds)) {
                batchDown(downIds.toArray(), requestContext, pageSize);
            }
        }
        // These are tax numbers with no account row, so their logs are downloaded without a status
        // query.
        if (!CollectionUtils.isEmpty(logGroupMap)) {
            List<Long> downIds = new ArrayList<>(8);
            logGroupMap.values().forEach(list -> {
                if (!CollectionUtils.isEmpty(list)) {
                    list.forEach(dynamicObject -> downIds.add(dynamicObject.getLong("id")));
                }
            });
            batchDown(downIds.toArray(), requestContext, pageSize);
        }

        // Runs after all clients are processed, once per tax number, because unAppliedTaxNos is a
        // set.
        if (!CollectionUtils.isEmpty(unAppliedTaxNos)) {
            for (String taxNo : unAppliedTaxNos) {
                applyOldTask(taxNo, requestContext, pageSize);
            }
        }
    }

    /**
     * 按税号下载未申请批次的老单据
     */
    private void applyOldTask(String taxNo, RequestContext requestContext, int pageSize) {
        // Nothing is downloaded when AllEleAuthUtil intercepts the tax number. Otherwise the query
        // is independent of the cached page: it takes all logs of the tax number with errcode "0"
        // and gov_status "6", ordered by createtime and capped at 50000 rows.
        boolean shoulded = AllEleAuthUtil.shouldInterceptAutoDeduct(taxNo, "4");
        if (!shoulded) {
            QFilter taxNoFilter = new QFilter("tax_no", "=", taxNo).and("download_errcode", "=", "0")
                    .and("gov_status", "=", "6");
            DynamicObjectCollection objects = QueryServiceHelper.query("rim_down_log", "tax_no,id"
                    , taxNoFilter.toArray(), "createtime", 50000);
            if (CollectionUtils.isEmpty(objects)) {
                return;
            }
            Object[] downIds = objects.stream().map(s -> s.getLong("id")).toArray();
            batchDown(downIds, requestContext, pageSize);
        }
    }

    /**
     * Saves the returned description on logs whose batch is still reported as status "01". Only
     * logs with gov_status "2" or "6" are changed, and the text is cut to its first 100
     * characters.
     */
    private void updateHandingDescription(Map<Long, String> handlingMap) {
        if (!ObjectUtils.isEmpty(handlingMap)) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_down_log");
            DynamicObject[] downLogs = BusinessDataServiceHelper.load(handlingMap.keySet().toArray(), mainEntityType);
            List<DynamicObject> updateLogs = new ArrayList<>(8);
            for (DynamicObject dynamicObject : downLogs) {
                String govStatus = dynamicObject.getString("gov_status");
                if ("2".equals(govStatus) || "6".equals(govStatus)) {
                    dynamicObject.set("modifytime", new Date());
                    dynamicObject.set("description", StringUtils.substring(handlingMap.get(dynamicObject.getLong("id")), 0, 100));
                    updateLogs.add(dynamicObject);
                }
            }
            if (!CollectionUtils.isEmpty(updateLogs)) {
                SaveServiceHelper.save(updateLogs.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * Loads full entities because downInvoice and InvoiceDownServiceTask need more fields than the
     * queries above select.
     */
    private void batchDown(Object[] ids, RequestContext requestContext, int pageSize) {
        if (ObjectUtils.isEmpty(ids)) {
            return;
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_down_log");
        DynamicObject[] downLogs = BusinessDataServiceHelper.load(ids, mainEntityType);
        downInvoice(requestContext, downLogs, pageSize);
    }

    /**
     * Moves one batch number from taskIdMap into downIds. A batch number that is unknown or
     * already removed adds nothing, so this path adds each id at most once.
     */
    private void handleBatchResult(List<Long> downIds, Map<String, Long> taskIdMap, String batchNo) {
        if (downIds == null || taskIdMap == null || StringUtils.isEmpty(batchNo)) {
            return;
        }
        Long id = taskIdMap.remove(batchNo);
        if (id != null) {
            //非处理中的批次加入下载
            downIds.add(id);
        }
    }


}
