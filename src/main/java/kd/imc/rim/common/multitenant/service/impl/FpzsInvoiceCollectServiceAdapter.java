/*
 * Reads and writes the invoice-assistant records of one invoice keyed by its serial number. Every
 * public method first builds a MultiTenantService; with the split on it forwards the serial number
 * or invoice to the remote FpzsInvoiceCollectService through remoteOne, remoteMap or doPost and
 * returns the converted answer, otherwise it works on the local main, file and type-specific
 * entities through loadBySerial. createImage writes generated file links back to the file entity
 * and insertModifyHisInfo writes one history row per changed field. No state is shared between
 * calls.
 */
package kd.imc.rim.common.multitenant.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.recognitionnew.task.GeneratePdfService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.file.model.FileConvertResult;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 发票助手的发票数据：按流水号读取主表、类型表、文件表，生成底账图片，记录修改历史。多租户拆分时到发票所在租户处理。
 */
public class FpzsInvoiceCollectServiceAdapter {

    private static final Log LOGGER = LogFactory.getLog(FpzsInvoiceCollectServiceAdapter.class);

    /**
     * Remote service name placed in the path of every forwarded call of this class.
     */
    private static final String REMOTE_SERVICE = "FpzsInvoiceCollectService";

    /** 发票修改历史 */
    public static final String MODIFY_HIS_ENTITY = "rim_invoice_modify_his";

    /** 不记入修改历史的字段（文件、显示用） */
    private static final Set<String> NOT_HIS_FIELDS = new HashSet<>(Arrays.asList("snapshotUrl", "localUrl", "pdfUrl",
            "kdcloudUrl", "downloadUrl", "fileType", "imageUrl", "ofdUrl", "orientation", "rotationAngle", "pixel", "region",
            "time", "handUpdateFlag", "uncheckListFlag"));

    /**
     * 发票的主表、文件表、类型表数据，键为 main、file、detail；没有该发票时为空
     */
    public Map<String, Map<String, Object>> queryInvoiceDynamicObjectBySerialNo(String serialNo) {
        // The split setting is read on each call.
        MultiTenantService tenant = new MultiTenantService();
        if (tenant.isMultiTenant()) {
            return remoteMap(tenant, "queryInvoiceDynamicObjectBySerialNo", serialNo);
        }
        Map<String, Map<String, Object>> result = new HashMap<>(4);
        DynamicObject main = loadBySerial(InvoiceSaveService.MAIN_ENTITY, serialNo);
        // Without a main row the map stays empty; file and detail are looked up only after a main
        // row is found.
        if (main == null) {
            return result;
        }
        result.put("main", InvoiceConvertService.toMap(main));
        DynamicObject file = loadBySerial(InvoiceSaveService.FILE_ENTITY, serialNo);
        if (file != null) {
            result.put("file", InvoiceConvertService.toMap(file));
        }
        // The type-specific entity comes from the main row's invoice_type; a type without an
        // entity leaves detail out, so such an invoice returns only main and, if present, file.
        String entity = InputInvoiceTypeEnum.getEntity(main.getLong("invoice_type"));
        DynamicObject detail = entity == null || entity.isEmpty() ? null : loadBySerial(entity, serialNo);
        if (detail != null) {
            result.put("detail", InvoiceConvertService.toMap(detail));
        }
        return result;
    }

    /**
     * 主表数据，另加发票标签名称 invoiceClassName（逗号分隔）；没有该发票时为空
     */
    public Map<String, Object> loadMainInvoice(String serialNo) {
        MultiTenantService tenant = new MultiTenantService();
        if (tenant.isMultiTenant()) {
            return remoteOne(tenant, "loadMainInvoice", serialNo);
        }
        Map<String, Object> result = new HashMap<>(32);
        // A null or empty serial number skips the query and yields an empty map.
        DynamicObject main = serialNo == null || serialNo.isEmpty() ? null : loadBySerial(InvoiceSaveService.MAIN_ENTITY, serialNo);
        if (main == null) {
            return result;
        }
        result.putAll(InvoiceConvertService.toMap(main));
        List<Object> classIds = new ArrayList<>();
        // mul_class is a multi-select of invoice classes; each row's fbasedataid_id is the id of
        // one chosen class.
        for (DynamicObject row : main.getDynamicObjectCollection("mul_class")) {
            Object id = row.get("fbasedataid_id");
            if (id != null) {
                classIds.add(id);
            }
        }
        // A LinkedHashSet drops repeated names and keeps the query's order, e.g. classes named A
        // and B give "A,B"; no classes give "".
        Set<String> names = new LinkedHashSet<>();
        if (!classIds.isEmpty()) {
            for (DynamicObject c : QueryServiceHelper.query("rim_invoice_class", "id,name",
                    new QFilter[] { new QFilter("id", "in", classIds) })) {
                names.add(c.getString("name"));
            }
        }
        result.put("invoiceClassName", String.join(",", names));
        return result;
    }

