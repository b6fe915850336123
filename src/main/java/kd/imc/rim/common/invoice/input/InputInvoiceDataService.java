/*
 * Records which statistics days of the input invoice dashboard must be recomputed. Keys are first
 * gathered in the instance's buffer, per invoice through createParam or per day range through
 * init. saveParam then writes the keys not yet stored as rim_idb_task rows and empties the buffer,
 * so one instance collects a batch and then saves it. The dashboard job reads the pending rows
 * with queryTaskParam and afterwards removes one column's days with deleteTaskParam.
 */
package kd.imc.rim.common.invoice.input;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 进项数据看板的重算任务：发票的归属改变时，记下它影响的统计日（按采集时间、开票日期、认证时间三种口径），
 * 看板定时任务按这些任务参数重算当天的统计，算完删除。任务参数存于 rim_idb_task（data_date 日期文本，query_type 口径）。
 */
public class InputInvoiceDataService {

    public static final String TASK_ENTITY = "rim_idb_task";

    /** 口径：发票主表的日期字段及看板按它统计时的列名 */
    private static final String[][] DATE_TYPES = {{"createtime", "fcreatetime"}, {"invoice_date", "finvoice_date"},
            {"authenticate_time", "fauthenticate_time"}};

    /** 待保存的任务参数：口径 + "|" + 日期 */
    private final Set<String> params = new LinkedHashSet<>(8);

    public InputInvoiceDataService() {
    }

    /**
     * 记下发票（rim_invoice 数据）各口径日期所在的统计日，saveParam 时保存
     */
    public void createParam(DynamicObject invoice) {
        for (String[] type : DATE_TYPES) {
            // An invoice lacking one of the date properties, or holding null there, yields no key
            // for that column, while the other columns still count.
            Date value = invoice.containsProperty(type[0]) ? invoice.getDate(type[0]) : null;
            if (value != null) {
                // The set drops repeats, so several invoices dated the same day add one key per
                // column.
                params.add(type[1] + "|" + DateUtils.format(value));
            }
        }
    }

    /**
     * 时间段内每一天三种口径都要统计（定时任务每天把前一天加入）
     */
    public void init(Date start, Date end) {
        if (start == null || end == null) {
            return;
        }
        // Starts at the day start of start and steps one day while the day is not after end, so
        // end's day counts once end is at or past its midnight; e.g. start at noon of one day and
        // end at midnight two days later gives three days and nine keys.
        for (Date day = DateUtils.getDayStart(start); !day.after(end); day = DateUtils.addDay(day, 1)) {
            for (String[] type : DATE_TYPES) {
                params.add(type[1] + "|" + DateUtils.format(day));
            }
        }
        // Saving here also writes any keys recorded earlier by createParam on this instance.
        saveParam();
    }

    /**
     * 保存记下的任务参数，已有的同口径同日期参数不重复保存
     */
    public void saveParam() {
        List<DynamicObject> rows = new ArrayList<>(params.size());
        for (String param : params) {
            // The bar is a regex metacharacter, hence the escape; p[0] is the column name and p[1]
            // the day text.
            String[] p = param.split("\\|");
            QFilter same = new QFilter("query_type", "=", p[0]).and("data_date", "=", p[1]);
            // One existence query per key, so a pair already waiting in the table is not stored
            // twice.
            if (!QueryServiceHelper.exists(TASK_ENTITY, new QFilter[]{same})) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(TASK_ENTITY);
                row.set("query_type", p[0]);
                row.set("data_date", p[1]);
                row.set("create_time", new Date());
                rows.add(row);
            }
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
        // The buffer is cleared even when nothing new was stored, so a later call starts empty.
        params.clear();
    }

    /**
     * 待统计的任务参数 [{dataDate: yyyy-MM-dd, queryType}]，按日期先后
     */
    public List<JSONObject> queryTaskParam() {
        List<JSONObject> list = new ArrayList<>(8);
        // With no filter every pending row is returned, ordered by the day text.
        for (DynamicObject row : QueryServiceHelper.query(TASK_ENTITY, "data_date,query_type", null, "data_date")) {
            JSONObject param = new JSONObject();
            param.put("dataDate", row.getString("data_date"));
            param.put("queryType", row.getString("query_type"));
            list.add(param);
        }
        return list;
    }

    /**
     * 删除该口径在 [start, end] 内各日的任务参数。统计按日重算所有组织，任务参数不分组织，orgId 不参与筛选
     */
    public void deleteTaskParam(String queryType, Date start, Date end, long orgId) {
        if (start == null || end == null) {
            return;
        }
        List<String> days = new ArrayList<>(4);
        // Uses the same day walk as init, so the days removed match the keys init creates for that
        // range.
        for (Date day = DateUtils.getDayStart(start); !day.after(end); day = DateUtils.addDay(day, 1)) {
            days.add(DateUtils.format(day));
        }
        DeleteServiceHelper.delete(TASK_ENTITY, new QFilter[]{new QFilter("query_type", "=", queryType), new QFilter("data_date", "in", days)});
    }
}
