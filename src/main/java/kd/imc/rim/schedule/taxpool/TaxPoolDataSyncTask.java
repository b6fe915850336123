/*
 * Scheduled task that runs TaxPoolDataSyncService.syncTaxPoolData under a distributed lock, so
 * only the run holding it syncs. It then logs how long the sync took in milliseconds. A run that
 * fails to get the lock logs that and skips the sync.
 */
package kd.imc.rim.schedule.taxpool;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.imc.rim.common.service.TaxPoolDataSyncService;

/**
 * 同步税局票池定时任务
 */
public class TaxPoolDataSyncTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(TaxPoolDataSyncTask.class);
    private static final String INIT = "init";

    @Override
    public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
        LOGGER.info("同步税局票池定时任务执行开始... ");
        long start = System.currentTimeMillis();
        DLock lock = DLock.create("TaxPoolDataSyncTask", "TaxPoolDataSyncTask.lock");
        if (lock.tryLock()) {
            try {
                TaxPoolDataSyncService taxPoolDataSyncService = new TaxPoolDataSyncService();
                taxPoolDataSyncService.syncTaxPoolData();
            } finally {
                // Releasing in finally keeps a failing sync from leaving the lock held; in that
                // case the exception propagates and neither the timing nor the end message is
                // logged.
                lock.unlock();
            }
            long end = System.currentTimeMillis();
            LOGGER.info("同步税局票池定时任务执行结束,耗时：" + (end - start));
        } else {
            LOGGER.info("同步税局票池定时任务执行获取锁失败，结束");
        }
        LOGGER.info("同步税局票池定时任务执行结束... ");
    }

}
