/*
 * Runs a fixed sequence of clean-up steps under a cluster-wide lock. It updates old expense bill
 * status, removes expired recognition, download-centre and check results, then deletes rows older
 * than a cut-off from a list of tables. Most table deletions go through delete, whose retention in
 * days is read from rim_clear_date by table name and falls back to a per-table default. The delete
 * helper and each private step catch and log their own exceptions, so one failing table does not
 * stop the rest; the calls made inline in execute are not wrapped.
 */
package kd.imc.rim.schedule.invoicehisdata;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.expense.service.ExpenseSaveHelper;
import kd.imc.rim.common.service.TempFileService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DBUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.formplugin.downloadcenter.DownLoadService;

public class ClearJob extends AbstractTask {

    private static Log logger = LogFactory.getLog(ClearJob.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("ClearJob");
        try (DLock lock = DLock.create("rim-ClearJob")) {
            // When another node holds the lock, the run ends without doing anything.
            if (lock.tryLock()) {
                //更新历史单据的管理状态
                updateHisExpenseBillStatus();
                // 清除简单识别的临时数据
                clearRecogTemp();
                //清除下载表
                clearDownloadFile();
                //清除查验结果表
                clearCheckResult();
                //清除下载发票台账信息表
                delete("t_rim_down_account", "fcreatetime", 30);
                //清除发票操作日志
                String notDelete = ImcConfigUtil.getValue("rim_supplier_mail", "not_delete_invoice_log");
                // Setting not_delete_invoice_log to "1" keeps the invoice log; any other value,
                // empty included, lets it be pruned after 60 days by default.
                if (!StringUtils.equals("1",notDelete)){
                    delete("t_rim_invoice_log","fcreate_time",60);
                }
                delete("t_rim_down_input", "fmodifytime", 30);
                //清除下载使用记录
                delete("t_rim_down_apply_log", "fcreatetime", 5);
                CommonUtils.deleteCache(100000);

                //清除乐企用途状态处理的临时数据
                deleteLeqiPurpose();
                //清除勾选台账数据
                deleteSelectAccount();
                // Runs after deleteSelectAccount: that step removes rows not in status "3" after
                // 30 days, and this one removes every row older than 45 days by default, whatever
                // its status.
                delete("t_rim_select_account", "fcreate_time", 45);
                delete("t_rim_select_log", "fcreate_time", 45);

                //清除下载日志
                delete("t_rim_down_log", "fcreatetime", 45);
                //清除三单匹配日志
                delete("t_rim_bill_match_log", "fcreate_time", 60);
                //清除费控状态变更日志
                String saveDateNum = RimConfigUtils.getConfig("rim_config", "expense_df_log_save_date");
                int dateNum = 180;
                if (StringUtils.isNotEmpty(saveDateNum)){
                    // A non-numeric setting makes parseInt throw, which ends the run before the
                    // later deletions. Without a setting the default is 180 days, and a
                    // rim_clear_date value of 1 or more still overrides either.
                    dateNum = Integer.parseInt(saveDateNum);
                }
                delete("t_rim_expense_df_log","fcreate_time",dateNum);
                delete("t_rim_async_recog_task", "fcreatetime", 10);

                TempFileService service = new TempFileService();
                service.delete();

                delete("t_rim_fpzs_temp_list", "fcreatetime", 1);

                //清除个人抬头发票导入结果
                delete("t_rim_invoice_owner_temp", "fcreatetime", 1);

                delete("t_rim_check_record", "fcreate_time", 60);

                //清除rpa自动登录账号记录
                delete("t_rim_rpa_account_record", "fcreatetime", 5);
            }
        }
    }

    /**
     * Reads the retention for a table from rim_clear_date; a result below 1 falls back to the
     * default. For example, 0 with a default of 30 gives 30, while 7 gives 7.
     */
    private int getDeleteDate(String tableId,int defDate){
        int date = BigDecimalUtil.transDecimal(RimConfigUtils.getConfig("rim_clear_date",
                tableId)).intValue();
        if (date<1){
            return defDate;
        }
        return date;
    }

