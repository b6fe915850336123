/*
 * Builds daily per-organization statistics of input invoices for a data board and stores them as
 * rows of rim_idb_detail. A scheduled run takes a cluster-wide lock, reads pending (date, query
 * type) task parameters from InputInvoiceDataService and hands each day to saveLoadData. run,
 * runAuthTime and runInvoiceDate reach the same method without the lock. saveLoadData deletes that
 * day's rows for the chosen time column, then calls nine aggregators in turn; each runs SQL
 * against t_rim_invoice and related tables over the window dayStart inclusive to dayEnd exclusive
 * and saves rows keyed by org, deal_time, query_type, parent_category and sub_category. The task
 * parameter is deleted after the aggregators finish, or at once when the date is refused.
 */
package kd.imc.rim.schedule.inputdata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.input.InputInvoiceDataService;
import kd.imc.rim.common.utils.DBUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * Runs as a scheduled task through execute; the public run, runAuthTime and runInvoiceDate methods
 * let other code trigger the same per-day statistics directly.
 */
public class InputDataBoardJob extends AbstractTask {

    private static final Log logger = LogFactory.getLog(InputDataBoardJob.class);


    /**
     * Each of these three values has two jobs: it is matched against the queryType of a task
     * parameter, and it is spliced into every query as the t_rim_invoice column that bounds the
     * day. The same value is then stored in query_type of every saved row.
     */
    public static final String CREATE_TIME = "fcreatetime";
    public static final String INVOICE_DATE = "finvoice_date";
    public static final String AUTH_TIME = "fauthenticate_time";


    /**
     * Returns no message handler.
     */
    public MessageHandler getMessageHandle() {
        return null;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("进项数据看板定时任务执行开始... ");
        // The distributed lock named InputDataBoardJob keeps two nodes from building the same
        // day's rows at the same time; try-with-resources releases it after the work or after the
        // skip.
        try (DLock lock = DLock.create("InputDataBoardJob", "InputDataBoardJob.lock")) {
            // If the lock cannot be taken within the tryLock wait, this run only logs and returns;
            // it does not queue behind the running one.
            if (lock.tryLock(500)) {
                long start = System.currentTimeMillis();
                try {
                    // The service is initialised with yesterday's start and end before the pending
                    // task parameters are read; what init does with them is left to
                    // InputInvoiceDataService.
                    Date lastDay = DateUtils.getLastDay();
                    Date dayStart = DateUtils.getDayStart(lastDay);
                    Date dayEnd = DateUtils.getDayEnd(lastDay);
                    InputInvoiceDataService service = new InputInvoiceDataService();
                    service.init(dayStart, dayEnd);
                    List<JSONObject> timeList = service.queryTaskParam();
                    // Each task parameter carries a dataDate string and a queryType, and the date
                    // is widened to that whole day. A queryType matching none of the three columns
                    // is skipped, and because this class deletes task parameters only inside
                    // saveLoadData, such a parameter is not deleted here.
                    for (JSONObject time : timeList) {
                		String timeStr = time.getString("dataDate");
                		String queryType = time.getString("queryType");
                		Date date = DateUtils.stringToDate(timeStr);
                        Date startDate = DateUtils.getDayStart(date);
                        Date endDate = DateUtils.getDayEnd(date);
                        if (INVOICE_DATE.equals(queryType)) {
                        	saveLoadData(INVOICE_DATE, startDate, endDate);
                        }
                        if (AUTH_TIME.equals(queryType)) {
                        	saveLoadData(AUTH_TIME, startDate, endDate);
                        }
                        if (CREATE_TIME.equals(queryType)) {
                        	saveLoadData(CREATE_TIME, startDate, endDate);
                        }
                	}
                } catch (Exception e) {
                    logger.error("进项数据看板定时任务异常", e);
                }
                long end = System.currentTimeMillis();
                logger.info("进项数据看板定时任务执行结束,耗时：" + (end - start));
            } else {
                logger.info("进项数据看板定时任务执行中不重复执行");
            }
        }
    }


    /**
     * 进项发票统计-任务
     */
    public void run() {
        // Same dispatch as execute, but with no lock, no init call on the service and no catch, so
        // the first failing day propagates to the caller and stops the loop.
        InputInvoiceDataService service = new InputInvoiceDataService();
        List<JSONObject> timeList = service.queryTaskParam();
        for (JSONObject time : timeList) {
    		String timeStr = time.getString("dataDate");
    		String queryType = time.getString("queryType");
    		Date date = DateUtils.stringToDate(timeStr);
            Date startDate = DateUtils.getDayStart(date);
            Date endDate = DateUtils.getDayEnd(date);
            if (INVOICE_DATE.equals(queryType)) {
            	saveLoadData(INVOICE_DATE, startDate, endDate);
            }
            if (AUTH_TIME.equals(queryType)) {
            	saveLoadData(AUTH_TIME, startDate, endDate);
            }
            if (CREATE_TIME.equals(queryType)) {
            	saveLoadData(CREATE_TIME, startDate, endDate);
            }
    	}
    }


    /**
     * 进项发票统计-任务 AUTH_TIME
     */
    public void runAuthTime(Set<String> dateCollection) {
        // A null or empty set does nothing and logs nothing.
        if (CollectionUtils.isEmpty(dateCollection)) {
            return;
        }
        long start = System.currentTimeMillis();
        logger.info("进项数据看板-认证日期统计开始{}", dateCollection.size());
        // Dates must be in yyyy-MM-dd form. A date that fails to parse, or whose statistics throw,
        // is skipped silently: return inside the lambda only ends that element, and the forEach
        // goes on with the next date in the set's iteration order.
        dateCollection.forEach(dateStr -> {
            try {
                Date date = DateUtils.stringToDate(dateStr, "yyyy-MM-dd");
                Date startDate = DateUtils.getDayStart(date);
                Date endDate = DateUtils.getDayEnd(date);
                saveLoadData(InputDataBoardJob.AUTH_TIME, startDate, endDate);
            } catch (Exception e) {
                return;
            }
        });
        // The logged count is the size of the set, including any dates that were skipped.
        logger.info("进项数据看板-认证日期统计结束{}个总耗时{}", dateCollection.size(), System.currentTimeMillis() - start);
    }


