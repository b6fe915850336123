/*
 * Downloads data for a page of rim_down_init records under a cluster-wide lock; the record ids
 * come from the invoice_head_down_cache key that TableHeadApplyTask fills. The same records go
 * through three passes in a fixed order: head, taxperiod and risk. Each pass calls a service
 * picked per download type and tax number for every taxpayer organisation on each record.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceFactory;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.schedule.invoicedownload.service.InvoiceDownTaskHelper;

public class TableHeadDownloadTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(TableHeadDownloadTask.class);

    private static final String CONFIG_KEY = "head_down_size";

    /**
     * 下载发票头数据
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("下载发票头数据定时任务执行开始... ");
        long start = System.currentTimeMillis();
        // Page size comes from head_down_size with 200 as the default, and it is passed to the
        // loader along with the cached ids.
        int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(200, CONFIG_KEY);

        try (DLock lock = DLock.create("TableHeadDownloadLockTask", "TableHeadDownloadLockTask.lock")) {
            if(lock.tryLock()) {
                List<Long> idList = InvoiceDownTaskHelper.getDownIds("invoice_head_down_cache");
                DynamicObject[] dynamicObjects = InvoiceDownTaskHelper.getDownDynamicObject("rim_down_init", idList, pageSize, "invoice_head_down_cache");
                // Returning here still closes the lock through try-with-resources, but it skips
                // the closing timing log.
                if(ObjectUtils.isEmpty(dynamicObjects))
                    return;

                InvoiceDownTaskHelper.delayedExecute();

                // Each pass walks all loaded records before the next pass starts.
                downInvoice(dynamicObjects, "head", requestContext);

                downInvoice(dynamicObjects, "taxperiod", requestContext);

                // 下载风险发票
                downInvoice(dynamicObjects, "risk", requestContext);
            } else {
                LOGGER.info("TableHeadDownloadLockTask-Lock");
            }
        }

        long end = System.currentTimeMillis();
        LOGGER.info("下载发票头数据定时任务执行结束,耗时："+(end-start));
    }

    /**
     * 下载发票领取信息
     */
    private void downInvoice(DynamicObject[] dynamicObjects, String downType, RequestContext requestContext){
        // Declared outside the loops but reassigned for each organisation, so no service carries
        // over from one organisation to the next.
        InvoiceDownService downService = null;
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection orgList = dynamicObject.getDynamicObjectCollection("userorg");
            // A record without userorg entries is skipped in every pass.
            if (CollectionUtils.isEmpty(orgList))
                continue;
            for (DynamicObject orgObj : orgList) {
                long start = System.currentTimeMillis();
                Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(orgObj.get("taxpayer_org"));
                String taxNo = orgObj.getString("taxpayer_tax_no");
                // Small-scale taxpayers are skipped in the head and taxperiod passes but still go
                // through the risk pass.
                if (!"risk".equals(downType) && TenantUtils.isSmallScaleTaxpayer(taxNo)) {
                    LOGGER.info("{}-小规模纳税人,不支持下载进项关键要素信息", taxNo);
                    continue;
                }
                downService = InvoiceDownServiceFactory.newInstanceForDown(downType, taxNo);
                // A null service from the factory skips this organisation and moves to the next
                // one.
                if(downService == null) {
                    continue;
                }
                downService.invoiceDown(dynamicObject, requestContext, orgId, taxNo);

                // The time logged covers only this organisation's download.
                LOGGER.info("{}-下载表头耗时:{}", taxNo, (System.currentTimeMillis()-start));
            }
        }
    }
}
