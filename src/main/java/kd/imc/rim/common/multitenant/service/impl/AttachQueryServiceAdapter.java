/*
 * Lists the attachments linked to one invoice serial number as JSON objects. With the split on,
 * the remote AttachQueryService answers; otherwise two local queries run, first the relation rows
 * for the serial number and then the attachment rows they point to.
 */
package kd.imc.rim.common.multitenant.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.multitenant.service.MultiTenantService;

/**
 * 发票关联的附件：多租户拆分时到发票所在租户查询。
 */
public class AttachQueryServiceAdapter {

    /**
     * 与发票（relation_id 为流水号）关联的附件：attachId、attachName、attachUrl、fileExtension、attachType
     */
    public JSONArray getAttachsMapByInvoiceSerialNo(String serialNo) {
        JSONArray attachs = new JSONArray();
        // A null or empty serial number returns an empty array at once, with no remote call or
        // query.
        if (serialNo == null || serialNo.isEmpty()) {
            return attachs;
        }
        MultiTenantService tenant = new MultiTenantService();
        if (tenant.isMultiTenant()) {
            Map<String, Object> params = new HashMap<>(2);
            params.put("serialNo", serialNo);
            Object data = tenant.doPost("AttachQueryService", "getAttachsMapByInvoiceSerialNo", params);
            // Remote data is parsed directly when it is JSON text, otherwise serialized and parsed
            // back; null data gives the empty array.
            return data == null ? attachs : JSON.parseArray(data instanceof String ? (String) data : JSON.toJSONString(data));
        }
        DynamicObjectCollection relations = QueryServiceHelper.query("rim_attach_relation", "attach_id,relation_type",
                new QFilter[] { new QFilter("relation_id", "=", serialNo) });
        List<Long> attachIds = new ArrayList<>(relations.size());
        for (DynamicObject relation : relations) {
            String attachId = relation.getString("attach_id");
            // attach_id is stored as text; empty ids are skipped and the rest parsed to Long for
            // the in filter, so a non-numeric id throws NumberFormatException.
            if (!attachId.isEmpty()) {
                attachIds.add(Long.valueOf(attachId));
            }
        }
        // Skipping the second query when no ids remain avoids an in filter over an empty list.
        if (attachIds.isEmpty()) {
            return attachs;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("rim_attach",
                "id,attach_url,original_name,file_extension,attach_type", new QFilter[] { new QFilter("id", "in", attachIds) });
        // Row order follows the attachment query, not the relation rows, and an attachment linked
        // twice appears once.
        for (DynamicObject row : rows) {
            JSONObject attach = new JSONObject();
            attach.put("attachId", row.get("id"));
            attach.put("attachName", row.getString("original_name"));
            attach.put("attachUrl", row.getString("attach_url"));
            attach.put("fileExtension", row.getString("file_extension"));
            attach.put("attachType", row.getString("attach_type"));
            attachs.add(attach);
        }
        return attachs;
    }
}
