/*
 * Each entry of invoices runs through sync via eachItem, which turns the returned reason or null
 * into the success/fail summary. sync resolves the local invoice and refuses a serial number that
 * another invoice already holds. It then collects the main row plus every type-table, file-table
 * and expense-relation row carrying the old serial number, and saves them together in one call.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * 发票云同步发票流水号：请求 {invoices: [{invoiceCode, invoiceNo, serialNo}]}，serialNo 为发票云的流水号。
 * 按发票代码（为空时不限）+号码找到本地发票，流水号不同时把发票主表、类型明细表、文件表和报销关联上的流水号改为发票云的。
 * 本地没有该发票、或发票云流水号已被本地另一张发票占用的，记入失败。
 * 返回 data {success: [serialNo], fail: [{invoiceCode, invoiceNo, description}]}。
 */
public class AwsSyncSerialOpenService extends AbstractMessageServie {

    private static final Log LOGGER = LogFactory.getLog(AwsSyncSerialOpenService.class);

    private static final String INVOICE = "rim_invoice";

    /** 以流水号关联发票的表（类型明细表另按发票类型取） */
    private static final String[] SERIAL_TABLES = {"rim_invoice_file", "rim_expense_relation"};

    @Override
    public ApiResult doBusiness(Object reqObject) {
        // The request is serialized and re-parsed as an object; a missing or empty invoices array
        // is rejected with PARAM_NULL.
        JSONObject req = reqObject == null ? null : JSONObject.parseObject(SerializationUtils.toJsonString(reqObject));
        JSONArray invoices = req == null ? null : req.getJSONArray("invoices");
        if (invoices == null || invoices.isEmpty()) {
            return ApiResult.fail(ErrorType.PARAM_NULL.getName(), ErrorType.PARAM_NULL.getCode());
        }
        return eachItem(invoices, this::sync,
                ResManager.loadKDString("流水号同步失败", "AwsSyncSerialOpenService_0", "imc-rim-common"), "invoiceCode", "invoiceNo");
    }

    /** @return 失败原因，成功为 null */
    private String sync(JSONObject item) {
        String invoiceNo = item.getString("invoiceNo");
        String serialNo = item.getString("serialNo");
        if (StringUtils.isBlank(invoiceNo) || StringUtils.isBlank(serialNo)) {
            return ResManager.loadKDString("发票号码和流水号不能为空", "AwsSyncSerialOpenService_1", "imc-rim-common");
        }
        QFilter filter = new QFilter("invoice_no", "=", invoiceNo);
        // Without an invoice code the lookup matches on the invoice number alone.
        if (StringUtils.isNotBlank(item.getString("invoiceCode"))) {
            filter.and("invoice_code", "=", item.getString("invoiceCode"));
        }
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(INVOICE, "id,serial_no,invoice_type", filter.toArray());
        if (invoice == null) {
            return ResManager.loadKDString("发票不存在", "AwsSyncSerialOpenService_2", "imc-rim-common");
        }
        String oldSerialNo = invoice.getString("serial_no");
        // An invoice that already carries the cloud serial number counts as a success without any
        // write.
        if (serialNo.equals(oldSerialNo)) {
            return null;
        }
        // This check runs only after the equality test, so the invoice being synced never counts
        // as the other holder.
        if (QueryServiceHelper.exists(INVOICE, new QFilter[]{new QFilter("serial_no", "=", serialNo)})) {
            return String.format(ResManager.loadKDString("流水号%s已被其他发票使用", "AwsSyncSerialOpenService_3", "imc-rim-common"),
                    serialNo);
        }
        List<DynamicObject> saves = new ArrayList<>(4);
        invoice.set("serial_no", serialNo);
        saves.add(invoice);
        List<String> tables = new ArrayList<>(3);
        // The type detail table is derived from the invoice type. It is skipped when none is
        // known, or when it resolves to the main table, whose row is already in the list.
        String typeEntity = InputInvoiceTypeEnum.getEntity(invoice.getLong("invoice_type"));
        if (typeEntity != null && !INVOICE.equals(typeEntity)) {
            tables.add(typeEntity);
        }
        for (String table : SERIAL_TABLES) {
            tables.add(table);
        }
        for (String table : tables) {
            // Rows are matched by the old serial number, so every row tied to it moves with the
            // invoice; for example, moving from S1 to S2 rewrites each S1 row to S2.
            for (DynamicObject row : BusinessDataServiceHelper.load(table, "id,serial_no",
                    new QFilter[]{new QFilter("serial_no", "=", oldSerialNo)})) {
                row.set("serial_no", serialNo);
                saves.add(row);
            }
        }
        // All rows go into a single save call after the loops, so nothing is written until every
        // table has been read.
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        LOGGER.info("发票流水号由" + oldSerialNo + "改为" + serialNo);
        return null;
    }
}
