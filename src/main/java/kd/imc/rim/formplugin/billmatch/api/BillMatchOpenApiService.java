/*
 * Serves four outside operations on invoice matching: creating a match task, listing match
 * results, building a per-line match detail for one invoice, and cancelling matches. Each public
 * method returns a PARAM_NULL result for a null or empty map. Otherwise it turns the map into a
 * fastjson object and answers with a result map built by ResultContant. Results are read from
 * rim_bill_match_log or rim_bill_match_relation and then from rim_invoice. queryMatchDetail joins
 * relation rows to rim_instock_bill through the private queryBillInfo. The only state shared
 * between calls is the static logger and the string constants.
 */
package kd.imc.rim.formplugin.billmatch.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.billmatch.task.BillMatchReStartTask;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.formplugin.billmatch.opreate.BillMatchService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 业务描述：发票匹配对外提供服务
 *
 */
public class BillMatchOpenApiService {
    private static Log LOGGER = LogFactory.getLog(BillMatchOpenApiService.class);
    /**
     * Reported as "type" by queryMatchDetail when the invoice total_amount is greater than zero.
     */
    private static final String TYPE_380 = "380";
    /**
     * Reported as "type" by queryMatchDetail when total_amount is zero or negative.
     */
    private static final String TYPE_381 = "381";
    /**
     * discount_type value of an item line whose bill list is remembered, so that later lines can
     * reuse it.
     */
    private static final String DISCOUNTED_2 = "2";

    /**
     * discount_type value of an item line that takes the remembered bill list when it has no
     * matched bills of its own.
     */
    private static final String DISCOUNT_1 = "1";

    /**
     * 创建匹配任务
     */
    public Map<String, Object> createMatchTask(Map<String, Object> param) {
        // 对传入参数进行校验
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        // The map is serialized and parsed again so that the fastjson typed getters can be used on
        // the parameters.
        String json = SerializationUtils.toJsonString(param);
        JSONObject jsonObj = JSONObject.parseObject(json);
        BillMatchReStartTask task = new BillMatchReStartTask();
        // requiresNew runs task creation in its own transaction, apart from any transaction of the
        // caller.
        try (TXHandle h = TX.requiresNew()) {
            try {
                JSONObject result = task.createMatch(jsonObj);
                String taskNo = result.getString("taskNo");
                String errCode = result.getString("errCode");
                String errMsg = result.getString("errMsg");
                Map<String, String> data = new HashMap<String, String>(1);
                data.put("taskNo", taskNo);
                // An error result is returned only when both errCode and errMsg are non-empty; it
                // still carries the taskNo that was produced.
                if (StringUtils.isNotEmpty(errCode) && StringUtils.isNotEmpty(errMsg)) {
                    return ResultContant.createJSONObject(errCode, errMsg, data);
                }
                return ResultContant.createSuccessJSONObject(data);
            } catch (MsgException ex) {
                // A business exception returns its own code and message, and this branch does not
                // mark the handle for rollback.
                return ResultContant.createJSONObject(ex.getErrorCode(), ex.getMessage());
            } catch (Throwable e) {
                LOGGER.error("创建匹配任务失败", e);
                // Marking rollback before the handle closes discards whatever createMatch wrote;
                // the caller gets the fixed code 9999.
                h.markRollback();
                return ResultContant.createJSONObject("9999", ResManager.loadKDString("创建匹配任务失败", "BillMatchOpenApiService_0", "imc-rim-formplugin"));
            }
        }
    }