    public Map<String, Object> queryAirInvoice(String serialNo) {
        // Delegates with the type code, so both the remote method and the local entity follow from
        // AIR_INVOICE.
        return queryTypeInvoice(InputInvoiceTypeEnum.AIR_INVOICE.getCode(), serialNo);
    }

    public Map<String, Object> queryAirEleInvoice(String serialNo) {
        return queryTypeInvoice(InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode(), serialNo);
    }

    /**
     * 文件表数据（发票JSON字段名）；没有文件时为 null
     */
    public JSONObject getFileBySerial(String serialNo) {
        MultiTenantService tenant = new MultiTenantService();
        if (tenant.isMultiTenant()) {
            Map<String, Object> file = remoteOne(tenant, "getFileBySerial", serialNo);
            // An empty remote answer means no file, matching the local null.
            return file.isEmpty() ? null : new JSONObject(file);
        }
        DynamicObject file = serialNo == null || serialNo.isEmpty() ? null : loadBySerial(InvoiceSaveService.FILE_ENTITY, serialNo);
        if (file == null) {
            return null;
        }
        // Converted to invoice JSON field names; mainId and invoiceType are removed so the result
        // holds only file data.
        JSONObject json = InvoiceConvertService.newInstance(null).convert(InvoiceConvertService.toMap(file));
        json.remove("mainId");
        json.remove("invoiceType");
        return json;
    }

    /**
     * 发票是否关联了报销单或附件
     */
    public boolean exsitAttachExpenseRelation(String serialNo) {
        MultiTenantService tenant = new MultiTenantService();
        if (tenant.isMultiTenant()) {
            Map<String, Object> params = new HashMap<>(2);
            params.put("serialNo", serialNo);
            // Only a Boolean true counts; null or any other value from the remote side reads as
            // false.
            return Boolean.TRUE.equals(tenant.doPost(REMOTE_SERVICE, "exsitAttachExpenseRelation", params));
        }
        // The attachment query runs only when no expense relation is found.
        return QueryServiceHelper.exists("rim_expense_relation", new QFilter[] { new QFilter("serial_no", "=", serialNo) })
                || QueryServiceHelper.exists("rim_attach_relation", new QFilter[] { new QFilter("relation_id", "=", serialNo) });
    }

