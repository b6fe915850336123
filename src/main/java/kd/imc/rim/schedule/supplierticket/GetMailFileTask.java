/*
 * Scheduled task that, on each run, logs its start and has a new GetPullEmailService fetch mail
 * file information through getFile; it reads neither the request context nor the parameter map.
 */
package kd.imc.rim.schedule.supplierticket;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.imc.rim.common.invoice.supplierticket.GetPullEmailService;

/**
 * 自动获取邮件的文件信息任务
 */
public class GetMailFileTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(GetMailFileTask.class);

    @Override
    public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
        LOGGER.info("自动获取邮件的文件信息任务执行开始... ");
        GetPullEmailService getPullEmailService = new GetPullEmailService();
        getPullEmailService.getFile();
    }
}