    /**
     * 进项发票统计-任务 INVOICE_DATE
     */
    public void runInvoiceDate(Set<String> dateCollection) {
        // A null or empty set does nothing and logs nothing.
        if (CollectionUtils.isEmpty(dateCollection)) {
            return;
        }
        long start = System.currentTimeMillis();
        logger.info("进项数据看板-开票日期统计开始{}", dateCollection.size());
        // Same per-date handling as runAuthTime, using the invoice-date column; a date that fails
        // to parse or whose statistics throw is skipped and the rest still run.
        dateCollection.forEach(dateStr -> {
            try {
                Date date = DateUtils.stringToDate(dateStr, "yyyy-MM-dd");
                Date startDate = DateUtils.getDayStart(date);
                Date endDate = DateUtils.getDayEnd(date);
                saveLoadData(InputDataBoardJob.INVOICE_DATE, startDate, endDate);
            } catch (Exception e) {
                return;
            }
        });
        logger.info("进项数据看板-开票日期统计结束{}个总耗时{}", dateCollection.size(), System.currentTimeMillis() - start);
    }


    /**
     * Rebuilds the board rows of one day for one time column. timeFilterStr is appended to the SQL
     * text as a column name of t_rim_invoice, so it has to be one of the three constants. If
     * either bound is null, both are replaced with yesterday's start and end.
     */
    public void saveLoadData(String timeFilterStr, Date dayStart, Date dayEnd) {
        long start = System.currentTimeMillis();
        // show_uncheck is read once and passed to every aggregator: blank or "0" limits all
        // queries to fcheck_status = '1', and any other value counts invoices of every check
        // status.
        String showUncheckConfig = RimConfigUtils.getConfig("show_uncheck");
        if (dayStart == null || dayEnd == null) {
            Date lastDay = DateUtils.getLastDay();
            dayStart = DateUtils.getDayStart(lastDay);
            dayEnd = DateUtils.getDayEnd(lastDay);
        }
        // A day whose end lies more than two days after the current time is refused: its task
        // parameter is deleted so it is not picked up again, and no rows are deleted or written.
        // Example: with the clock at noon on day D, a dayEnd later than noon on D plus 2 is
        // refused.
        Date maxDate = DateUtils.addDay(new Date(), 2);
        if (dayEnd.compareTo(maxDate) > 0) {
            logger.info("进项数据看板统计{}开始,开始日期{}结束日期{}时间范围错误，直接结束不处理", timeFilterStr, dayStart, dayEnd);
            InputInvoiceDataService dataSerice = new InputInvoiceDataService();
            dataSerice.deleteTaskParam(timeFilterStr, dayStart, dayEnd, 0L);
            return;
        }
        // Old rows are matched on deal_time equal to dayStart and on query_type, the same values
        // every aggregator writes, so deleting them first makes a rerun of the same day replace
        // rows rather than duplicate them. Rows of the other two time columns for that day are
        // left as they are.
        QFilter filter = new QFilter("deal_time", "=" , dayStart)
        			.and("query_type", "=", timeFilterStr);
        DeleteServiceHelper.delete("rim_idb_detail", filter.toArray());
        String startStr = DateUtils.format(dayStart);
        String endStr = DateUtils.format(dayEnd);
        logger.info("进项数据看板统计{}开始,开始日期{}结束日期{}", timeFilterStr, startStr, endStr);
        // The aggregators do not depend on each other and each saves its own rows. If one throws,
        // rows saved by the earlier ones remain, the later ones never run, and the task parameter
        // below is not deleted.
        countInvoiceByOrg(timeFilterStr, showUncheckConfig, dayStart, dayEnd);
        logger.info("进项数据看板-累计发票统计开始日期{}结束日期{}", startStr, endStr);
        countAttachSumByOrg(timeFilterStr, showUncheckConfig, dayStart, dayEnd);
        logger.info("进项数据看板-累计附件数统计开始日期{}结束日期{}", startStr, endStr);
        countTaxAmountByOrg(timeFilterStr, showUncheckConfig, dayStart, dayEnd);
        logger.info("进项数据看板-累计已抵扣统计开始日期{}结束日期{}", startStr, endStr);
        countInvoiceTypeByOrg(timeFilterStr, showUncheckConfig, dayStart, dayEnd);
        logger.info("进项数据看板-种类分布统计开始日期{}结束日期{}", startStr, endStr);
        countExpenseStatusByOrg(timeFilterStr, showUncheckConfig, dayStart, dayEnd);
        logger.info("进项数据看板-使用状态分布统计开始日期{}结束日期{}", startStr, endStr);
        countInputTaxAmountByOrg(timeFilterStr, showUncheckConfig, dayStart, dayEnd);
        logger.info("进项数据看板-税额分布统计开始日期{}结束日期{}", startStr, endStr);
        countTaxRateByOrg(timeFilterStr, showUncheckConfig, dayStart, dayEnd);
        logger.info("进项数据看板-发票税率分布统计开始日期{}结束日期{}", startStr, endStr);
        countCollectTypeByOrg(timeFilterStr, showUncheckConfig, dayStart, dayEnd);
        logger.info("进项数据看板-采集方式分布计开始日期{}结束日期{}", startStr, endStr);
        countDeductTaxAmountByOrg(timeFilterStr, showUncheckConfig, dayStart, dayEnd);
        logger.info("进项数据看板统计{}结束({}ms),开始日期{}结束日期{}", timeFilterStr, System.currentTimeMillis() - start, startStr, endStr);
        // 结束后删除
        InputInvoiceDataService dataSerice = new InputInvoiceDataService();
        // Deleting the task parameter last means a day is cleared from the pending list only after
        // every aggregator has saved.
        dataSerice.deleteTaskParam(timeFilterStr, dayStart, dayEnd, 0L);
    }
    