    private void delete(String table,String dateColumn,int defdate){
        int date = getDeleteDate(table,defdate);
        // The third logged value is the negative day offset used for the cut-off.
        logger.info("开始删除临时数据{},{},{}", table, dateColumn, 0 - date);
        try {
            // Table and column names are concatenated into the SQL, and every call passes constant
            // names from execute. Rows whose date equals the cut-off are deleted too.
            String sql = "delete from "+ table + " where " +dateColumn+ "<= ?";
            DBUtils.execute(sql, new Object[]{DateUtils.addDay(new Date(), 0 - date)});
        } catch (Exception e) {
            logger.error("删除数据失败" + table, e);
        }
    }
    /**
     * 定时删除发票用途临时记录
     */
    private void deleteLeqiPurpose(){
        logger.info("开始删除乐企用途临时数据");
        try {
            String initSql = "delete from t_rim_leqi_purpose  where fhandle_status = ? and fcreatetime <= ?";
            // Removes rows with handle status "1" that are at least 5 days old; this cut-off is
            // fixed and not read from configuration.
            DBUtils.execute(initSql, new Object[]{"1", DateUtils.addDay(new Date(), -5)});
        } catch (Exception e) {
            logger.error("删除乐企用途临时数据失败", e);
        }

    }

    private void deleteSelectAccount(){
        logger.info("开始删除勾选台账数据");
        try {
            String initSql = "delete from t_rim_select_account  where fhandle_status != ? and fcreate_time <= ?";
            DBUtils.execute(initSql, new Object[]{"3", DateUtils.addDay(new Date(), -30)});
        } catch (Exception e) {
            logger.error("开始删除勾选台账数据失败", e);
        }

    }


    private void clearCheckResult(){
        try {
            int date = 10;
            String checkdate = RimConfigUtils.getConfig("checkdate");
            if (StringUtils.isNotEmpty(checkdate)) {
                date = BigDecimalUtil.transDecimal(checkdate).intValue();
            }
            // The value is used as days through Calendar.DATE and is raised to at least 10, so a
            // setting of 5 gives a cut-off 10 days back.
            if (date<10) {
                date = 10;
            }
            logger.info("清除查验临时表:{}小时",date);
            Calendar cd = Calendar.getInstance();
            cd.setTime(new Date());
            cd.add(Calendar.DATE, 0-date);
            // The comparison is strict, so a result checked exactly at the cut-off is kept.
            QFilter filter3 = new QFilter("check_time", "<", cd.getTime());
            DeleteServiceHelper.delete("rim_check_result", new QFilter[]{filter3});
        } catch (Exception e) {
            logger.info("清除查验临时表失败" + e.getMessage());
        }
    }

    private void clearRecogTemp(){
        try {
            Map<String,String> configMap = ImcConfigUtil.getValue("rim_recog_check");
            String cachhour=configMap.get("cache_hour");
            int cacheHour=24;
            if(!StringUtils.isEmpty(cachhour)){
                cacheHour = BigDecimalUtil.transDecimal(configMap.get("cache_hour")).intValue();
                // A negative setting is clamped to 0, which makes the cut-off the current time, so
                // every result created before now is removed.
                if (cacheHour<0) {
                    cacheHour = 0;
                }
            }
            logger.info("清除识别临时表:{}小时",cacheHour);
            Calendar cd = Calendar.getInstance();
            cd.setTime(new Date());
            // Unlike clearCheckResult, this cut-off is in hours: the default of 24 removes results
            // older than one day.
            cd.add(Calendar.HOUR, 0-cacheHour);
            QFilter filter3 = new QFilter("create_time", "<", cd.getTime());
            DeleteServiceHelper.delete("rim_recognition_result", new QFilter[]{filter3});
        } catch (Exception e) {
            logger.info("清除识别临时表失败" + e.getMessage());
        }

    }

    private void clearDownloadFile(){
        try {
            logger.info("清除下载中心过期数据");
            DownLoadService downLoadService = new DownLoadService();
            downLoadService.clear();
        } catch (Exception e) {
            logger.info("清除识别临时表失败" + e.getMessage());
        }

    }

    private void updateHisExpenseBillStatus(){
        try {
            logger.info("更新历史单据管理状态");
            ExpenseSaveHelper.updateHisExpenseBillStatus();
        } catch (Exception e) {
            logger.info("更新历史单据管理状态" + e.getMessage());
        }

    }
}
