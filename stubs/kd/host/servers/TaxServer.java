// Stand-in for the outside servers (not the real ones): the tax platform behind the invoice cloud that the deduction and
// download services reach (login, tax period, selection, statistics, downloads, recording, agricultural confirmation).
// Calls must carry an access_token the invoice cloud replacement issued. Data: the scenario's "servers"."tax":
//   {"invoices": {"<buyer taxNo>": [{invoiceCode, invoiceNo, invoiceType, invoiceDate "yyyy-MM-dd", salerTaxNo, salerName,
//                 invoiceAmount, totalTaxAmount, invoiceStatus, riskLevel, agric,                the invoices issued to each tax no
//                 authenticateFlag, deductionPurpose, taxPeriod "yyyyMM" (when already selected on the tax site)}]},
//    "taxPeriods": {"<taxNo>": "yyyyMM"},                                               current period (default: this month)
//    "accounts": {"<taxNo>": {"sms": true, "locked": true, "confirmSecret": "..."}}}
// It keeps, per run, what it is sent: selections per tax no (with their period), statistics per tax no and period,
// tasks, download batches, recorded and agricultural states, and answers from them.
package kd.host.servers;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.host.OutsideServer;

/**
 * Answers the tax platform's endpoints, all registered in the static block through on(), which
 * holds a class-wide lock, rejects calls without a client token that InvoiceCloudServer knows or
 * without a taxNo, and then passes the request body and the scenario's tax object to a handler.
 * What calls change is kept under tax._state, which state() builds on first use; it starts
 * invoices given with a non-zero authenticateFlag as already selected. A period's statistic moves
 * from status 0 to 1 on create, which stops further selecting and any change of the current
 * period, and to 2 on confirm, which sets authenticateFlag 2 on that period's selections. Invoice
 * rows in answers come from withState, which lays the selection, recorded and agricultural state
 * over the issued invoice.
 */
public final class TaxServer {
    public static final String NAME = "tax";
    private static final String[] SELECTION_FIELDS = {"authenticateFlag", "deductionPurpose", "notDeductibleType", "taxPeriod",
        "selectTime", "effectiveTaxAmount"};

