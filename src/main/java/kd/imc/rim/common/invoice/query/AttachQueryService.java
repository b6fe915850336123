/*
 * Serves the attachment list of an expense bill and removes attachment links from it. Both public
 * methods start from relationRows. It collects rim_attach_relation rows for the bill's own
 * attachments and, on request, for the invoices tied to the bill through rim_expense_relation
 * serial numbers. queryFpzsAttach turns those rows into attachment ids and loads rim_attach, while
 * deleteFpzsAttach deletes only the matching link rows. Each call queries the tables afresh.
 */
package kd.imc.rim.common.invoice.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * The attachments of a bill in the invoice assistant. A bill's own attachments are rim_attach_relation rows of
 * relation_type "1" with expense_id = the bill id; the attachments of its invoices are rows of relation_type "2" with
 * relation_id = an invoice serial number linked to the bill in rim_expense_relation.
 */
public class AttachQueryService {

    /**
     * The bill's attachments, oldest first: {attachId, serialNo, attachName, attachType, attachUrl, createTime,
     * remark}. entryId (when given) keeps the invoices of that bill entry only; withInvoiceAttach adds the
     * attachments of the bill's invoices.
     */
    public JSONArray queryFpzsAttach(String billId, String entityId, Object entryId, boolean withInvoiceAttach) {
        JSONArray result = new JSONArray();
        // A blank bill id yields an empty array without any query.
        if (StringUtils.isEmpty(billId)) {
            return result;
        }
        // With entryId given the bill's own attachments are left out; if withInvoiceAttach is also
        // false nothing is collected, so the result is empty.
        Map<Object, String> relations = relations(billId, entryId, withInvoiceAttach);
        if (relations.isEmpty()) {
            return result;
        }
        // The map keys give each attachment id once for a single in-filter, and rows come back
        // ordered by create_time rather than by relation order.
        for (DynamicObject attach : QueryServiceHelper.query("rim_attach",
                "id,serial_no,attach_name,original_name,attach_type,attach_url,create_time,remark",
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(relations.keySet()))}, "create_time")) {
            JSONObject json = new JSONObject();
            json.put("attachId", attach.get("id"));
            json.put("serialNo", attach.getString("serial_no"));
            String name = attach.getString("attach_name");
            // Falls back to original_name when attach_name is empty.
            json.put("attachName", StringUtils.isEmpty(name) ? attach.getString("original_name") : name);
            json.put("attachType", attach.getString("attach_type"));
            json.put("attachUrl", attach.getString("attach_url"));
            json.put("createTime", attach.getDate("create_time"));
            json.put("remark", attach.getString("remark"));
            result.add(json);
        }
        return result;
    }

    /**
     * Unlinks the given attachments (ids) from the bill and from its invoices; the attachment files stay.
     */
    public void deleteFpzsAttach(String billId, String entityId, Object entryId, List<String> attachIds) {
        if (StringUtils.isEmpty(billId) || attachIds == null || attachIds.isEmpty()) {
            return;
        }
        List<Long> ids = new ArrayList<>(attachIds.size());
        for (String id : attachIds) {
            // Ids that are not digit strings, null and empty included, are dropped without notice;
            // a digit string beyond the long range makes Long.valueOf throw.
            if (StringUtils.isNumeric(id)) {
                ids.add(Long.valueOf(id));
            }
        }
        List<Object> relationIds = new ArrayList<>(8);
        // Invoice-level links are always scanned; with entryId set, only that entry's invoice
        // links are affected and the bill's own links stay untouched.
        for (DynamicObject row : relationRows(billId, entryId, true)) {
            if (ids.contains(row.getLong("attach_id"))) {
                relationIds.add(row.get("id"));
            }
        }
        if (!relationIds.isEmpty()) {
            // Deletes by relation row id, so an attachment linked both to the bill and to one of
            // its invoices loses both links.
            DeleteServiceHelper.delete("rim_attach_relation", relationIds.toArray());
        }
    }

    /** attach id -> relation type */
    private Map<Object, String> relations(String billId, Object entryId, boolean withInvoiceAttach) {
        Map<Object, String> map = new LinkedHashMap<>();
        for (DynamicObject row : relationRows(billId, entryId, withInvoiceAttach)) {
            // The bill's own rows are read first, so an attachment linked both ways maps to
            // relation type "1".
            map.putIfAbsent(row.getLong("attach_id"), row.getString("relation_type"));
        }
        return map;
    }

    private List<DynamicObject> relationRows(String billId, Object entryId, boolean withInvoiceAttach) {
        List<DynamicObject> rows = new ArrayList<>(8);
        // Bill-level rows are fetched only when no entry is given.
        if (entryId == null) {
            rows.addAll(QueryServiceHelper.query("rim_attach_relation", "id,attach_id,relation_type",
                    new QFilter[]{new QFilter("expense_id", "=", billId).and("relation_type", "=", "1")}));
        }
        if (withInvoiceAttach) {
            QFilter billFilter = new QFilter("expense_id", "=", billId);
            if (entryId != null) {
                // entry_id is compared as text, so entryId's toString form must equal the stored
                // value.
                billFilter.and("entry_id", "=", entryId.toString());
            }
            List<String> serialNos = new ArrayList<>(8);
            for (DynamicObject relation : QueryServiceHelper.query("rim_expense_relation", "serial_no", new QFilter[]{billFilter})) {
                serialNos.add(relation.getString("serial_no"));
            }
            // Skips the second query when the bill has no linked invoices, which also avoids an
            // in-filter over an empty list.
            if (!serialNos.isEmpty()) {
                rows.addAll(QueryServiceHelper.query("rim_attach_relation", "id,attach_id,relation_type",
                        new QFilter[]{new QFilter("relation_id", "in", serialNos).and("relation_type", "=", "2")}));
            }
        }
        return rows;
    }
}
