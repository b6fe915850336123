/*
 * Hands out rim_down_log ids one page at a time, keeping the ids still to do in a cache so that
 * scheduled download runs can share them. putCacheHeadDownload fills two cache keys from a
 * database query: recent logs in allowed statuses are split into a certificate list and an
 * "_rpa_cache" list by deduction type, direction and sync setting. getDownIds and
 * getDownDynamicObject then take one page per run, write the remainder back under the same key,
 * and delete the key once it is drained. A key is refilled only while it is empty, so a list is
 * worked off completely before the next query replaces it. delayedExecute adds a random pause
 * before work starts.
 */
package kd.imc.rim.schedule.invoicedownload.service;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.schedule.invoicedownload.task.TableHeadApplyTask;

public class InvoiceDownTaskHelper {
    private static final Log LOGGER = LogFactory.getLog(TableHeadApplyTask.class);

    /**
     * Default look-back in days for putCacheHeadDownload, passed to getPageSizeFromConfig together
     * with the inoutput_down_dates key.
     */
    private static final Integer MAX_INPUT_DOWN_DEAL_DATE = 60;

    private static final String CONFIG_INPUT_DOWN_KEY = "inoutput_down_dates";

    /**
     * Loads at most pageSize entities and leaves the rest in the cache. idList is modified in
     * place: the loaded ids are removed from it, and removeAll also drops any later duplicates of
     * those ids. Example: 1000 ids and pageSize 900 load 900 entities and cache the other 100 for
     * 3600 × maxHours seconds (86400 with the default 24). With 900 or fewer ids, all of them are
     * loaded and the key is deleted. An empty idList returns an empty array and leaves the cache
     * unchanged.
     */
    public static DynamicObject[] getDownDynamicObject(String entity, List<Long> idList, int pageSize, String cacheKey) {
        DynamicObject[] downInitDynamicObjects = new DynamicObject[0];
        if (!CollectionUtils.isEmpty(idList)) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entity);
            if (idList.size() <= pageSize) {
                downInitDynamicObjects = BusinessDataServiceHelper.load(idList.toArray(), mainEntityType);
                CacheHelper.remove(cacheKey);
            } else {
                // The page is copied because subList is only a view of idList, and removing
                // elements from idList would invalidate that view.
                List<Long> downIdList = new ArrayList<>(idList.subList(0, pageSize));
                downInitDynamicObjects = BusinessDataServiceHelper.load(downIdList.toArray(), mainEntityType);
                idList.removeAll(downIdList);
                // The TTL is read from cacheKey + "_hours" and is reset each time a page is taken,
                // so the remainder lives on for as long as runs keep coming.
                int maxHours = InvoiceDownloadConstant.getPageSizeFromConfig(24, cacheKey + "_hours");
                CacheHelper.put(cacheKey, SerializationUtils.toJsonString(idList), 3600 * maxHours);
            }
        }
        return downInitDynamicObjects;
    }


    /**
     * Same paging as getDownDynamicObject, but only ids are returned. Example: 2000 cached ids
     * with pageSize 900 return 900 and cache 1100; the next run returns 900 and caches 200; the
     * third run returns the last 200 and deletes the key.
     */
    public static List<Long> getDownIds(String cacheKey, int pageSize) {
        List<Long> idList = getDownIds(cacheKey);
        if (!CollectionUtils.isEmpty(idList)) {
            if (idList.size() <= pageSize) {
                CacheHelper.remove(cacheKey);
            } else {
                List<Long> downIdList = new ArrayList<>(idList.subList(0, pageSize));
                idList.removeAll(downIdList);
                int maxHours = InvoiceDownloadConstant.getPageSizeFromConfig(24, cacheKey + "_hours");
                CacheHelper.put(cacheKey, SerializationUtils.toJsonString(idList), 3600 * maxHours);
                return downIdList;
            }
            return idList;
        } else {
            return idList;
        }
    }

    /**
     * Returns an immutable empty list when the key is missing or empty, so callers must not add to
     * that result. The remaining count is logged on every read.
     */
    public static List<Long> getDownIds(String cacheKey) {
        String cache = CacheHelper.get(cacheKey);
        List<Long> idList = Collections.emptyList();
        if (!StringUtils.isEmpty(cache)) {
            idList = SerializationUtils.fromJsonStringToList(cache, Long.class);
        }
        LOGGER.info("{}剩余下载数量:{}", cacheKey, idList.size());
        return idList;
    }

    public static void putCacheHeadDownload(boolean isAll) {
        // The distributed lock keeps concurrent runs from building the lists twice; a run that
        // does not get the lock skips the refill and only logs. try-with-resources releases the
        // lock.
        try (DLock lock = DLock.create("InputDownCacheBatchNoTask", "InputDownCacheBatchNoTask.lock")) {
            if (lock.tryLock()) {
                String cacheCert = CacheHelper.get("invoice_full_down_cache");
                String cacheRpa = CacheHelper.get("invoice_full_down_rpa_cache");
                // The query runs when at least one key is empty, and each key below is written
                // only if it was empty before, so a list still being paged is never overwritten.
                if (StringUtils.isEmpty(cacheCert) || StringUtils.isEmpty(cacheRpa)) {
                    int maxDownDates = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_INPUT_DOWN_DEAL_DATE, CONFIG_INPUT_DOWN_KEY);
                    //获取可配置的天数范围，默认60天
                    Date maxDate = DateUtils.getDayStart(DateUtils.addDay(new Date(), 0 - maxDownDates));
                    QFilter dateFilter = new QFilter("createtime", ">=", maxDate);
                    QFilter govStatusFilter = new QFilter("gov_status", "in", InvoiceDownloadConstant.ALLOW_DOWN_STATUS);
                    DynamicObjectCollection collection = QueryServiceHelper.query("rim_down_log", "id,tax_no,inout",
                            new QFilter[]{govStatusFilter, dateFilter});
                    if (!CollectionUtils.isEmpty(collection)) {
                        Set<Long> certIdList = Sets.newHashSet();
                        Set<Long> rpaIdList = Sets.newHashSet();
                        for (DynamicObject dynamicObject : collection) {
                            String taxNo = dynamicObject.getString("tax_no");
                            String inout = dynamicObject.getString("inout");
                            // A log goes to the rpa list only when its dkType is "4", its inout is
                            // "1" or "2" and isSyncDown is true for its tax number; every other
                            // log goes to the certificate list.
                            String dkType = DeductionConstant.getDownDkType(taxNo);
                            if (!"4".equals(dkType)) {
                                certIdList.add(dynamicObject.getLong("id"));
                            } else {
                                if (!"1".equals(inout) && !"2".equals(inout)) {
                                    certIdList.add(dynamicObject.getLong("id"));
                                } else {
                                    if (!InvoiceDownloadConstant.isSyncDown(taxNo)) {
                                        certIdList.add(dynamicObject.getLong("id"));
                                    } else {
                                        rpaIdList.add(dynamicObject.getLong("id"));
                                    }
                                }
                            }
                        }
                        if (StringUtils.isEmpty(cacheCert) && !CollectionUtils.isEmpty(certIdList)) {
                            int maxHours = InvoiceDownloadConstant.getPageSizeFromConfig(36, "invoice_full_down_cache_hours");
                            CacheHelper.put("invoice_full_down_cache", SerializationUtils.toJsonString(certIdList), maxHours * 60 * 60);
                        }
                        // The rpa key is filled only when isAll is true; InputDownloadTask passes
                        // false, so its runs fill only the certificate key.
                        if (StringUtils.isEmpty(cacheRpa) && !CollectionUtils.isEmpty(rpaIdList) && isAll) {
                            int maxHours = InvoiceDownloadConstant.getPageSizeFromConfig(36, "invoice_full_down_rpa_cache_hours");
                            CacheHelper.put("invoice_full_down_rpa_cache", SerializationUtils.toJsonString(rpaIdList), maxHours * 60 * 60);
                        }
                    }
                }
            } else {
                LOGGER.info("InputDownCacheBatchNoTask-Lock");
            }
        }
    }


    /**
     * Sleeps for a random number of milliseconds obtained from UUID.getOneRandom with the
     * configured bound (default 10000, replaced by 30 when it is below 1). Any exception,
     * including an interrupt, is swallowed, so the caller always goes on.
     */
    public static void delayedExecute() {
        try {
            int bound = InvoiceDownloadConstant.getPageSizeFromConfig(10000, "down_delayed_time");
            if (bound < 1) {
                bound = 30;
            }
            int r1 = UUID.getOneRandom(bound);
            LOGGER.info("Schedule delayed Execute: {} ms", r1);
            Thread.sleep(r1);
        } catch (Exception e1) {
        }
    }

}