    static {
        on("/tax/login", TaxServer::login);
        on("/tax/period/query", (req, tax) -> InvoiceCloudServer.ok(period(req, tax)));
        on("/tax/period/change", TaxServer::changePeriod);
        on("/tax/select", TaxServer::select);
        on("/tax/task/query", TaxServer::task);
        on("/tax/statistic/query", (req, tax) -> statisticOf(tax, req.getString("taxNo"), periodOf(req, tax)));
        on("/tax/statistic/history", TaxServer::history);
        on("/tax/statistic/drawback", (req, tax) -> {
            JSONObject data = new JSONObject(true);
            data.put("taxPeriod", periodOf(req, tax));
            data.put("tjInfoArr", sum(tax, req.getString("taxNo"), periodOf(req, tax), "3"));
            return InvoiceCloudServer.ok(data);
        });
        on("/tax/statistic/create", TaxServer::createStatistic);
        on("/tax/statistic/confirm", TaxServer::confirmStatistic);
        on("/tax/select/down", TaxServer::stateDown);
        on("/tax/down/apply", TaxServer::applyBatch);
        on("/tax/down/batch/status", TaxServer::batchStatus);
        on("/tax/down/batch/invoices", TaxServer::batchInvoices);
        on("/tax/invoice/status", (req, tax) -> {
            JSONArray rows = new JSONArray();
            for (Object o : array(req, "invoices")) {
                JSONObject asked = (JSONObject) o;
                JSONObject issued = issued(tax, req.getString("taxNo"), asked.getString("invoiceCode"), asked.getString("invoiceNo"));
                JSONObject row = issued == null ? new JSONObject(true) : withState(tax, req.getString("taxNo"), issued);
                row.put("invoiceCode", asked.getString("invoiceCode"));
                row.put("invoiceNo", asked.getString("invoiceNo"));
                row.put("exist", issued == null ? "0" : "1");
                rows.add(row);
            }
            return InvoiceCloudServer.ok(listOf("invoices", rows));
        });
        on("/tax/risk", (req, tax) -> {
            JSONArray rows = new JSONArray();
            for (Object o : issuedTo(tax, req.getString("taxNo"))) {
                JSONObject issued = (JSONObject) o;
                if (issued.getString("riskLevel") != null) {
                    JSONObject row = new JSONObject(true);
                    row.put("invoiceCode", issued.getString("invoiceCode"));
                    row.put("invoiceNo", issued.getString("invoiceNo"));
                    row.put("riskLevel", issued.getString("riskLevel"));
                    rows.add(row);
                }
            }
            return InvoiceCloudServer.ok(listOf("invoices", rows));
        });
        on("/tax/recorded", TaxServer::recorded);
        on("/tax/recorded/query", (req, tax) -> {
            JSONArray rows = new JSONArray();
            for (Object o : array(req, "invoices")) {
                JSONObject asked = (JSONObject) o;
                JSONObject row = new JSONObject(true);
                row.put("serialNo", asked.getString("serialNo"));
                row.put("recordedStatus", "1".equals(map(tax, "recorded", req.getString("taxNo")).getString(key(asked))) ? "1" : "0");
                rows.add(row);
            }
            return InvoiceCloudServer.ok(listOf("invoices", rows));
        });
        on("/tax/agric/confirm", (req, tax) -> perInvoice(req, tax, (asked, issued) -> {
            if (!issued.getBooleanValue("agric")) {
                return "非农产品发票";
            }
            map(tax, "agric", req.getString("taxNo")).put(key(asked), "2");
            return null;
        }));
    }

    private TaxServer() {
    }

    /** touched by Servers.start so the endpoints are registered */
    public static void register() {
        // the static block registers the endpoints
    }

    private static void on(String path, BiFunction<JSONObject, JSONObject, Object> answer) {
        OutsideServer.endpoint(path, (req, data) -> {
            synchronized (TaxServer.class) {
                if (InvoiceCloudServer.clientOf(req, data) == null) {
                    return OutsideServer.fail("A0220", "access_token无效");
                }
                JSONObject tax = data.getJSONObject(NAME);
                if (tax == null) {
                    tax = new JSONObject();
                    data.put(NAME, tax);
                }
                JSONObject body = req.json();
                if (body.getString("taxNo") == null || body.getString("taxNo").isEmpty()) {
                    return OutsideServer.fail("1001", "税号不能为空");
                }
                return answer.apply(body, tax);
            }
        });
    }

    // ---- login and tax period ----

    private static Object login(JSONObject req, JSONObject tax) {
        String taxNo = req.getString("taxNo");
        JSONObject account = child(tax, "accounts").getJSONObject(taxNo);
        if (account != null && account.getBooleanValue("locked")) {
            return OutsideServer.fail("2001", "电子税局账号已锁定");
        }
        JSONObject data = new JSONObject(true);
        data.put("taxNo", taxNo);
        if (account != null && account.getBooleanValue("sms")) {
            data.put("needLogin", "1");
            data.put("loginType", "sms");
        } else {
            data.put("loginStatus", "1");
        }
        return InvoiceCloudServer.ok(data);
    }

    private static JSONObject period(JSONObject req, JSONObject tax) {
        String taxNo = req.getString("taxNo");
        String current = current(tax, taxNo);
        JSONObject data = new JSONObject(true);
        data.put("taxNo", taxNo);
        data.put("taxPeriod", current);
        data.put("statisticStatus", statistic(tax, taxNo, current).getString("status"));
        return data;
    }