    /**
     * 查询匹配结果
     */
    public Map<String, Object> queryMatchResult(Map<String, Object> param) {
        // 对传入参数进行校验
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        LOGGER.info("查询匹配结果，请求参数：{}", param);
        // 将map转换成json对象
        String json = SerializationUtils.toJsonString(param);
        JSONObject jsonObj = JSONObject.parseObject(json);
        // A non-blank taskNo takes priority: the date range and paging parameters are then
        // ignored, and size stays 0.
        String taskNo = jsonObj.getString("taskNo");
        JSONArray data = new JSONArray();
        Set<String> serialNoSet = null;
        int size = 0;
        if (!StringUtils.isBlank(taskNo)) {
            QFilter qFilter = new QFilter("taskno", "=", taskNo);
            // A task can have several log rows; collecting into a set drops repeated serial
            // numbers.
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_bill_match_log", "id,serial_no", qFilter.toArray());
            if (CollectionUtils.isNotEmpty(collection)) {
                serialNoSet = collection.stream().map(t -> t.getString("serial_no")).collect(Collectors.toSet());
            }
        } else {
            Date startDate = null;
            Date endDate = null;
            try {
                // Any failure to parse either date ends the call with PARAM_ERROR before any query
                // runs.
                startDate = jsonObj.getDate("startDate");
                endDate = jsonObj.getDate("endDate");
            } catch (Exception e) {
                return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(), ErrorType.PARAM_ERROR.getName());
            }
            int pageNo = BigDecimalUtil.transDecimal(jsonObj.get("pageNo")).intValue();
            // Only a page number of exactly 0 is replaced with 1.
            if (pageNo == 0) {
                pageNo = 1;
            }
            int pageSize = BigDecimalUtil.transDecimal(jsonObj.get("pageSize")).intValue();
            // Any page size below 1 falls back to 200 rows.
            if (pageSize < 1) {
                pageSize = 200;
            }
            int filterCount = 0;
            QFilter startfilter = null;
            if (startDate != null) {
                filterCount++;
                startfilter = new QFilter("match_time", ">=", DateUtils.trunc(
                        startDate));
            }
            QFilter endfilter = null;
            if (endDate != null) {
                filterCount++;
                // The end bound is "before the truncated day after endDate", so when trunc removes
                // the time part, every match on the end day itself is included.
                endfilter = new QFilter("match_time", "<", DateUtils.trunc(DateUtils.addDay(endDate, 1)));
            }
            // At least one of startDate or endDate is needed; with neither, the call returns
            // PARAM_NULL.
            if (filterCount < 1) {
                return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
            }
            ORM orm = ORM.create();
            DataSet ds = null;
            try {
                // Row offset for the page, for example pageNo 3 with pageSize 200 gives from =
                // 400.
                int from = (pageNo - 1) * (pageSize);
                // When only one date is given, the other filter stays null inside the array. Rows
                // are ordered by id so that pages are stable between calls.
                ds = orm.queryDataSet("rim.BillMatchOpenApiService", "rim_bill_match_relation", "id,serial_no", new QFilter[]{startfilter, endfilter}, "id", from, pageSize);
                DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(ds, "rim_invoice");
                if (collection != null) {
                    // size counts relation rows on the page, not invoices: a page of 200 relation
                    // rows that share 50 serial numbers still reports 200.
                    size = collection.size();
                    serialNoSet = collection.stream().map(t -> t.getString("serial_no")).collect(Collectors.toSet());
                }
            } finally {
                if (ds != null) {
                    // The DataSet is closed in finally, so it is released even when the query or
                    // the conversion throws.
                    ds.close();
                }
            }
        }
        if (CollectionUtils.isNotEmpty(serialNoSet)) {
            QFilter qFilter1 = new QFilter("serial_no", "in", serialNoSet);
            // Invoices are looked up by the collected serial numbers; a serial number with no
            // rim_invoice row adds nothing to data.
            DynamicObjectCollection mainCollection = QueryServiceHelper.query("rim_invoice", "id,serial_no,invoice_no,invoice_code,match_status", qFilter1.toArray());
            for (DynamicObject invoiceRow : mainCollection) {
                JSONObject invoice = new JSONObject();
                invoice.put("serialNo", invoiceRow.getString("serial_no"));
                invoice.put("invoiceNo", invoiceRow.getString("invoice_no"));
                invoice.put("status", invoiceRow.getString("match_status"));
                invoice.put("invoiceCode", invoiceRow.getString("invoice_code"));
                data.add(invoice);
            }
        }
        JSONObject returnResult = ResultContant.createSuccessJSONObject(data);
        // size is added beside the success payload; in taskNo mode it stays 0.
        returnResult.put("size", size);
        return returnResult;
    }


    /**
     * 查询匹配明细
     */
    public Map<String, Object> queryMatchDetail(Map<String, Object> param) {
        // 对传入参数进行校验
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        LOGGER.info("查询匹配明细，请求参数：{}", param);
        // 将map转换成json对象
        String json = SerializationUtils.toJsonString(param);
        JSONObject jsonObj = JSONObject.parseObject(json);
        JSONObject data = new JSONObject();

        // 根据发票流水号获取发票主表信息
        String serialNo = jsonObj.getString("serialNo");
        QFilter qfilter = new QFilter("serial_no", "=", serialNo);
        DynamicObject obj = QueryServiceHelper.queryOne("rim_invoice", "id, serial_no, invoice_type.id as invoice_type, saler_name, buyer_name," +
                "invoice_date, total_amount, invoice_code, invoice_no, total_tax_amount, remark,saler_tax_no,buyer_tax_no", qfilter.toArray());
        // A serialNo that matches no rim_invoice row is reported as PARAM_ERROR.
        if (obj == null) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(), ErrorType.PARAM_ERROR.getName());
        }
        data.put("serialNo", obj.getString("serial_no"));
        data.put("invoiceType", InputInvoiceTypeEnum.getAwsType(obj.get("invoice_type")));
        // Sign test on total_amount, for example 100.00 gives 380, while 0 or -100.00 gives 381.
        boolean isBlue = obj.getBigDecimal("total_amount").compareTo(BigDecimal.ZERO) > 0;
        String type = TYPE_381;
        if (isBlue) {
            type = TYPE_380;
        }
        data.put("type", type);
        data.put("invoiceDate", DateUtils.format(obj.getDate("invoice_date"), "yyyy-MM-dd HH:mm:ss"));
        data.put("invoiceNo", obj.getString("invoice_no"));
        data.put("invoiceCode", obj.getString("invoice_code"));
        data.put("totalAmount", obj.get("total_amount"));
        data.put("totalTaxAmount", obj.get("total_tax_amount"));
        data.put("remark", obj.get("remark"));

        Long invoiceType = obj.getLong("invoice_type");
        // The invoice_type id picks the entity from which the full invoice, with its item lines,
        // is loaded.
        String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
        //查询出该发票流水号对应的所有发票
        DynamicObject[] dynamics = InvoiceQueryService.loadBySerialNo(entity, TenantUtils.getTenantNo(), new String[]{serialNo});

        // Bills matched to this invoice, grouped by invoice line number.
        Map<Integer, List<Map<String, Object>>> billInfoMap = queryBillInfo(serialNo);

        String currencyCode = "";
        String currencyName = "";
        String supplierNo = "";
        String orgNo = "";
        String supplierLocation = "";
        Collection<List<Map<String, Object>>> values = billInfoMap.values();
        if (CollectionUtils.isNotEmpty(values)) {
            // Organisation, supplier and currency come from the first bill of whichever list the
            // HashMap yields first. When the matched bills differ in these fields, the reported
            // values depend on that iteration order.
            List<Map<String, Object>> billInfos = values.stream().findFirst().get();
            Map<String, Object> bill = billInfos.get(0);
            orgNo = bill.get("org_no") == null ? "" : (String) bill.get("org_no");
            supplierNo = bill.get("supplier_no") == null ? "" : (String) bill.get("supplier_no");
            supplierLocation = bill.get("supplier_location") == null ? "" : (String) bill.get("supplier_location");
            long currencyId = BigDecimalUtil.transDecimal(bill.get("currencyid")).longValue();
            QFilter qFilter = new QFilter("id", "=", currencyId);
            // The currency is looked up through the cache by id; if it is not found, the code and
            // name stay as empty strings.
            DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id,number,name", qFilter.toArray());
            if (currency != null) {
                currencyCode = currency.getString("number");
                currencyName = currency.getString("name");
            }
        }
        data.put("salerName", obj.getString("saler_name"));
        data.put("salerTaxNo", obj.getString("saler_tax_no"));
        data.put("supplierNo", supplierNo);
        data.put("supplierLocation", supplierLocation);
        data.put("buyerName", obj.getString("buyer_name"));
        data.put("buyerTaxNo", obj.getString("buyer_tax_no"));
        data.put("orgNo", orgNo);
        data.put("currencyCode", currencyCode);
        data.put("currencyName", currencyName);

        // Relies on loadBySerialNo returning at least one invoice for a serial number already
        // found in rim_invoice.
        DynamicObject invoiceDetail = dynamics[0];
        DynamicObjectCollection items = invoiceDetail.getDynamicObjectCollection("items");
        JSONArray itemsResultArray = new JSONArray();
        //折扣行对应的单据信息
        JSONArray discountLineBillListArray = new JSONArray();
        for (DynamicObject detail : items) {
            JSONObject item = new JSONObject();
            int seq = detail.getInt("seq");
            item.put("seq", seq);
            item.put("goodsName", DynamicObjectUtil.fieldToString(detail.get("goods_name")));
            BigDecimal unitPrice = BigDecimalUtil.transDecimal(detail.get("unit_price"));
            BigDecimal num = BigDecimalUtil.transDecimal(detail.get("num"));
            // A zero unit price or quantity is sent as an empty string instead of 0.
            item.put("unitPrice", unitPrice.compareTo(BigDecimal.ZERO) == 0 ? "" : unitPrice);
            item.put("num", num.compareTo(BigDecimal.ZERO) == 0 ? "" : num);
            item.put("taxRate", detail.get("tax_rate"));
            item.put("unit", detail.get("unit"));
            item.put("detailAmount", detail.get("detail_amount"));
            item.put("specModel", detail.get("spec_model"));
            item.put("taxAmount", detail.get("tax_amount"));
            item.put("goodsCode", detail.get("goods_code"));
            String discountType = "";
            try {
                // Reading discount_type can throw on entities that lack the field; the exception
                // is ignored and the value falls back to "0" below.
                discountType = detail.getString("discount_type");
            } catch (Exception e) {
            }
            if (StringUtils.isEmpty(discountType)) {
                discountType = "0";
            }
            item.put("discountType", discountType);

            // 该发票分录匹配的单据
            List<Map<String, Object>> billList = billInfoMap.get(seq);
            JSONArray billListArray = new JSONArray();
            if (billList != null) {
                for (Map<String, Object> bill : billList) {
                    JSONObject billObject = new JSONObject();
                    billObject.put("billNo", bill.get("billno"));
                    billObject.put("system", bill.get("system"));
                    billObject.put("materialId", bill.get("uniqueid"));
                    billObject.put("materialSeq", bill.get("material_seq"));
                    billObject.put("orderNo", bill.get("orderno"));
                    billObject.put("orderSeq", bill.get("order_seq"));
                    billListArray.add(billObject);
                }
            }
            if (DISCOUNTED_2.equals(discountType)) {
                discountLineBillListArray = new JSONArray(billListArray);
            } else if (DISCOUNT_1.equals(discountType) && billListArray.isEmpty()) {
                billListArray = new JSONArray(discountLineBillListArray);
            }
            item.put("billList", billListArray);
            itemsResultArray.add(item);
        }
        data.put("items", itemsResultArray);

        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * 撤销匹配
     */
    public Map<String, Object> cancelMatch(Map<String, Object> param) {
        // 对传入参数进行校验
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        LOGGER.info("撤销匹配，请求参数：{}", param);
        // 将map转换成json对象
        String json = SerializationUtils.toJsonString(param);
        JSONObject jsonObj = JSONObject.parseObject(json);
        // serialNos must be a non-empty array that holds at least one non-blank entry, or the call
        // returns 0013.
        JSONArray serialNoArray = jsonObj.getJSONArray("serialNos");
        if (serialNoArray == null || serialNoArray.isEmpty()) {
            return ResultContant.createJSONObject("0013", ResManager.loadKDString("发票流水号不能为空", "BillMatchOpenApiService_1", "imc-rim-formplugin"));
        } else {
            List<Object> noBlankList = serialNoArray.stream().filter(serialNo -> !StringUtils.isBlank(serialNo.toString())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(noBlankList)) {
                return ResultContant.createJSONObject("0013", ResManager.loadKDString("发票流水号不能为空", "BillMatchOpenApiService_1", "imc-rim-formplugin"));
            }
        }
        // The filter uses the whole array as received, blank entries included.
        QFilter serialFilter = new QFilter("serial_no", "in", serialNoArray);
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id,serial_no,match_status", serialFilter.toArray());
        if (CollectionUtils.isEmpty(collection)) {
            // 0014 is returned only when none of the given serial numbers exists.
            return ResultContant.createJSONObject("0014", ResManager.loadKDString("发票流水号不存在", "BillMatchOpenApiService_2", "imc-rim-formplugin"));
        }

        String serialInfo = ResManager.loadKDString("发票流水号：%1$s：", "BillMatchOpenApiService_4", "imc-rim-formplugin");
        StringBuilder errmsg = new StringBuilder();
        // Invoices with match_status "7" are reported as already confirmed and are left unchanged.
        List<String> confirmedSerialNos = collection.stream().filter((dy) -> "7".equals(dy.getString("match_status"))).map((dy) -> dy.getString("serial_no")).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(confirmedSerialNos)) {
            errmsg.append(String.format(serialInfo,
                    String.join(",", confirmedSerialNos))).append(ResManager.loadKDString("匹配结果已确认，无法撤销匹配。", "BillMatchService_66", "imc-rim-formplugin")).append(System.lineSeparator());
        }
        // Any status other than "7" or "3" is reported as not needing cancellation; status "3" is
        // the only one that is cancelled.
        List<String> noNeedCancelSerialNos = collection.stream().filter(dy -> !"7".equals(dy.getString("match_status")) && !"3".equals(dy.getString("match_status"))).map(dy -> dy.getString("serial_no")).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(noNeedCancelSerialNos)) {
            errmsg.append(String.format(
                    serialInfo,
                    String.join(",", noNeedCancelSerialNos)))
                    .append(ResManager.loadKDString("该匹配状态的发票无需撤销匹配", "BillMatchOpenApiService_3", "imc-rim-formplugin"))
                    .append(System.lineSeparator());
        }
        // The default result is code 0015 with an empty description; it becomes 0000 only after
        // status-3 invoices are saved without error.
        JSONObject result = ResultContant.createJSONObject("0015", "");
        List<DynamicObject> matchedCollection = collection.stream().filter((dy) -> "3".equals(dy.getString("match_status"))).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(matchedCollection)) {
            List<Object> pkList = matchedCollection.stream().map((dy) -> dy.get("id")).collect(Collectors.toList());
            JSONObject pushData = new JSONObject();
            // Invoice headers and items for the status-3 ids are loaded, then
            // queryMatchedInvoiceInfo fills pushData with the invoicesData and instockBill arrays
            // that saveMatch needs.
            Map<String, Object> invoiceAndItems = BillMatchService.queryInvoiceAndItems(pkList);
            DynamicObjectCollection mainInvoices = (DynamicObjectCollection) invoiceAndItems.get("invoice");
            // 查询已匹配发票信息
            BillMatchService.queryMatchedInvoiceInfo(mainInvoices, (Map) invoiceAndItems.get("invoiceItems"), pushData);
            // 保存
            try {
                // saveMatch is called with mode "2" for this cancellation. A MsgException returns
                // 0016 with its message, and the already gathered status messages are dropped.
                BillMatchService.saveMatch(pushData.getJSONArray("invoicesData"), pushData.getJSONArray("instockBill"), "2", null);
            } catch (MsgException e) {
                LOGGER.info("撤销异常：{}", e);
                return ResultContant.createJSONObject("0016", e.getErrorMsg());
            }
            List<String> matchedSerialNos = matchedCollection.stream().map((dy) -> dy.getString("serial_no")).collect(Collectors.toList());
            result.put("errcode", "0000");
            // With no other issues, a plain success text is used; otherwise the success text names
            // the cancelled serial numbers so it can be told apart from the messages added next.
            if (StringUtils.isEmpty(errmsg.toString())) {
                result.put("description", ResManager.loadKDString("撤销成功！", "BillMatchService_41", "imc-rim-formplugin"));
            } else {
                result.put("description", String.format(ResManager.loadKDString("发票流水号：%1$s：撤销成功！", "BillMatchOpenApiService_5", "imc-rim-formplugin"), String.join(",", matchedSerialNos)));
            }
        }
        if (StringUtils.isNotEmpty(errmsg.toString())) {
            String desc = result.getString("description");
            if (StringUtils.isNotEmpty(desc)) {
                // Issue messages follow the success text on a new line, or form the whole
                // description when nothing was cancelled.
                result.put("description", desc + System.lineSeparator() + errmsg);
            } else {
                result.put("description", errmsg.toString());
            }
        }
        return result;
    }

    /**
     * 查询匹配单据
     *
     * @param serialNo 发票流水号
     * @return 以Map封装，key为发票分录号，value为Map分组单据的信息
     */
    private Map<Integer, List<Map<String, Object>>> queryBillInfo(String serialNo) {
        QFilter qfilter = new QFilter("serial_no", "=", serialNo);
        DynamicObjectCollection relationCollect = QueryServiceHelper.query("rim_bill_match_relation",
                "billid,billno,materialid,serial_no,invoice_seq,match_degree", qfilter.toArray());

        // Bill ids are deduplicated so that each bill is queried only once.
        Set<Long> billIds = new HashSet<>(8);
        Map<Integer, List<Map<String, Object>>> relationMap = new HashMap<>(relationCollect.size());


        for (DynamicObject relation : relationCollect) {
            billIds.add(relation.getLong("billid"));
        }

        QFilter billIdFilter = new QFilter("id", "in", billIds);
        // The query returns one row per bill item, so a bill with three items gives three rows
        // that share the same id.
        DynamicObjectCollection billCollect = QueryServiceHelper.query("rim_instock_bill",
                "id,billno,items.uniqueid as uniqueid,items.material_seq as material_seq,items.orderno as orderno,items.order_seq as order_seq,system,org_no,supplier_no,supplier_location,currencyid",
                billIdFilter.toArray());

        Map<String, Map<String, Object>> billMap = new HashMap<>(8);
        for (DynamicObject obj : billCollect) {
            billMap.put(obj.getLong("id") + obj.getString("uniqueid"), DynamicObjectUtil.dynamicObject2Map(obj));
        }

        for (DynamicObject relation : relationCollect) {
            int seq = BigDecimalUtil.transDecimal(relation.get("invoice_seq")).intValue();
            List<Map<String, Object>> list = relationMap.get(BigDecimalUtil.transDecimal(relation.get("invoice_seq")).intValue());
            // The first relation for an invoice line starts a new list; later relations with the
            // same seq are added to it.
            if (list == null) {
                list = new ArrayList<>(8);
            }
            // 单据id+物料id 作为组装map的key
            String mapKey = relation.get("billid") + relation.getString("materialid");
            Map<String, Object> billInfo = billMap.get(mapKey);

            Map<String, Object> bill = DynamicObjectUtil.dynamicObject2Map(relation);
            // A relation with no matching bill item is still kept, carrying only its own fields.
            if (null != billInfo) {
                bill.putAll(billInfo);
            }
            list.add(bill);
            relationMap.put(seq, list);
        }

        return relationMap;

    }


}
