/*
 * Scheduled job that applies three-bill matching to every supplier that still has inbound stock
 * bills waiting for a match. Under a cluster-wide lock it checks a stop switch and queries the
 * supplier of each rim_instock_bill row with match_status 1 or 4. It reduces those rows to
 * distinct positive supplier IDs and hands each one to a single shared BillMatchReStartTask, with
 * a log parameter marked newSchedule. If another run holds the lock, this run only logs and ends.
 */
package kd.imc.rim.schedule.billmatch;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.billmatch.service.BillMatchBizService;
import kd.imc.rim.common.billmatch.task.BillMatchReStartTask;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @ClassName: BillMatchApplyTask
 */
public class BillMatchApplyTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(BillMatchApplyTask.class);

    /**
     * 申请三单匹配
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("\u4e09\u5355\u5339\u914d\u81ea\u52a8\u4efb\u52a1\u6267\u884c\u5f00\u59cb... ");
        // The lock lives in try-with-resources, so it is closed on every exit, including the two
        // early returns below.
        try (DLock lock = DLock.create("BillMatchApplyTask", "BillMatchApplyTask")) {
            if (lock.tryLock()) {
                //系统参数-停用（0否 1是），为1则直接结束
                String stopApply = ImcConfigUtil.getValue("rim_bill_match", "stop_apply");
                // Only a config value of "1" stops the run; any other value lets matching go
                // ahead.
                if (StringUtils.equals(stopApply, "1")) {
                    LOGGER.info("\u4e09\u5355\u5339\u914d\u7533\u8bf7\u5339\u914d\u5df2\u5f00\u542f\u5f3a\u5236\u505c\u6b62\u5f00\u5173\uff0c\u81ea\u52a8\u4efb\u52a1\u7ed3\u675f...");
                    return;
                }
                // Only the supplier field is queried, because the loop below works per supplier
                // rather than per bill.
                QFilter qFilter = new QFilter("match_status", "in", new String[]{"1", "4"});
                DynamicObjectCollection costsRimInstockBillSupplierList = QueryServiceHelper.query("rim_instock_bill",
                        "supplier", qFilter.toArray());
                // When no bill matches, the job returns before any service or restart task is
                // created.
                if (CollectionUtils.isEmpty(costsRimInstockBillSupplierList)) {
                    LOGGER.info("\u6ca1\u6709\u672a\u5339\u914d\u7684\u5165\u5e93\u5355\u6570\u636e\uff0c\u81ea\u52a8\u4efb\u52a1\u7ed3\u675f...");
                    return;
                }
                BillMatchBizService billMatchBizService = new BillMatchBizService();
                //获取所有供应商
                List<Long> supplierIdList = getSupplierIdList(costsRimInstockBillSupplierList);
                JSONObject logParam = new JSONObject();
                logParam.put("newSchedule", "1");
                // One service and one restart task are reused for all suppliers. The last argument
                // of starMatch is false here, while the manual job in HandStartApplyTask passes
                // true.
                BillMatchReStartTask billMatchReStartTask = new BillMatchReStartTask(RequestContext.get(), null, Boolean.FALSE, null);
                for (Long supplierId : supplierIdList) {
                    billMatchReStartTask.starMatch(billMatchBizService, supplierId, logParam, false);
                }
            } else {
                LOGGER.info("BillMatchApplyTask-Lock");
            }
        }
    }

    /**
     * 获取供应商ID
     *
     * @param costsPoAddCostsList 入库单供应商数据
     * @return 去重后的供应商ID
     */
    private static List<Long> getSupplierIdList(DynamicObjectCollection costsPoAddCostsList) {
        // Each row's supplier is turned into a long, and IDs that are not positive are dropped.
        // Duplicates are removed in first-seen order, so suppliers 5, 0, 5, 7 become [5, 7].
        return costsPoAddCostsList.stream()
                .map(o -> DynamicObjectUtil.getDynamicObjectLongValue(o.get("supplier")))
                .filter(t -> t > 0L)
                .distinct()
                .collect(Collectors.toList());
    }

}