    /**
     * Counts invoices or item lines per org and tax rate across thirteen queries over the invoice
     * detail tables, merges them, and stores the counts under input_tax_rate. Tables with an _item
     * child table go through queryItemRate and are counted per item line; the others go through
     * queryNoItemRate and are counted per invoice header.
     */
    private void countTaxRateByOrg(String timeFilterStr, String showUncheckConfig, Date dayStart, Date dayEnd) {
        // 统计普票
        JSONArray ordinaryArray = queryItemRate(timeFilterStr, showUncheckConfig, dayStart, dayEnd, "t_rim_inv_ordinary",
                Arrays.asList(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(),
                        InputInvoiceTypeEnum.ORDINARY_PAPER.getCode()));
        // 统计增值专票
        JSONArray specialArray = queryItemRate(timeFilterStr, showUncheckConfig, dayStart, dayEnd, "t_rim_inv_special",
                Arrays.asList(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),
                        InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode()));
        // 统计增值电票
        JSONArray electricArray = queryItemRate(timeFilterStr, showUncheckConfig, dayStart, dayEnd, "t_rim_inv_electric",
                Arrays.asList(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode(),
                        InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()));
        // 统计电子客运票
        JSONArray airEleArray = queryNoItemRate(timeFilterStr, showUncheckConfig, dayStart, dayEnd, "t_rim_inv_air_ele",
                Collections.singletonList(InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode()));
        // 统计火车票电子
        JSONArray trainEleArray = queryNoItemRate(timeFilterStr, showUncheckConfig, dayStart, dayEnd,
                "t_rim_inv_train_ele", Collections.singletonList(InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode()));
        // 统计二手车
        JSONArray motorEleArray = queryNoItemRate(timeFilterStr, showUncheckConfig, dayStart, dayEnd,
                "t_rim_inv_motor_ele", Collections.singletonList(InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode()));
        // 统计高速费
        JSONArray tollEleArray = queryItemRate(timeFilterStr, showUncheckConfig, dayStart, dayEnd,
                "t_rim_inv_electric", Collections.singletonList(InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode()));
        // 统计通行费
        JSONArray tollArray = queryItemRate(timeFilterStr, showUncheckConfig, dayStart, dayEnd, "t_rim_inv_toll",
                Collections.singletonList(InputInvoiceTypeEnum.TOLL_ELECTRON.getCode()));
        // 统计机票发票
        JSONArray airArray = queryNoItemRate(timeFilterStr, showUncheckConfig, dayStart, dayEnd, "t_rim_inv_air",
                Collections.singletonList(InputInvoiceTypeEnum.AIR_INVOICE.getCode()));
        // 统计旧机动车发票
        JSONArray motorArray = queryNoItemRate(timeFilterStr, showUncheckConfig, dayStart, dayEnd, "t_rim_inv_motor",
                Collections.singletonList(InputInvoiceTypeEnum.MOTOR_INVOICE.getCode()));
        // 统计公路水路电子
        JSONArray transportArray = queryNoItemRate(timeFilterStr, showUncheckConfig, dayStart, dayEnd, "t_rim_inv_transport",
                Arrays.asList(InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode(),
                        InputInvoiceTypeEnum.BOAT_INVOICE.getCode()));
        // 统计火车票
        JSONArray trainArray = queryNoItemRate(timeFilterStr, showUncheckConfig, dayStart, dayEnd, "t_rim_inv_train",
                Collections.singletonList(InputInvoiceTypeEnum.TRAIN_INVOICE.getCode()));
        // 统计全电发票
        JSONArray generalArray = queryItemRate(timeFilterStr, showUncheckConfig, dayStart, dayEnd, "t_rim_inv_general",
                Collections.singletonList(InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode()));
        // All thirteen result arrays are concatenated so that counts for the same org and rate
        // from different tables can be added together below.
        JSONArray allArray = new JSONArray();
        allArray.addAll(ordinaryArray);
        allArray.addAll(specialArray);
        allArray.addAll(electricArray);
        allArray.addAll(tollArray);
        allArray.addAll(airArray);
        allArray.addAll(motorArray);
        allArray.addAll(transportArray);
        allArray.addAll(trainArray);
        allArray.addAll(airEleArray);
        allArray.addAll(trainEleArray);
        allArray.addAll(motorEleArray);
        allArray.addAll(tollEleArray);
        allArray.addAll(generalArray);
        Map<Long, Map<String, Object>> result = new HashMap<>();
        // Rows are keyed first by FORG_ID and then by the TAX_RATE string, and counts for the same
        // pair are added. Example: org 100 with rate "0.130" counted 5 in the ordinary query and 3
        // in the special query ends as {100: {"0.130": 8}}.
        for (int i = 0; i < allArray.size(); i++) {
            JSONObject object = allArray.getJSONObject(i);
            // 数据为空的跳过
            if (object.isEmpty()) {
                continue;
            }
            Long org_id = object.getLong("FORG_ID");
            // 组织已存在
            if (result.containsKey(org_id)) {
                Map<String, Object> stringIntegerMap = result.get(org_id);
                // 税率已存在
                if (stringIntegerMap.containsKey(object.getString("TAX_RATE"))) {
                    // Map values are always the Integer from getInteger, so this cast holds.
                    int count_num = (Integer) stringIntegerMap.get(object.getString("TAX_RATE"));
                    count_num += object.getInteger("COUNT_NUM");
                    stringIntegerMap.put(object.getString("TAX_RATE"), count_num);
                } else { // 新税率
                    stringIntegerMap.put(object.getString("TAX_RATE"), object.getInteger("COUNT_NUM"));
                }
            }
            else { // 新的组织
                Map<String, Object> map = new HashMap<>();
                map.put(object.getString("TAX_RATE"), object.getInteger("COUNT_NUM"));
                result.put(org_id, map);
            }
        }
        saveTaxRateResult(dayStart, result, timeFilterStr);
    }

    /**
     * Saves one batch per org. An empty map means no query returned rows, and nothing is written.
     */
    private void saveTaxRateResult(Date dayStart, Map<Long, Map<String, Object>> result, String timeFilterStr) {
        if (result.isEmpty()) {
            return;
        }
        for (Map.Entry<Long, Map<String, Object>> entry : result.entrySet()) {
            Long org_id = entry.getKey();
            Map<String, Object> rateCountMap = entry.getValue();
            Set<String> keySet = rateCountMap.keySet();
            // The array is sized by the number of rate keys, but null keys are skipped below, so
            // only the first index slots get filled.
            DynamicObject[] saveObjects = new DynamicObject[keySet.size()];
            int index = 0;
            for (Map.Entry<String, Object> subEntry : rateCountMap.entrySet()) {
                // A null rate key comes from detail rows with no tax rate; these are not saved.
                if (subEntry.getKey() == null) {
                    continue;
                }
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_idb_detail");
                dynamicObject.set("org", org_id);
                dynamicObject.set("deal_time", dayStart);
                dynamicObject.set("query_type", timeFilterStr);
                dynamicObject.set("parent_category", "input_tax_rate");
                // The rate string is parsed into a BigDecimal rounded half-up to three places, so
                // "0.13" is stored as 0.130; a key that is not numeric throws
                // NumberFormatException and stops the save.
                dynamicObject.set("sub_category", new BigDecimal(subEntry.getKey()).setScale(3,RoundingMode.HALF_UP));
                dynamicObject.set("category_sum", subEntry.getValue());
                saveObjects[index++] = dynamicObject;
            }
            // copyOf trims the unfilled slots left by skipped null keys before saving.
            SaveServiceHelper.save(Arrays.copyOf(saveObjects, index));
        }
    }

    /**
     * Counts header rows of tableName joined to t_rim_invoice by fserial_no, grouped by org and by
     * tax rate rounded to three places. Only rows not deleted (fdelete = '1') and of the given
     * invoice types inside the day window are counted.
     */
    private JSONArray queryNoItemRate(String timeFilterStr, String showUncheckConfig, Date dayStart, Date dayEnd,
                                      String tableName, List<Long> invoiceTypes) {
        StringBuilder authSql = new StringBuilder();
        authSql.append(" select t1.forg_id , round(t2.ftax_rate,3) as tax_rate , count(t2.fid) as count_num from t_rim_invoice t1, ");
        authSql.append(tableName).append(" t2 ");
        authSql.append(" where t1.fdelete = '1' and t1.fserial_no = t2.fserial_no ");
        authSql.append(" and t1.").append(timeFilterStr).append("< ? ");
        authSql.append(" and t1.").append(timeFilterStr).append(">= ? ");
        authSql.append(" and t1.finvoice_type in ( ");
        for (Long type : invoiceTypes) {
            authSql.append(type).append(",");
        }
        // Drops the comma after the last type id before the list is closed. Every caller passes at
        // least one type, so the removed character is always that comma. Example: types [A, B]
        // give "in ( A,B ) ".
        StringBuilder authSqlCopy = new StringBuilder(authSql.substring(0, authSql.toString().length() - 1));
        authSqlCopy.append(" ) ");
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            authSqlCopy.append("and t1.fcheck_status = '1' ");
        }
        authSqlCopy.append("group by t1.forg_id , round(t2.ftax_rate,3) order by t1.forg_id , round(t2.ftax_rate,3)");
        // dayEnd binds the first placeholder (< ?) and dayStart the second (>= ?), so the order of
        // this array must follow the order of the appended conditions.
        Object[] authParam = {dayEnd, dayStart};
        return DBUtils.queryJSONArray(authSqlCopy.toString(), authParam);
    }

    /**
     * Counts item lines rather than invoices: t2 is the header table and t3 is the table named
     * tableName plus _item, joined on fid. An invoice with three lines at 13% adds 3 to that rate.
     * The window conditions come after the type list here, but the placeholders still bind dayEnd
     * and then dayStart.
     */
    private JSONArray queryItemRate(String timeFilterStr, String showUncheckConfig, Date dayStart, Date dayEnd,
                                    String tableName, List<Long> invoiceTypes) {
        StringBuilder authSql = new StringBuilder();
        authSql.append("select t1.forg_id, round(t3.ftax_rate,3) as tax_rate , count(t3.fid) as count_num from t_rim_invoice t1, ");
        authSql.append(tableName).append(" t2, ");
        authSql.append(tableName).append("_item ").append(" t3 ");
        authSql.append(" where t1.fdelete = '1' and t1.fserial_no = t2.fserial_no and t2.fid = t3.fid ");
        authSql.append(" and t1.finvoice_type in ( ");
        for (Long type : invoiceTypes) {
            authSql.append(type).append(",");
        }
        StringBuilder authSqlCopy = new StringBuilder(authSql.substring(0, authSql.toString().length() - 1));
        authSqlCopy.append(" ) ");
        authSqlCopy.append(" and t1.").append(timeFilterStr).append("< ? ");
        authSqlCopy.append(" and t1.").append(timeFilterStr).append(">= ? ");
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            authSqlCopy.append(" and t1.fcheck_status = '1' ");
        }
        authSqlCopy.append(" group by t1.forg_id, round(t3.ftax_rate,3) order by t1.forg_id, round(t3.ftax_rate,3)");
        Object[] authParam = {dayEnd, dayStart};
        return  DBUtils.queryJSONArray(authSqlCopy.toString(), authParam);
    }
    
    /**
     * 累计已抵扣进项税额
     */
    
    private void countDeductTaxAmountByOrg(String timeFilterStr, String showUncheckConfig, Date dayStart, Date dayEnd) {
        // Per org and invoice type, deducted_amount sums feffective_tax_amount of invoices marked
        // for transport deduction, or authenticated with flag 2 or 3 for deduction purpose 1.
        // undeduct_amount is the sum of ftotal_tax_amount minus that figure. Example: total tax
        // 100 of which 60 meets the condition gives deducted 60 and undeducted 40.
        StringBuilder authSql = new StringBuilder();
        authSql.append("select forg_id ,finvoice_type ,sum(ftotal_tax_amount) - sum(case when (ftransport_deduction = '1' or (fauthenticate_flag in ('2', '3') and fdeduction_purpose = '1')) then feffective_tax_amount  else 0 end ) as undeduct_amount , sum(case when (ftransport_deduction = '1' or (fauthenticate_flag in ('2', '3') and fdeduction_purpose = '1')) then feffective_tax_amount  else 0 end ) as deducted_amount from t_rim_invoice ");
        authSql.append("where fdelete = '1' and finvoice_type in (1376129501813207040, 1976201167029761024, 961639799666521088, 961640926684439552, 961641064953820160,961642651029877760,961642939052733440,961634333825754112,961639304377984000,961642468384760832,961641829533496320,961643098478273536,1376129725579325440,961640097369875456,2329887806995941376,1715266493832248320,1715267177252499456,2236268408490588160) ");
        authSql.append("and ").append(timeFilterStr).append("< ? ");
        authSql.append("and ").append(timeFilterStr).append(">= ? ");
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            authSql.append("and fcheck_status = '1' ");
        }
        authSql.append("group by forg_id ,finvoice_type order by forg_id ,finvoice_type");
        Object[] authParam = {dayEnd, dayStart};
        JSONArray authArray = DBUtils.queryJSONArray(authSql.toString(), authParam);
        // Each query row becomes two saved rows, one per parent category, with the invoice type id
        // as sub_category and the amount in category_amount.
        if (authArray.size() > 0) {
        	saveDataCount(dayStart, authArray, timeFilterStr, "input_tax_amount_deduct", "FINVOICE_TYPE", null, "DEDUCTED_AMOUNT");
        	saveDataCount(dayStart, authArray, timeFilterStr, "input_tax_amount_undeduct", "FINVOICE_TYPE", null, "UNDEDUCT_AMOUNT");
        }
    }
    
    private void countCollectTypeByOrg(String timeFilterStr, String showUncheckConfig, Date dayStart, Date dayEnd) {
        // Counts invoices per org and collect type, leaving out rows whose fcollect_type is a
        // single space; the collect type value becomes sub_category and the count becomes
        // category_sum.
        StringBuilder authSql = new StringBuilder();
        authSql.append("select t1.forg_id, t1.fcollect_type, count(t1.fserial_no) as collect_type_count from t_rim_invoice t1 where t1.fdelete = '1' and t1.fcollect_type != ' '");
        authSql.append("and t1.").append(timeFilterStr).append("< ? ");
        authSql.append("and t1.").append(timeFilterStr).append(">= ? ");
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            authSql.append("and t1.fcheck_status = '1' ");
        }
        authSql.append("group by t1.forg_id, t1.fcollect_type order by t1.forg_id, t1.fcollect_type");
        Object[] authParam = {dayEnd, dayStart};
        JSONArray authArray = DBUtils.queryJSONArray(authSql.toString(), authParam);
        if (authArray.size() > 0) {
            saveDataCount(dayStart, authArray, timeFilterStr, "input_collect_type", "FCOLLECT_TYPE", "COLLECT_TYPE_COUNT", null);
        }
    }
    

    /**
     * 进项税额分布
     */
    private void countInputTaxAmountByOrg(String timeFilterStr, String showUncheckConfig, Date dayStart, Date dayEnd) {
        // 增值税发票
        StringBuilder authSql = new StringBuilder();
        // Builds one row per org with nine conditional sums of feffective_tax_amount, each limited
        // to its own set of invoice types. Eight of them require deduction purpose 1 with
        // authentication flag 2 or 3, and the agricultural sum also requires fspecial_type_mark 4
        // or 13. The transport sum requires ftransport_deduction = '1' instead. The outer IN list
        // bounds which invoices any sum can see.
        authSql.append("select t1.forg_id, ");
        authSql.append("sum(case when t1.finvoice_type in (961639304377984000, 961640097369875456, 1376129725579325440) and t1.fdeduction_purpose = '1' ");
        authSql.append("and t1.fauthenticate_flag  in ('2', '3') then t1.feffective_tax_amount else 0 end) as vat_tax_amount, ");
        // 农产品
        authSql.append("sum(case when t1.finvoice_type in (1376129501813207040, 961639799666521088, 961634333825754112) ");
        authSql.append("and t1.fspecial_type_mark in ('4', '13') and t1.fdeduction_purpose = '1' and t1.fauthenticate_flag  in ('2', '3') then t1.feffective_tax_amount else 0 end) as agric_tax_amount,");
        // 运输抵扣
        authSql.append("sum(case when t1.finvoice_type in (961634333825754112, 961640926684439552, 961641064953820160, 961642651029877760, 961642939052733440,1376129501813207040,1064297140039193600) ");
        authSql.append("and t1.ftransport_deduction = '1' then t1.feffective_tax_amount else 0 end) as trans_tax_amount, ");
        // 通行费
        authSql.append("sum(case when t1.finvoice_type in (961642468384760832, 2329887806995941376) ");
        authSql.append("and t1.fdeduction_purpose = '1' and t1.fauthenticate_flag in ('2','3') then t1.feffective_tax_amount else 0 end) as toll_tax_amount, ");
        // 二手车发票
        authSql.append("sum(case when t1.finvoice_type in (961641829533496320, 2236268408490588160) ");
        authSql.append("and t1.fdeduction_purpose = '1' and t1.fauthenticate_flag in ('2','3') then t1.feffective_tax_amount else 0 end) as motor_tax_amount, ");
        // 电子客票
        authSql.append("sum(case when t1.finvoice_type = 1715266493832248320 ");
        authSql.append("and t1.fdeduction_purpose = '1' and t1.fauthenticate_flag in ('2','3') then t1.feffective_tax_amount else 0 end) as airele_tax_amount, ");
        // 火车票电子
        authSql.append("sum(case when t1.finvoice_type = 1715267177252499456 ");
        authSql.append("and t1.fdeduction_purpose = '1' and t1.fauthenticate_flag in ('2','3') then t1.feffective_tax_amount else 0 end) as trainele_tax_amount, ");
        //代扣代缴
        authSql.append("sum(case when t1.finvoice_type = 1976201167029761024 ");
        authSql.append("and t1.fdeduction_purpose = '1' and t1.fauthenticate_flag in ('2','3') then t1.feffective_tax_amount else 0 end) as withholding_tax_amount, ");
        //海关缴款书
        authSql.append("sum(case when t1.finvoice_type = 961643098478273536 ");
        authSql.append("and t1.fdeduction_purpose = '1' and t1.fauthenticate_flag in ('2','3') then t1.feffective_tax_amount else 0 end) as hgjks_tax_amount from t_rim_invoice t1 ");
        authSql.append("where t1.fdelete = '1' and finvoice_type in (1064297140039193600, 1715267177252499456, 2236268408490588160, 961640926684439552, 961641064953820160, 961642651029877760, 1376129501813207040, 961639799666521088, 961642939052733440, 961634333825754112, 961639304377984000, 961642468384760832, 2329887806995941376, 961641829533496320, 961643098478273536, 1715266493832248320, 1976201167029761024, 1376129725579325440, 961640097369875456)");
        authSql.append("and t1.").append(timeFilterStr).append("< ? ");
        authSql.append("and t1.").append(timeFilterStr).append(">= ? ");
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            authSql.append("and t1.fcheck_status = '1' ");
        }
        authSql.append("group by t1.forg_id order by t1.forg_id");
        Object[] authParam = {dayEnd, dayStart};
        JSONArray authArray = DBUtils.queryJSONArray(authSql.toString(), authParam);
        if (authArray.size() > 0) {
            // Each column becomes its own saved row under input_tax_amount, so one query row
            // yields nine rows. The lowercase subKey is the sub_category label used whenever the
            // row holds nothing under that key, and the upper-case valueKey2 selects the amount.
            saveDataCount(dayStart, authArray, timeFilterStr, "input_tax_amount", "vat_tax_amount", null, "VAT_TAX_AMOUNT");
            saveDataCount(dayStart, authArray, timeFilterStr, "input_tax_amount", "trans_tax_amount", null, "TRANS_TAX_AMOUNT");
            saveDataCount(dayStart, authArray, timeFilterStr, "input_tax_amount", "agric_tax_amount", null, "AGRIC_TAX_AMOUNT");
            saveDataCount(dayStart, authArray, timeFilterStr, "input_tax_amount", "airele_tax_amount", null, "AIRELE_TAX_AMOUNT");
            saveDataCount(dayStart, authArray, timeFilterStr, "input_tax_amount", "trainele_tax_amount", null, "TRAINELE_TAX_AMOUNT");
            saveDataCount(dayStart, authArray, timeFilterStr, "input_tax_amount", "toll_tax_amount", null, "TOLL_TAX_AMOUNT");
            saveDataCount(dayStart, authArray, timeFilterStr, "input_tax_amount", "motor_tax_amount", null, "MOTOR_TAX_AMOUNT");
            saveDataCount(dayStart, authArray, timeFilterStr, "input_tax_amount", "hgjks_tax_amount", null, "HGJKS_TAX_AMOUNT");
            saveDataCount(dayStart, authArray, timeFilterStr, "input_tax_amount", "withholding_tax_amount", null, "WITHHOLDING_TAX_AMOUNT");
        }
    }

    /**
     * 使用状态分布
     */
    private void countExpenseStatusByOrg(String timeFilterStr, String showUncheckConfig, Date dayStart, Date dayEnd) {
        // Counts invoices per org and fexpense_status. A status value missing from the row would
        // make saveDataCount store the literal FEXPENSE_STATUS as sub_category.
        StringBuilder authSql = new StringBuilder();
        authSql.append("select tri.forg_id, tri.fexpense_status, count(tri.fserial_no) as status_count from t_rim_invoice tri where tri.fdelete = '1'");
        authSql.append("and tri.").append(timeFilterStr).append("< ? ");
        authSql.append("and tri.").append(timeFilterStr).append(">= ? ");
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            authSql.append("and tri.fcheck_status = '1' ");
        }
        authSql.append("group by tri.forg_id, tri.fexpense_status order by tri.forg_id, tri.fexpense_status");
        Object[] authParam = {dayEnd, dayStart};
        JSONArray authArray = DBUtils.queryJSONArray(authSql.toString(), authParam);
        if (authArray.size() > 0) {
            saveDataCount(dayStart, authArray, timeFilterStr, "expense_status_count", "FEXPENSE_STATUS", "STATUS_COUNT", null);
        }
    }
    

    /**
     * 种类分布
     */
    private void countInvoiceTypeByOrg(String timeFilterStr, String showUncheckConfig, Date dayStart, Date dayEnd) {
        // Same shape as the status count but grouped by finvoice_type with no type filter, so each
        // invoice type present in the window gets its own row per org.
        StringBuilder authSql = new StringBuilder();
        authSql.append("select tri.forg_id, tri.finvoice_type, count(tri.fserial_no) as type_count from t_rim_invoice tri where tri.fdelete = '1'");
        authSql.append("and tri.").append(timeFilterStr).append("< ? ");
        authSql.append("and tri.").append(timeFilterStr).append(">= ? ");
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            authSql.append("and tri.fcheck_status = '1' ");
        }
        authSql.append("group by tri.forg_id, tri.finvoice_type order by tri.forg_id, tri.finvoice_type");
        Object[] authParam = {dayEnd, dayStart};
        JSONArray authArray = DBUtils.queryJSONArray(authSql.toString(), authParam);
        if (authArray.size() > 0) {
            saveDataCount(dayStart, authArray, timeFilterStr, "invoice_type_count", "FINVOICE_TYPE", "TYPE_COUNT", null);
        }
    }
    

    /**
     * 累计已抵扣税额
     */
    private void countTaxAmountByOrg(String timeFilterStr, String showUncheckConfig, Date dayStart, Date dayEnd) {
        // Per org, adds the transport-deduction sum of feffective_tax_amount to the sum for
        // invoices authenticated with flag 2 or 3 for deduction purpose 1, and returns the total
        // as tax_amount_sum.
        StringBuilder authSql = new StringBuilder();
        authSql.append("select t1.forg_id, ");
        // 运输抵扣
        authSql.append("sum(case when t1.finvoice_type in (961634333825754112, 1376129501813207040,961640926684439552, 961641064953820160, 961642651029877760, 961642939052733440, 1064297140039193600) ");
        authSql.append("and t1.ftransport_deduction = '1' then t1.feffective_tax_amount else 0 end) +");
        // 勾选认证抵扣
        authSql.append("sum(case when t1.finvoice_type in (1715267177252499456, 961639799666521088, 1976201167029761024, 1376129501813207040, 961634333825754112, 2329887806995941376, 1715266493832248320, 2236268408490588160, 2244330301583007744, 961640097369875456, 961639304377984000, 961642468384760832, 961641829533496320, 961643098478273536, 1376129725579325440, 961634333825754112, 1376129501813207040) ");
        authSql.append("and t1.fdeduction_purpose = '1' and t1.fauthenticate_flag  in ('2', '3') ");
        authSql.append("then t1.feffective_tax_amount else 0 end) as tax_amount_sum ");
        authSql.append("from t_rim_invoice t1 where t1.fdelete = '1'");
        authSql.append("and finvoice_type in (1064297140039193600, 961639799666521088, 1976201167029761024, 1715266493832248320, 1715267177252499456, 2329887806995941376, 961640926684439552, 2236268408490588160, 2244330301583007744, 961641064953820160, 961642651029877760, 961642939052733440, 961634333825754112, 961639304377984000, 961642468384760832, 961641829533496320, 961643098478273536, 1376129725579325440, 961640097369875456, 1376129501813207040)");
        authSql.append("and t1.").append(timeFilterStr).append("< ? ");
        authSql.append("and t1.").append(timeFilterStr).append(">= ? ");
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            authSql.append("and t1.fcheck_status = '1' ");
        }
        authSql.append("group by t1.forg_id order by t1.forg_id");
        Object[] authParam = {dayEnd, dayStart};
        JSONArray authArray = DBUtils.queryJSONArray(authSql.toString(), authParam);
        if (authArray.size() > 0) {
            // total_tax_amount_sum is not a selected column, so saveDataCount writes it as the
            // literal sub_category label, with TAX_AMOUNT_SUM as the amount.
            saveDataCount(dayStart, authArray, timeFilterStr, "invoice_base_data", "total_tax_amount_sum", null, "TAX_AMOUNT_SUM");
        }
    }

    /**
     * 累计附件数
     */
    private void countAttachSumByOrg(String timeFilterStr, String showUncheckConfig, Date dayStart, Date dayEnd) {
        // Counts distinct attachment ids linked to invoices through t_rim_attach_relation with
        // frelation_type '3' and frelation_id equal to the invoice serial number. An attachment
        // shared by two invoices of the same org counts once for that org.
        StringBuilder authSql2 = new StringBuilder("select t2.forg_id as org_id,count(distinct t1.fattach_id) as attach_num from t_rim_attach_relation t1 , t_rim_invoice t2 where t2.fdelete = '1' and t1.frelation_id  = t2.fserial_no and t1.frelation_type = '3' ");
        authSql2.append("and t2.").append(timeFilterStr).append("< ? ");
        authSql2.append("and t2.").append(timeFilterStr).append(">= ? ");
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            authSql2.append("and t2.fcheck_status = '1' ");
        }
        authSql2.append("group by t2.forg_id order by t2.forg_id");
        Object[] authParam2 = {dayEnd, dayStart};
        JSONArray authArray2 = DBUtils.queryJSONArray(authSql2.toString(), authParam2);
        // Totals go into a JSONObject keyed by the org id as a string. The query groups by org, so
        // each key arrives once; the addition only applies if a key repeats.
        JSONObject result = new JSONObject();
        for (int i = 0; i < authArray2.size(); i++) {
            JSONObject object = authArray2.getJSONObject(i);
            String org_id = object.getString("ORG_ID");
            int attach_num = object.getInteger("ATTACH_NUM");
            if (result.containsKey(org_id)) {
                int temp = result.getInteger(org_id);
                attach_num = attach_num + temp;
            }
            result.put(org_id, attach_num);
        }
        if (!result.isEmpty()) {
            Iterator<String> iterator = result.keySet().iterator();
            // The array is sized to the number of distinct orgs and every slot is filled in the
            // loop, so it is saved whole. Here org is set from the string id, not from a Long as
            // in the other savers.
            DynamicObject[] saveObjects = new DynamicObject[result.keySet().size()];
            int index = 0;
            while (iterator.hasNext()) {
                String org_id = iterator.next();
                int attach_num = result.getInteger(org_id);
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_idb_detail");
                dynamicObject.set("org", org_id);
                dynamicObject.set("deal_time", dayStart);
                dynamicObject.set("query_type", timeFilterStr);
                dynamicObject.set("parent_category", "invoice_base_data");
                dynamicObject.set("sub_category", "attach_sum");
                dynamicObject.set("category_sum", attach_num);
                saveObjects[index++] = dynamicObject;
            }
            SaveServiceHelper.save(saveObjects);
        }
    }
    
    /**
     * 累计发票
     */
    private void countInvoiceByOrg(String timeFilterStr, String showUncheckConfig, Date dayStart, Date dayEnd) {
    	// 增值税发票统计
        QFilter vatFilter = new QFilter("group","=",961630767417451520L);
        QFilter sysFilter = new QFilter("issystem", "=", "1");
        DynamicObjectCollection vatTypeCollection = QueryServiceHelper.query("bd_invoicetype",
        		"id",
        		new QFilter[]{vatFilter, sysFilter});
        // Built-in id list that is used when the bd_invoicetype query returns no rows.
        String vatType = "1715266493832248320, 1715267177252499456, 2236268408490588160, 2244330301583007744, " +
                    "961634333825754112, 961639304377984000, 961639799666521088, 961640097369875456, 961640365939504128, 961642468384760832, 961641829533496320, 961641980209718272, 1376129725579325440, 1376129501813207040";
    	if (!CollectionUtils.isEmpty(vatTypeCollection)) {
    		StringBuilder sb = new StringBuilder();
        	for (DynamicObject type : vatTypeCollection) {
        		sb.append(type.getString("id")).append(",");
        	}
	        // The ids are joined into a comma list for the SQL text with the trailing comma
	        // removed. The collection is non-empty here, so sb always has content and the fallback
	        // list is replaced.
	        if (sb.length() > 0) {
	        	vatType = sb.substring(0, sb.length() - 1);
	        }
    	}
    	
        StringBuilder authSql = new StringBuilder();
        authSql.append("select tri.forg_id, ");
        authSql.append("count(tri.fserial_no) as invoice_num, ");
        // For rows with a non-null type, each invoice falls into exactly one of the two CASE sums,
        // so vat_count plus un_vat_count equals invoice_num. Example: 10 invoices, 7 of them of
        // listed types, give 7 and 3.
        authSql.append("sum(case when tri.finvoice_type in (");
        authSql.append(vatType);
        authSql.append(") then 1 else 0 end) as vat_count, ");
        authSql.append("sum(case when tri.finvoice_type not in (");
        authSql.append(vatType);
        authSql.append(") then 1 else 0 end) as un_vat_count, ");
        authSql.append("sum(tri.ftotal_amount) as amount_sum from t_rim_invoice tri where tri.fdelete = '1' ");
        authSql.append("and tri.").append(timeFilterStr).append("< ? ");
        authSql.append("and tri.").append(timeFilterStr).append(">= ? ");
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            authSql.append("and tri.fcheck_status = '1' ");
        }
        authSql.append("group by tri.forg_id order by tri.forg_id");
        Object[] authParam = {dayEnd, dayStart};
        JSONArray authArray = DBUtils.queryJSONArray(authSql.toString(), authParam);
        if (authArray.size() > 0) {
            // Four rows per org under invoice_base_data: three counts in category_sum and the
            // amount sum in category_amount, each with its label as sub_category.
            saveDataCount(dayStart, authArray, timeFilterStr, "invoice_base_data", "invoice_sum", "INVOICE_NUM", null);
            saveDataCount(dayStart, authArray, timeFilterStr, "invoice_base_data", "vat_sum", "VAT_COUNT", null);
            saveDataCount(dayStart, authArray, timeFilterStr, "invoice_base_data", "un_vat_sum", "UN_VAT_COUNT", null);
            saveDataCount(dayStart, authArray, timeFilterStr, "invoice_base_data", "total_amount_sum", null, "AMOUNT_SUM");
        }
    }

    /**
     * Turns each query row into one rim_idb_detail row and saves them in one batch. sub_category
     * takes the row's value under subKey, or subKey itself when that value is missing, so a caller
     * can pass either a grouping column such as FINVOICE_TYPE or a fixed label. valueKey1 fills
     * the integer category_sum and valueKey2 the decimal category_amount, and a null key leaves
     * that field unset. Every caller checks that authArray is non-empty first.
     */
    private void saveDataCount(Date dayStart, JSONArray authArray, String timeFilterStr, String parentKey,
                               String subKey, String valueKey1, String valueKey2) {
        DynamicObject[] saveObjects = new DynamicObject[authArray.size()];
        for (int i = 0; i < authArray.size(); i++) {
            JSONObject result = authArray.getJSONObject(i);
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_idb_detail");
            // Each query passed here selects forg_id, which supplies FORG_ID for the org field.
            dynamicObject.set("org", result.getLong("FORG_ID"));
            dynamicObject.set("deal_time", dayStart);
            dynamicObject.set("query_type", timeFilterStr);
            dynamicObject.set("parent_category", parentKey);
            if (result.get(subKey)==null) {
                dynamicObject.set("sub_category", subKey);
            } else {
                dynamicObject.set("sub_category", result.get(subKey));
            }
            if (valueKey1 != null) {
                dynamicObject.set("category_sum", result.getInteger(valueKey1));
            }
            if (valueKey2 != null) {
                dynamicObject.set("category_amount", result.getBigDecimal(valueKey2));
            }
            saveObjects[i] = dynamicObject;
        }
        SaveServiceHelper.save(saveObjects);
    }
    

}
