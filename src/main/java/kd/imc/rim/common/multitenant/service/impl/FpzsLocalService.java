/*
 * Writes an accounting voucher onto invoices stored on this tenant and notifies the image system
 * about a bill's attachments, working directly on local tables. saveVoucher collects invoice
 * serial numbers from the request and from the bill-to-invoice links. It then stamps the voucher
 * fields on every matching rim_invoice row and queues rim_vouch_relation rows through addRelation,
 * saving everything in one SaveServiceHelper.save call. notifyImage works out a target url from
 * configuration, reads the bill number and the bill's attachments, and posts a JSON summary. The
 * two methods share no state, and the class holds only its logger.
 */
package kd.imc.rim.common.multitenant.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.multitenant.service.AbstractFpzsService;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * The invoice-assistant services on this tenant's own data.
 */
public class FpzsLocalService extends AbstractFpzsService {
    /**
     * Used only by notifyImage, to record a skipped notification and the reply of a sent one.
     */
    private static final Log LOGGER = LogFactory.getLog(FpzsLocalService.class);

    /**
     * The invoices are those linked to the bills of expenseIdArray (rim_expense_relation) plus serialNoArray. Each
     * gets the voucher number on rim_invoice and a bill_type "2" row in rim_vouch_relation; each bill a bill_type "1"
     * row. Nothing to write gives errcode "1200".
     */
    @Override
    public Map<String, Object> saveVoucher(Map<String, Object> param) {
        // Round-tripping through JSON turns a Map, a JSONObject or a bean into a JSONObject alike,
        // so callers may pass any of these shapes.
        JSONObject voucher = JSON.parseObject(JSON.toJSONString(param.get("voucherInfo")));
        // The voucher is rejected before any query runs, because every relation row is keyed on
        // vouchId.
        if (voucher == null || StringUtils.isEmpty(voucher.getString("vouchId"))) {
            return ResultContant.createJSONObject("1200", ResManager.loadKDString("凭证信息不能为空", "FpzsLocalService_0", "imc-rim-common"));
        }
        // toStrings keeps only the non-empty entries of a List, so a missing or non-list parameter
        // simply yields no ids.
        List<String> expenseIds = toStrings(param.get("expenseIdArray"));
        // The LinkedHashSet drops serial numbers that are both passed in and found through a bill,
        // and keeps request order first.
        Set<String> serialNos = new LinkedHashSet<>(toStrings(param.get("serialNoArray")));
        if (!expenseIds.isEmpty()) {
            // Each bill can contribute several invoices; e.g. bills A and B linked to serials 1,2
            // and 2,3, plus request serial 1, give the set {1,2,3}.
            for (DynamicObject row : QueryServiceHelper.query("rim_expense_relation", "serial_no",
                    new QFilter[]{new QFilter("expense_id", "in", expenseIds)})) {
                serialNos.add(row.getString("serial_no"));
            }
        }
        // An empty set skips the database call entirely; either way, finding no invoices ends with
        // errcode 1200 before anything is written.
        DynamicObject[] invoices = serialNos.isEmpty() ? new DynamicObject[0]
                : BusinessDataServiceHelper.load("rim_invoice", "id,serial_no,vouch_no,account_date,account_time",
                        new QFilter[]{new QFilter("serial_no", "in", new ArrayList<>(serialNos))});
        if (invoices.length == 0) {
            return ResultContant.createJSONObject("1200", ResManager.loadKDString("未找到凭证关联的发票", "FpzsLocalService_1", "imc-rim-common"));
        }
        String vouchId = voucher.getString("vouchId");
        String resource = voucher.getString("resource");
        // One list holds both the changed invoices and the new relation rows, so they are saved by
        // a single call; the capacity is only a starting size.
        List<DynamicObject> saves = new ArrayList<>(invoices.length + expenseIds.size());
        for (DynamicObject invoice : invoices) {
            // accountDate fills account_date and businessDate fills account_time; a key missing
            // from voucherInfo writes null over any earlier value.
            invoice.set("vouch_no", voucher.getString("vouchNo"));
            invoice.set("account_date", voucher.getDate("accountDate"));
            invoice.set("account_time", voucher.getDate("businessDate"));
            saves.add(invoice);
            // The invoice relation is keyed by serial_no, not by the invoice id.
            addRelation(saves, vouchId, invoice.getString("serial_no"), "2", resource);
        }
        for (String expenseId : expenseIds) {
            // Bill relations use the expense ids exactly as passed in, including ids that matched
            // no rim_expense_relation row.
            addRelation(saves, vouchId, expenseId, "1", resource);
        }
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        // The count reports invoices updated, not relation rows added; e.g. 3 invoices and 2 bills
        // report 3.
        return ResultContant.createJSONObject(ResultContant.SUCCESS_CODE, String.format(
                ResManager.loadKDString("更新凭证发票%s张", "FpzsLocalService_2", "imc-rim-common"), invoices.length));
    }

