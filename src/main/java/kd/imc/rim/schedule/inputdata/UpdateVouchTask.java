/*
 * Runs as a scheduled job that gathers invoices booked in the previous and current month and hands
 * their expense numbers, keyed by serial number, to the voucher update service. It queries
 * rim_invoice by account_date and keeps only rows that have both an expense number and a voucher
 * number. It stops early with a log line when nothing matches. Any exception is caught and logged,
 * so the job always reaches its closing log line.
 */
package kd.imc.rim.schedule.inputdata;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.formplugin.query.operate.UpdateVouchService;

/**
 *
 * 更新凭证信息任务
 *
 */
public class UpdateVouchTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(UpdateVouchTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        try {
            //获取当月的最后日期
            Date currentDateMonth = DateUtils.getLastDayOfMonth();
            //获取上一个月第一天
            Date prevMonthFirstDate = DateUtils.getPrevMonthFirstDate();
            // The two filters together form an inclusive range that spans two months, from the
            // first day of the previous month up to the date returned for the current month's last
            // day. A run in March therefore covers February and March.
            QFilter accountDateStart = new QFilter("account_date", ">=", prevMonthFirstDate);
            QFilter accountDateEnd = new QFilter("account_date", "<=", currentDateMonth);
            LOGGER.info("更新全票池凭证信息调度任务开始,目标数据的会计属期：{} 至 {} ", prevMonthFirstDate, currentDateMonth);
            DynamicObjectCollection targetCollect = QueryServiceHelper.query("rim_invoice", "expense_num, invoice_no, serial_no, vouch_no",
                    new QFilter[]{accountDateStart, accountDateEnd});
            if (CollectionUtils.isEmpty(targetCollect)) {
                LOGGER.info("未找到目标数据，调度结束..");
                return;
            }
            Map<String, String> invoiceBillsMap = new HashMap<>(8);
            for(DynamicObject mainInvoice : targetCollect){
                String expenseNo = mainInvoice.getString("expense_num");
                String vouchNo = mainInvoice.getString("vouch_no");
                // Rows missing either number are skipped. Rows that share a serial number
                // overwrite one another, so the last one read wins.
                if(!StringUtils.isEmpty(expenseNo) && !StringUtils.isEmpty(vouchNo)){
                    invoiceBillsMap.put(mainInvoice.getString("serial_no"), expenseNo);
                }
            }
            // Both constructor arguments are null. The map passed to updateVouch with false as its
            // second argument can be empty when every row was filtered out.
            UpdateVouchService service = new UpdateVouchService(null, null);
            service.updateVouch(invoiceBillsMap, false);

        } catch (Exception e) {
            LOGGER.info("更新凭证出错：", e);
        }
        LOGGER.info("更新凭证结束...");

    }
}
