/*
 * Scheduled task that, on each run, logs its start and calls sendEmail on a new SendEmailService;
 * it uses neither the request context nor the parameters, and exceptions from the service leave
 * execute unhandled.
 */
package kd.imc.rim.schedule.supplierticket;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.imc.rim.common.invoice.supplierticket.SendEmailService;

/**
 * 发送邮件定时任务
 */
public class SendMailTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(SendMailTask.class);

    @Override
    public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
        LOGGER.info("发送邮件定时任务执行开始... ");
        SendEmailService sendEmailService = new SendEmailService();
        sendEmailService.sendEmail();
    }
}