    /**
     * 生成底账图片（PDF、图片、快照），写回文件表
     *
     * @return 成功时 data：snapshotUrl、localUrl、pdfUrl、kdcloudUrl、downloadUrl、fileType
     */
    public JSONObject createImage(String invoiceStr) {
        JSONObject invoice = JSONObject.parseObject(invoiceStr);
        // Read before the branch but used only locally; the remote side receives the whole
        // invoice.
        String serialNo = invoice.getString("serialNo");
        MultiTenantService tenant = new MultiTenantService();
        if (tenant.isMultiTenant()) {
            Map<String, Object> params = new HashMap<>(2);
            params.put("invoice", invoice);
            return InvoiceCollectServiceAdapter.toJson(tenant.doPost(REMOTE_SERVICE, "createImage", params));
        }
        // The type text is mapped to its code; an unknown type gives null and so error 1001 below.
        Long invoiceType = InvoiceSaveService.toTypeCode(invoice.getString("invoiceType"));
        if (serialNo == null || serialNo.isEmpty() || invoiceType == null) {
            return ResultContant.createJSONObject("1001", ResManager.loadKDString("发票缺少流水号或发票类型", "FpzsInvoiceCollectServiceAdapter_0", "imc-rim-common"));
        }
        String tenantNo = TenantUtils.getTenantNo();
        FileConvertResult converted;
        try {
            // Generation failures are logged and returned as code 1002 with the exception message
            // rather than thrown.
            converted = GeneratePdfService.generatePdf(tenantNo, serialNo, invoiceType);
        } catch (RuntimeException e) {
            LOGGER.error("生成底账图片失败：" + serialNo, e);
            return ResultContant.createJSONObject("1002", e.getMessage());
        }
        // A result without a PDF url counts as failure even when other urls exist.
        if (converted == null || converted.getPdfUrl() == null) {
            return ResultContant.createJSONObject("1002", ResManager.loadKDString("生成底账图失败", "FpzsInvoiceCollectServiceAdapter_1", "imc-rim-common"));
        }
        String pdfUrl = String.valueOf(converted.getPdfUrl());
        String snapshotUrl = converted.getSnapshotUrl() == null ? null : String.valueOf(converted.getSnapshotUrl());
        String imageUrl = converted.getImageUrl() == null ? null : String.valueOf(converted.getImageUrl());
        DynamicObject file = loadBySerial(InvoiceSaveService.FILE_ENTITY, serialNo);
        // Without a file row a new one is made; serial, tenant, type and creation time are set
        // only on that new row, so an existing row keeps its own.
        if (file == null) {
            file = BusinessDataServiceHelper.newDynamicObject(InvoiceSaveService.FILE_ENTITY);
            file.set("serial_no", serialNo);
            file.set("tenant_no", tenantNo);
            file.set("invoice_type", invoiceType);
            file.set("create_time", new Date());
        }
        // These values and the three urls overwrite the row on every run, whether it is new or
        // reused.
        file.set("original_type", "1");
        file.set("original_state", "2");
        file.set("file_type", "1");
        file.set("pdf_url", pdfUrl);
        file.set("image_url", imageUrl);
        file.set("snapshot_url", snapshotUrl);
        file.set("update_time", new Date());
        SaveServiceHelper.save(new DynamicObject[] { file });
        JSONObject data = new JSONObject();
        data.put("snapshotUrl", snapshotUrl);
        // The PDF url fills localUrl, pdfUrl, kdcloudUrl and downloadUrl alike; imageUrl is saved
        // but not returned.
        data.put("localUrl", pdfUrl);
        data.put("pdfUrl", pdfUrl);
        data.put("kdcloudUrl", pdfUrl);
        data.put("downloadUrl", pdfUrl);
        data.put("fileType", "1");
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * 记录发票的人工修改：每个改动的字段一行（字段、原值、新值、修改人、修改时间）
     */
    public void insertModifyHisInfo(JSONObject oldInvoice, JSONObject newInvoice, String serialNo) {
        // With either side null nothing is recorded.
        if (oldInvoice == null || newInvoice == null) {
            return;
        }
        // Keys of the old invoice come first, then keys found only in the new one, so added and
        // removed fields are compared too.
        Set<String> keys = new LinkedHashSet<>(oldInvoice.keySet());
        keys.addAll(newInvoice.keySet());
        List<DynamicObject> rows = new ArrayList<>();
        Date now = new Date();
        for (String key : keys) {
            if (NOT_HIS_FIELDS.contains(key)) {
                continue;
            }
            // Compared as text: null and a missing key both read as "", so null to "" is no
            // change, while numbers whose text differs, such as 100 and 100.00, count as one.
            String oldValue = text(oldInvoice.get(key));
            String newValue = text(newInvoice.get(key));
            if (oldValue.equals(newValue)) {
                continue;
            }
            // Example: old {amount:100, pdfUrl:a} and new {amount:120, pdfUrl:b} give one row, for
            // amount; pdfUrl is in NOT_HIS_FIELDS.
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(MODIFY_HIS_ENTITY);
            row.set("serial_no", serialNo);
            row.set("field_key", key);
            row.set("old_value", oldValue);
            row.set("new_value", newValue);
            row.set("modifier", RequestContext.get().getCurrUserId());
            // All rows of one call share this timestamp and the current user as modifier.
            row.set("modify_time", now);
            rows.add(row);
        }
        // One save for all rows; nothing is saved when no field changed.
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    private Map<String, Object> queryTypeInvoice(Long invoiceType, String serialNo) {
        MultiTenantService tenant = new MultiTenantService();
        if (tenant.isMultiTenant()) {
            // The AIR_ELE_INVOICE code goes to queryAirEleInvoice and every other code to
            // queryAirInvoice.
            String method = InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType) ? "queryAirEleInvoice" : "queryAirInvoice";
            Map<String, Object> remote = remoteOne(tenant, method, serialNo);
            // An empty remote answer becomes null to match the local not-found case.
            return remote == null || remote.isEmpty() ? null : remote;
        }
        String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
        // Null without a query for an empty serial number or a type that has no entity.
        if (serialNo == null || serialNo.isEmpty() || entity == null || entity.isEmpty()) {
            return null;
        }
        DynamicObject obj = loadBySerial(entity, serialNo);
        return obj == null ? null : InvoiceConvertService.toMap(obj);
    }

    private static DynamicObject loadBySerial(String entity, String serialNo) {
        // Loads the one row with this serial_no; callers treat null as no row.
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter[] { new QFilter("serial_no", "=", serialNo) });
    }

    private static String text(Object v) {
        // Null becomes "" so values can be compared with equals.
        return v == null ? "" : v.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> remoteMap(MultiTenantService tenant, String method, String serialNo) {
        Map<String, Object> data = remoteOne(tenant, method, serialNo);
        Map<String, Map<String, Object>> result = new HashMap<>(4);
        // Only entries whose value is a map, such as main, file and detail, are kept; other values
        // are dropped.
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if (e.getValue() instanceof Map) {
                result.put(e.getKey(), (Map<String, Object>) e.getValue());
            }
        }
        return result;
    }

    private static Map<String, Object> remoteOne(MultiTenantService tenant, String method, String serialNo) {
        // The single parameter is serialNo; the answer's data is converted by
        // InvoiceCollectServiceAdapter.toJson.
        Map<String, Object> params = new HashMap<>(2);
        params.put("serialNo", serialNo);
        return InvoiceCollectServiceAdapter.toJson(tenant.doPost(REMOTE_SERVICE, method, params));
    }
}
