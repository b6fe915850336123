/*
 * Refills three id caches that later download tasks read, under a cluster-wide lock so only one
 * node runs it at a time. When any of the three cache keys is empty, it queries the enabled
 * rim_down_init records once and hands the same result to a filler for each empty key. Keys that
 * still hold a value are left alone, so their expiry keeps running. Each filler keeps the ids
 * whose output_download string holds certain comma-wrapped codes, writes them as a JSON set, and
 * sets an expiry in seconds from an hours setting.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.utils.CacheHelper;

public class TableHeadApplyTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(TableHeadApplyTask.class);

    /**
     * 获取发票头数据申请调用
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("获取发票头数据定时任务执行开始... ");
        long start = System.currentTimeMillis();
        // tryLock does not wait: if another run holds the lock, this one only logs and ends, and
        // try-with-resources releases the lock on exit.
        try (DLock lock = DLock.create("TableHeadApplyLockTask", "TableHeadApplyLockTask.lock")) {
            if(lock.tryLock()) {
                putCacheHeadDownload();
            } else {
                LOGGER.info("TableHeadApplyLockTask-Lock");
            }
        }
        long end = System.currentTimeMillis();
        LOGGER.info("获取发票头数据定时任务执行结束,耗时："+(end-start));
    }

    private void putCacheHeadDownload() {
        String cacheHeader = CacheHelper.get("invoice_head_down_cache");
        String cacheIncremen = CacheHelper.get("invoice_increment_down_cache");
        String cacheFull = CacheHelper.get("invoice_down_init_cache");
        // The query runs only when at least one cache is empty; if all three are filled, the run
        // does nothing.
        if(StringUtils.isEmpty(cacheHeader) || StringUtils.isEmpty(cacheIncremen) || StringUtils.isEmpty(cacheFull)) {
            QFilter usestateFilter = new QFilter("usestate", "=", Boolean.TRUE);
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_down_init",
                    "id,output_download,userorg.taxpayer_tax_no", usestateFilter.toArray());
            // With no enabled records nothing is written, so the empty keys stay empty and the
            // next run queries again.
            if(!ObjectUtils.isEmpty(collection)) {
                if(StringUtils.isEmpty(cacheHeader)) {
                    putTableHeadInitId(collection);
                }
                if(StringUtils.isEmpty(cacheIncremen)) {
                    putLqIncrementInitId(collection);
                }
                if(StringUtils.isEmpty(cacheFull)) {
                    putFullDownInitId(collection);
                }
            }
        }
    }

    private void putLqIncrementInitId(DynamicObjectCollection collection) {
        Set<Long> incrementIdList = Sets.newHashSet();
        for (DynamicObject dynamicObject : collection) {
            String outputDownload = dynamicObject.getString("output_download");
            // Codes are matched with the commas around them, so ",3,4," matches while a value
            // without a leading comma, such as "4,", does not.
            if(StringUtils.isNotEmpty(outputDownload) && outputDownload.contains(",4,")) {
                String taxNo = dynamicObject.getString("userorg.taxpayer_tax_no");
                String dkType = DeductionConstant.getDownDkType(taxNo);
                // Besides code 4, the id is kept only when the type derived from the
                // organisation's tax number is "5".
                if("5".equals(dkType)) {
                    incrementIdList.add(dynamicObject.getLong("id"));
                }
            }
        }
        // An empty set writes nothing, which leaves the key empty for the next run.
        if(!CollectionUtils.isEmpty(incrementIdList)) {
            int maxHours = InvoiceDownloadConstant.getPageSizeFromConfig(24, "invoice_increment_down_cache_hours");
            // The TTL is in seconds: the default of 24 hours gives 24 * 60 * 60 = 86400.
            CacheHelper.put("invoice_increment_down_cache", SerializationUtils.toJsonString(incrementIdList), maxHours * 60 * 60);
        }

    }

    private void putTableHeadInitId(DynamicObjectCollection collection) {
        // Keeps the ids whose output_download holds code 3; collecting into a set drops
        // duplicates.
        Set<Long> idList = collection.parallelStream()
                .filter(s -> StringUtils.isNotEmpty(s.getString("output_download")) && s.getString("output_download").contains(",3,"))
                .map(s -> s.getLong("id")).collect(Collectors.toSet());
        if(!CollectionUtils.isEmpty(idList)) {
            int maxHours = InvoiceDownloadConstant.getPageSizeFromConfig(24, "invoice_head_down_cache_hours");
            CacheHelper.put("invoice_head_down_cache", SerializationUtils.toJsonString(idList), maxHours * 60 * 60);
        }
    }

    private void putFullDownInitId(DynamicObjectCollection collection) {
        // A record qualifies when any one of codes 1, 2 or 6 appears in its output_download.
        Set<Long> idList = collection.parallelStream()
                .filter(s -> StringUtils.isNotEmpty(s.getString("output_download"))
                        && (s.getString("output_download").contains(",1,")
                        || s.getString("output_download").contains(",2,")
                        || s.getString("output_download").contains(",6,")))
                .map(s -> s.getLong("id")).collect(Collectors.toSet());
        if(!CollectionUtils.isEmpty(idList)) {
            int maxHours = InvoiceDownloadConstant.getPageSizeFromConfig(24, "invoice_down_init_cache_hours");
            CacheHelper.put("invoice_down_init_cache", SerializationUtils.toJsonString(idList), maxHours * 60 * 60);
        }
    }

}
