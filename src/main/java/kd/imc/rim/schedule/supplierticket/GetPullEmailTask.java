/*
 * Scheduled task that pulls mail for the enabled supplier mailbox configurations. A distributed
 * lock lets only one run do the work at a time, and a run that fails to get it just logs and ends.
 * Under the lock it loads up to 500 enabled rows of rim_supplier_mail, ordered by id. It then
 * passes those rows, with a fixed batch parameter object, to GetPullEmailService.getEmail.
 */
package kd.imc.rim.schedule.supplierticket;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.supplierticket.GetPullEmailService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 自动提取邮件任务
 */
public class GetPullEmailTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(GetPullEmailTask.class);

    @Override
    public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
        LOGGER.info("自动提取邮件任务执行开始... ");
        // The lock is closed when this block exits, including on the early return for an empty
        // result.
        try (DLock lock = DLock.create("GetPullEmailTask", "GetPullEmailTask")) {
            // Only the run that gets the lock queries and pulls mail; any other run only logs the
            // message below.
            if(lock.tryLock()){
                QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
                // Rows past the first 500 by id are not passed on in this run.
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("rim_supplier_mail",
                    "id, createorg, mail_address, syn_time", qFilter.toArray(), "id", 500);
                if (CollectionUtils.isEmpty(dynamicObjects)) {
                    LOGGER.info("不存在启用状态的邮箱配置... ");
                    return;
                }
                GetPullEmailService getPullEmailService = new GetPullEmailService();
                JSONObject batchParam = new JSONObject();
                batchParam.put("task_type", "1");
                batchParam.put("mail_type", "1");
                getPullEmailService.getEmail(dynamicObjects, batchParam);
            } else {
                LOGGER.info("GetPullEmailTask-Lock");
            }
        }
    }
}