    private static Object changePeriod(JSONObject req, JSONObject tax) {
        String taxNo = req.getString("taxNo");
        String period = req.getString("taxPeriod");
        if (period == null || !period.matches("\\d{4}(0[1-9]|1[0-2])")) {
            return OutsideServer.fail("1002", "税款所属期格式错误");
        }
        if ("1".equals(statistic(tax, taxNo, current(tax, taxNo)).getString("status"))) {
            return OutsideServer.fail("2002", "当期统计表已生成未确认，不能切换所属期");
        }
        child(state(tax), "periods").put(taxNo, period);
        JSONObject data = new JSONObject(true);
        data.put("taxPeriod", period);
        return InvoiceCloudServer.ok(data);
    }

    // ---- selection ----

    private static Object select(JSONObject req, JSONObject tax) {
        String taxNo = req.getString("taxNo");
        String period = periodOf(req, tax);
        String status = statistic(tax, taxNo, period).getString("status");
        if (!"0".equals(status)) {
            return OutsideServer.fail("2003", "所属期" + period + "统计表已生成，不能勾选");
        }
        boolean cancel = "0".equals(req.getString("selectType"));
        String purpose = req.getString("deductionPurpose") == null ? "1" : req.getString("deductionPurpose");
        JSONObject selections = map(tax, "selections", taxNo);
        JSONArray results = new JSONArray();
        for (Object o : array(req, "invoices")) {
            JSONObject asked = (JSONObject) o;
            JSONObject issued = issued(tax, taxNo, asked.getString("invoiceCode"), asked.getString("invoiceNo"));
            JSONObject selected = selections.getJSONObject(key(asked));
            String error = null;
            if (issued == null) {
                error = "税局查无此发票";
            } else if (cancel) {
                if (selected == null || !period.equals(selected.getString("taxPeriod"))) {
                    error = "发票未在所属期" + period + "勾选";
                } else {
                    selections.remove(key(asked));
                }
            } else if (selected != null) {
                error = "发票已勾选";
            } else if (!"0".equals(issued.getString("invoiceStatus") == null ? "0" : issued.getString("invoiceStatus"))) {
                error = "发票状态不是正常";
            } else if (issued.getString("invoiceDate").replace("-", "").substring(0, 6).compareTo(period) > 0) {
                error = "开票日期晚于所属期";
            } else {
                JSONObject selection = new JSONObject(true);
                selection.put("authenticateFlag", "1");
                selection.put("deductionPurpose", purpose);
                selection.put("notDeductibleType", "2".equals(purpose) ? asked.getString("notDeductibleType") : "");
                selection.put("taxPeriod", period);
                selection.put("selectTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                BigDecimal effective = asked.getBigDecimal("effectiveTaxAmount");
                selection.put("effectiveTaxAmount", effective == null ? issued.getBigDecimal("totalTaxAmount") : effective);
                selections.put(key(asked), selection);
            }
            JSONObject row = issued == null ? new JSONObject(true) : withState(tax, taxNo, issued);
            row.put("invoiceCode", asked.getString("invoiceCode"));
            row.put("invoiceNo", asked.getString("invoiceNo"));
            row.put("selectResult", error == null ? "1" : "0");
            row.put("description", error == null ? "成功" : error);
            results.add(row);
        }
        JSONObject task = newTask(tax, req, "select", period);
        if (task.containsKey("invoices")) {
            task.getJSONArray("invoices").addAll(results);
        } else {
            task.put("invoices", results);
        }
        return InvoiceCloudServer.ok(task);
    }

    private static Object task(JSONObject req, JSONObject tax) {
        JSONObject task = child(state(tax), "tasks").getJSONObject(req.getString("taskNo"));
        if (task == null || !req.getString("taxNo").equals(task.getString("taxNo"))) {
            return OutsideServer.fail("2004", "任务不存在：" + req.getString("taskNo"));
        }
        return InvoiceCloudServer.ok(task);
    }

    private static Object stateDown(JSONObject req, JSONObject tax) {
        String taxNo = req.getString("taxNo");
        String period = periodOf(req, tax);
        JSONArray rows = new JSONArray();
        for (Object o : issuedTo(tax, taxNo)) {
            JSONObject row = withState(tax, taxNo, (JSONObject) o);
            String selectedIn = row.getString("taxPeriod");
            boolean open = selectedIn == null && row.getString("invoiceDate").replace("-", "").substring(0, 6).compareTo(period) <= 0;
            if (open || period.equals(selectedIn)) {
                rows.add(row);
            }
        }
        JSONObject task = newTask(tax, req, "down", period);
        task.put("invoices", rows);
        return InvoiceCloudServer.ok(task);
    }

    // ---- statistics ----

    private static Object statisticOf(JSONObject tax, String taxNo, String period) {
        JSONObject stat = statistic(tax, taxNo, period);
        JSONObject data = new JSONObject(true);
        data.put("taxPeriod", period);
        data.put("createTjbbStatus", stat.getString("status"));
        data.put("tjInfoArr", stat.containsKey("tjInfoArr") ? stat.getJSONArray("tjInfoArr") : sum(tax, taxNo, period, "1"));
        return InvoiceCloudServer.ok(data);
    }

    private static Object history(JSONObject req, JSONObject tax) {
        String period = req.getString("taxPeriod");
        if (period == null || period.compareTo(current(tax, req.getString("taxNo"))) >= 0) {
            return OutsideServer.fail("2005", "所属期" + period + "不是历史所属期");
        }
        return statisticOf(tax, req.getString("taxNo"), period);
    }

    private static Object createStatistic(JSONObject req, JSONObject tax) {
        String taxNo = req.getString("taxNo");
        String period = periodOf(req, tax);
        JSONObject stat = statistic(tax, taxNo, period);
        if (!"0".equals(stat.getString("status"))) {
            return OutsideServer.fail("2006", "所属期" + period + "统计表已生成");
        }
        stat.put("status", "1");
        stat.put("tjInfoArr", sum(tax, taxNo, period, "1"));
        JSONObject task = newTask(tax, req, "statisticCreate", period);
        task.put("tjbbStatus", "1");
        task.put("tjInfoArr", stat.getJSONArray("tjInfoArr"));
        return InvoiceCloudServer.ok(task);
    }

    private static Object confirmStatistic(JSONObject req, JSONObject tax) {
        String taxNo = req.getString("taxNo");
        String period = periodOf(req, tax);
        JSONObject stat = statistic(tax, taxNo, period);
        if (!"1".equals(stat.getString("status"))) {
            return OutsideServer.fail("2007", "所属期" + period + "未生成统计表或已确认");
        }
        JSONObject account = child(tax, "accounts").getJSONObject(taxNo);
        String secret = account == null ? null : account.getString("confirmSecret");
        if (secret != null && !secret.equals(req.getString("confirmSecret"))) {
            return OutsideServer.fail("2008", "确认密码错误");
        }
        stat.put("status", "2");
        for (Object o : map(tax, "selections", taxNo).values()) {
            JSONObject selection = (JSONObject) o;
            if (period.equals(selection.getString("taxPeriod"))) {
                selection.put("authenticateFlag", "2");
            }
        }
        JSONObject task = newTask(tax, req, "statisticConfirm", period);
        task.put("tjbbStatus", "2");
        return InvoiceCloudServer.ok(task);
    }

    /** selections of a period with the purpose, summed per invoice type */
    private static JSONArray sum(JSONObject tax, String taxNo, String period, String purpose) {
        Map<String, JSONObject> byType = new LinkedHashMap<>();
        JSONObject selections = map(tax, "selections", taxNo);
        for (Object o : issuedTo(tax, taxNo)) {
            JSONObject issued = (JSONObject) o;
            JSONObject selection = selections.getJSONObject(key(issued));
            if (selection == null || !period.equals(selection.getString("taxPeriod")) || !purpose.equals(selection.getString("deductionPurpose"))) {
                continue;
            }
            JSONObject row = byType.computeIfAbsent(issued.getString("invoiceType"), type -> {
                JSONObject r = new JSONObject(true);
                r.put("invoiceType", type);
                r.put("deductibleNum", 0);
                r.put("deductibleAmount", BigDecimal.ZERO);
                r.put("deductibleTax", BigDecimal.ZERO);
                return r;
            });
            row.put("deductibleNum", row.getIntValue("deductibleNum") + 1);
            row.put("deductibleAmount", row.getBigDecimal("deductibleAmount").add(amount(issued, "invoiceAmount")));
            row.put("deductibleTax", row.getBigDecimal("deductibleTax").add(amount(selection, "effectiveTaxAmount")));
        }
        return new JSONArray(new java.util.ArrayList<>(byType.values()));
    }

    // ---- download batches ----

    private static Object applyBatch(JSONObject req, JSONObject tax) {
        String taxNo = req.getString("taxNo");
        String type = req.getString("downType") == null ? "in" : req.getString("downType");
        String start = req.getString("startDate");
        String end = req.getString("endDate");
        if (!"file".equals(type) && (start == null || end == null)) {
            return OutsideServer.fail("1003", "下载起止日期不能为空");
        }
        if (start != null && end != null && start.compareTo(end) > 0) {
            return OutsideServer.fail("1004", "开始日期不能晚于结束日期");
        }
        JSONArray rows = new JSONArray();
        if ("file".equals(type)) {
            for (Object o : array(req, "invoices")) {
                JSONObject asked = (JSONObject) o;
                JSONObject issued = issued(tax, taxNo, asked.getString("invoiceCode"), asked.getString("invoiceNo"));
                if (issued != null) {
                    rows.add(withState(tax, taxNo, issued));
                }
            }
        } else if ("out".equals(type)) {
            for (Map.Entry<String, Object> buyer : child(tax, "invoices").entrySet()) {
                for (Object o : (JSONArray) buyer.getValue()) {
                    JSONObject issued = (JSONObject) o;
                    if (taxNo.equals(issued.getString("salerTaxNo")) && inRange(issued, start, end)) {
                        JSONObject row = new JSONObject(true);
                        row.putAll(issued);
                        row.put("buyerTaxNo", buyer.getKey());
                        rows.add(row);
                    }
                }
            }
        } else {
            for (Object o : issuedTo(tax, taxNo)) {
                JSONObject issued = (JSONObject) o;
                if (inRange(issued, start, end) && (!"agric".equals(type) || issued.getBooleanValue("agric"))) {
                    rows.add(withState(tax, taxNo, issued));
                }
            }
        }
        JSONObject batches = child(state(tax), "batches");
        String batchNo = "B" + taxNo + "-" + (batches.size() + 1);
        JSONObject batch = new JSONObject(true);
        batch.put("taxNo", taxNo);
        batch.put("downType", type);
        batch.put("invoices", rows);
        batches.put(batchNo, batch);
        JSONObject data = new JSONObject(true);
        data.put("batchNo", batchNo);
        data.put("total", rows.size());
        return InvoiceCloudServer.ok(data);
    }

    private static Object batchStatus(JSONObject req, JSONObject tax) {
        JSONArray rows = new JSONArray();
        JSONObject batches = child(state(tax), "batches");
        for (Object o : array(req, "batchNos")) {
            JSONObject batch = batches.getJSONObject(String.valueOf(o));
            boolean known = batch != null && req.getString("taxNo").equals(batch.getString("taxNo"));
            JSONObject row = new JSONObject(true);
            row.put("batchNo", o);
            row.put("status", known ? "00" : "02");
            row.put("description", known ? "处理完成" : "批次不存在");
            rows.add(row);
        }
        return InvoiceCloudServer.ok(rows);
    }

    private static Object batchInvoices(JSONObject req, JSONObject tax) {
        JSONObject batch = child(state(tax), "batches").getJSONObject(req.getString("batchNo"));
        if (batch == null || !req.getString("taxNo").equals(batch.getString("taxNo"))) {
            return OutsideServer.fail("2010", "批次不存在：" + req.getString("batchNo"));
        }
        JSONArray all = batch.getJSONArray("invoices");
        int size = Math.max(1, req.getIntValue("pageSize"));
        int from = Math.max(0, (Math.max(1, req.getIntValue("pageNo")) - 1) * size);
        JSONObject data = new JSONObject(true);
        data.put("total", all.size());
        data.put("invoices", new JSONArray(all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()))));
        return InvoiceCloudServer.ok(data);
    }

    // ---- recording ----

    private static Object recorded(JSONObject req, JSONObject tax) {
        String operate = req.getString("operateType");
        JSONObject recorded = map(tax, "recorded", req.getString("taxNo"));
        return perInvoice(req, tax, (asked, issued) -> {
            boolean done = "1".equals(recorded.getString(key(asked)));
            if ("1".equals(operate) && done) {
                return "发票已入账";
            }
            if (!"1".equals(operate) && !done) {
                return "发票未入账";
            }
            recorded.put(key(asked), "3".equals(operate) ? "0" : "1");
            return null;
        });
    }

    /** runs check on each invoice issued to the tax no; answers [{serialNo, result, description}] */
    private static Object perInvoice(JSONObject req, JSONObject tax, BiFunction<JSONObject, JSONObject, String> check) {
        JSONArray rows = new JSONArray();
        for (Object o : array(req, "invoices")) {
            JSONObject asked = (JSONObject) o;
            JSONObject issued = issued(tax, req.getString("taxNo"), asked.getString("invoiceCode"), asked.getString("invoiceNo"));
            String error = issued == null ? "税局查无此发票" : check.apply(asked, issued);
            JSONObject row = new JSONObject(true);
            row.put("serialNo", asked.getString("serialNo"));
            row.put("result", error == null ? "1" : "0");
            row.put("description", error == null ? "成功" : error);
            rows.add(row);
        }
        return InvoiceCloudServer.ok(listOf("invoices", rows));
    }

    // ---- state ----

    /** the platform's state of this run; invoices given with an authenticateFlag start as selected (on the tax site) */
    private static JSONObject state(JSONObject tax) {
        if (tax.containsKey("_state")) {
            return tax.getJSONObject("_state");
        }
        JSONObject state = child(tax, "_state");
        for (Map.Entry<String, Object> buyer : child(tax, "invoices").entrySet()) {
            for (Object o : (JSONArray) buyer.getValue()) {
                JSONObject issued = (JSONObject) o;
                String flag = issued.getString("authenticateFlag");
                if (flag != null && !"0".equals(flag)) {
                    JSONObject selection = new JSONObject(true);
                    for (String name : SELECTION_FIELDS) {
                        selection.put(name, issued.get(name));
                    }
                    map(tax, "selections", buyer.getKey()).put(key(issued), selection);
                }
            }
        }
        return state;
    }

    private static JSONObject child(JSONObject parent, String name) {
        JSONObject child = parent.getJSONObject(name);
        if (child == null) {
            child = new JSONObject(true);
            parent.put(name, child);
        }
        return child;
    }

    private static JSONObject map(JSONObject tax, String kind, String taxNo) {
        return child(child(state(tax), kind), taxNo);
    }

    private static String current(JSONObject tax, String taxNo) {
        String changed = child(state(tax), "periods").getString(taxNo);
        if (changed != null) {
            return changed;
        }
        String given = child(tax, "taxPeriods").getString(taxNo);
        return given != null ? given : new SimpleDateFormat("yyyyMM").format(new Date());
    }

    private static String periodOf(JSONObject req, JSONObject tax) {
        String period = req.getString("taxPeriod");
        return period == null || period.isEmpty() ? current(tax, req.getString("taxNo")) : period;
    }

    private static JSONObject statistic(JSONObject tax, String taxNo, String period) {
        JSONObject stat = map(tax, "statistics", taxNo).getJSONObject(period);
        if (stat == null) {
            // a past period whose selections were confirmed on the tax site counts as confirmed
            boolean confirmed = false;
            for (Object o : map(tax, "selections", taxNo).values()) {
                JSONObject selection = (JSONObject) o;
                confirmed |= period.equals(selection.getString("taxPeriod")) && "2".equals(selection.getString("authenticateFlag"));
            }
            stat = new JSONObject(true);
            stat.put("status", confirmed && period.compareTo(current(tax, taxNo)) < 0 ? "2" : "0");
            map(tax, "statistics", taxNo).put(period, stat);
        }
        return stat;
    }

    /** a new task, or the task of the same number and type the caller sent before (several calls under one task) */
    private static JSONObject newTask(JSONObject tax, JSONObject req, String type, String period) {
        JSONObject tasks = child(state(tax), "tasks");
        String taskNo = req.getString("taskNo") == null || req.getString("taskNo").isEmpty() ? "T" + (tasks.size() + 1) : req.getString("taskNo");
        JSONObject known = tasks.getJSONObject(taskNo);
        if (known != null && type.equals(known.getString("taskType"))) {
            return known;
        }
        JSONObject task = new JSONObject(true);
        task.put("taskNo", taskNo);
        task.put("taxNo", req.getString("taxNo"));
        task.put("taskType", type);
        task.put("taskStatus", "2");
        task.put("taxPeriod", period);
        tasks.put(taskNo, task);
        return task;
    }

    private static JSONArray issuedTo(JSONObject tax, String taxNo) {
        JSONArray list = child(tax, "invoices").getJSONArray(taxNo);
        return list == null ? new JSONArray() : list;
    }

    private static JSONObject issued(JSONObject tax, String taxNo, String code, String no) {
        for (Object o : issuedTo(tax, taxNo)) {
            JSONObject issued = (JSONObject) o;
            if (key(issued).equals(key(code, no))) {
                return issued;
            }
        }
        return null;
    }

    /** an issued invoice with its selection, recorded and agricultural state on the platform */
    private static JSONObject withState(JSONObject tax, String taxNo, JSONObject issued) {
        JSONObject row = new JSONObject(true);
        row.putAll(issued);
        row.keySet().removeAll(java.util.Arrays.asList(SELECTION_FIELDS));
        row.put("buyerTaxNo", taxNo);
        JSONObject selection = map(tax, "selections", taxNo).getJSONObject(key(issued));
        if (selection == null) {
            row.put("authenticateFlag", "0");
        } else {
            row.putAll(selection);
        }
        if (issued.getBooleanValue("agric")) {
            String agric = map(tax, "agric", taxNo).getString(key(issued));
            row.put("agricHandleStatus", agric == null ? "0" : agric);
        }
        return row;
    }

    private static boolean inRange(JSONObject issued, String start, String end) {
        String date = issued.getString("invoiceDate");
        return (start == null || date.compareTo(start) >= 0) && (end == null || date.compareTo(end) <= 0);
    }

    private static String key(JSONObject invoice) {
        return key(invoice.getString("invoiceCode"), invoice.getString("invoiceNo"));
    }

    private static String key(String code, String no) {
        return (code == null ? "" : code) + "_" + no;
    }

    private static BigDecimal amount(JSONObject o, String name) {
        BigDecimal v = o.getBigDecimal(name);
        return v == null ? BigDecimal.ZERO : v;
    }

    private static JSONArray array(JSONObject req, String name) {
        JSONArray a = req.getJSONArray(name);
        return a == null ? new JSONArray() : a;
    }

    private static JSONObject listOf(String name, JSONArray rows) {
        JSONObject data = new JSONObject(true);
        data.put(name, rows);
        return data;
    }
}