    /**
     * Queues a rim_vouch_relation row unless the database already holds one with the same vouchid,
     * billid and bill_type. Repeating saveVoucher for the same voucher therefore adds no second
     * stored link.
     */
    private static void addRelation(List<DynamicObject> saves, String vouchId, String billId, String billType, String resource) {
        QFilter filter = new QFilter("vouchid", "=", vouchId).and("billid", "=", billId).and("bill_type", "=", billType);
        if (QueryServiceHelper.exists("rim_vouch_relation", new QFilter[]{filter})) {
            return;
        }
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("rim_vouch_relation");
        relation.set("vouchid", vouchId);
        relation.set("billid", billId);
        relation.set("bill_type", billType);
        // resource is copied from the voucher unchanged and may be null.
        relation.set("resource", resource);
        saves.add(relation);
    }

    /**
     * Returns a new list of the string forms of a List's non-null, non-empty elements; e.g. the
     * number 1001 becomes "1001". Anything that is not a List, including null, gives an empty
     * list.
     */
    private static List<String> toStrings(Object value) {
        List<String> list = new ArrayList<>(8);
        if (value instanceof List) {
            for (Object o : (List<?>) value) {
                if (o != null && StringUtils.isNotEmpty(o.toString())) {
                    list.add(o.toString());
                }
            }
        }
        return list;
    }

    /**
     * Tells the image system, at config rim_image_system.notify_url (else the deployment setting "image.url" +
     * /image/notify), which attachments the bill now has: {billId,
     * billNo, orgId, attachments:[{attachId, attachName, attachUrl}]}. Without a url nothing is sent.
     */
    public void notifyImage(String billId, long orgId) {
        // The tenant's rim_image_system setting wins; the deployment-wide image.url is only a
        // fallback, with /image/notify appended, e.g. a base "img" becomes "img/image/notify".
        String url = ImcConfigUtil.getValue("rim_image_system", "notify_url");
        if (StringUtils.isEmpty(url) && StringUtils.isNotEmpty(ConfigUtils.getConfigValue("image.url"))) {
            url = ConfigUtils.getConfigValue("image.url") + "/image/notify";
        }
        // With neither setting present the notification is skipped and only logged, so callers get
        // no error.
        if (StringUtils.isEmpty(url)) {
            LOGGER.info("未配置影像通知地址，不通知影像:{}", billId);
            return;
        }
        // The bill header supplies only expense_num; if no rim_expense row has this id, billNo is
        // sent as null and the call still goes out.
        DynamicObject expense = QueryServiceHelper.queryOne("rim_expense", "expense_id,expense_num",
                new QFilter[]{new QFilter("expense_id", "=", billId)});
        // A null result from the attachment query is treated as no attachments, and an empty array
        // is still posted.
        JSONArray attaches = new AttachQueryService().queryFpzsAttach(billId, null, null, false);
        JSONArray attachments = new JSONArray();
        // Only three keys of each attachment are copied, so any other fields returned by the query
        // are not sent.
        for (int i = 0; attaches != null && i < attaches.size(); i++) {
            JSONObject attach = attaches.getJSONObject(i);
            JSONObject item = new JSONObject();
            item.put("attachId", attach.get("attachId"));
            item.put("attachName", attach.get("attachName"));
            item.put("attachUrl", attach.get("attachUrl"));
            attachments.add(item);
        }
        JSONObject body = new JSONObject();
        body.put("billId", billId);
        body.put("billNo", expense == null ? null : expense.getString("expense_num"));
        body.put("orgId", orgId);
        body.put("attachments", attachments);
        // The response is only logged; its content is not checked and nothing is returned to the
        // caller.
        String response = HttpUtil.doPostJson(url, null, null, body.toJSONString());
        LOGGER.info("通知影像结果:{}", response);
    }

}
