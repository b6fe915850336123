/*
 * Records and removes the accounting vouchers of invoices. saveVoucher stamps the voucher number
 * and dates onto the invoices, then writes a voucher relation for each invoice and for each
 * expense bill those invoices are linked to through rim_expense_relation. deleteVoucherOfAPI
 * undoes the interface-written invoice rows of one invoice and clears its accounting fields when
 * they came from those vouchers. It also drops a voucher's bill rows once no invoice row remains.
 * Relation rows are identified by vouchid, billid and bill_type together.
 */
package kd.imc.rim.common.expense.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 接口传入的发票凭证（入账）信息：发票主表的凭证号、入账日期、入账时间，及凭证关联 rim_vouch_relation
 * （bill_type 2 为发票流水号，1 为发票所在的报销单；resource_api 为 1 的是接口写入的）。
 */
public class VoucherService {

    private static final String RELATION = "rim_vouch_relation";
    private static final String BILL_TYPE_EXPENSE = "1";
    private static final String BILL_TYPE_INVOICE = "2";
    private static final String API = "1";

    public VoucherService() {
    }

    /**
     * 去掉发票经接口写入的凭证关联；发票上的凭证号是这些凭证的，入账信息一并清空；凭证没有发票了时删除其报销单关联
     */
    public void deleteVoucherOfAPI(String serialNo) {
        // A blank serial is a no-op.
        if (StringUtils.isBlank(serialNo)) {
            return;
        }
        // Targets only invoice rows written through the interface; rows from other sources stay.
        QFilter filter = new QFilter("billid", "=", serialNo).and("bill_type", "=", BILL_TYPE_INVOICE)
                .and("resource_api", "=", API);
        // Ids and numbers are collected before the delete, because the rows are gone afterwards.
        Set<String> vouchIds = new LinkedHashSet<>(2);
        Set<String> vouchNos = new LinkedHashSet<>(2);
        for (DynamicObject row : QueryServiceHelper.query(RELATION, "vouchid,vouch_no", new QFilter[]{filter})) {
            vouchIds.add(row.getString("vouchid"));
            vouchNos.add(row.getString("vouch_no"));
        }
        if (vouchIds.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(RELATION, new QFilter[]{filter});
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id,vouch_no,account_date,account_time",
                new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        List<DynamicObject> cleared = new ArrayList<>(1);
        for (DynamicObject invoice : invoices) {
            // Fields are cleared only when the invoice's current voucher number belongs to a
            // removed voucher; an invoice now on V2 keeps its data when only V1's rows were
            // removed.
            if (vouchNos.contains(invoice.getString("vouch_no"))) {
                invoice.set("vouch_no", null);
                invoice.set("account_date", null);
                invoice.set("account_time", null);
                cleared.add(invoice);
            }
        }
        if (!cleared.isEmpty()) {
            SaveServiceHelper.save(cleared.toArray(new DynamicObject[0]));
        }
        // For each voucher, checks whether any invoice rows of any source remain; if none do, all
        // its remaining rows are deleted. For example, V1 with invoice A and bill E keeps only E's
        // row after A is removed, so E's row goes too.
        for (String vouchId : vouchIds) {
            QFilter invoicesLeft = new QFilter("vouchid", "=", vouchId).and("bill_type", "=", BILL_TYPE_INVOICE);
            if (!QueryServiceHelper.exists(RELATION, new QFilter[]{invoicesLeft})) {
                DeleteServiceHelper.delete(RELATION, new QFilter[]{new QFilter("vouchid", "=", vouchId)});
            }
        }
    }

    /**
     * 保存一张凭证：param 为 voucherInfo {vouchNo, vouchId, accountDate yyyyMMdd, businessDate, accountTime, resource}、
     * serialNoArray（发票流水号）、resoureseAPI（"1" 为接口写入）。发票写上凭证号和入账日期（入账时间为空时为当前时间），
     * 关联到凭证，所在报销单也关联到凭证。
     *
     * @throws MsgException 凭证号为空、没有发票或发票不存在
     */
    @SuppressWarnings("unchecked")
    public void saveVoucher(Map<String, Object> param) {
        // A voucherInfo that is not a map counts as missing and ends in the empty-voucher-number
        // error.
        Map<String, Object> voucher = param.get("voucherInfo") instanceof Map ? (Map<String, Object>) param.get("voucherInfo") : null;
        String vouchNo = voucher == null ? null : str(voucher.get("vouchNo"));
        if (StringUtils.isBlank(vouchNo)) {
            throw new MsgException(ResManager.loadKDString("凭证号不能为空。", "VoucherService_0", "imc-rim-common"));
        }
        List<String> serialNos = new ArrayList<>(4);
        // A serialNoArray that is not a list counts as none; null and blank entries are dropped
        // and the rest trimmed.
        if (param.get("serialNoArray") instanceof List) {
            for (Object serial : (List<Object>) param.get("serialNoArray")) {
                if (serial != null && StringUtils.isNotBlank(serial.toString())) {
                    serialNos.add(serial.toString().trim());
                }
            }
        }
        if (serialNos.isEmpty()) {
            throw new MsgException(ResManager.loadKDString("发票流水号不能为空。", "VoucherService_1", "imc-rim-common"));
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id,serial_no,vouch_no,account_date,account_time",
                new QFilter[]{new QFilter("serial_no", "in", serialNos)});
        // Fails only when no invoice at all is found; when only some are missing, the found ones
        // are processed and the rest skipped.
        if (invoices.length == 0) {
            throw new MsgException(String.format(ResManager.loadKDString("发票不存在：%s", "VoucherService_2", "imc-rim-common"),
                    String.join(",", serialNos)));
        }
        // Without a vouchId, the voucher number doubles as the id of the relation rows.
        String vouchId = StringUtils.defaultIfBlank(str(voucher.get("vouchId")), vouchNo);
        Date accountDate = DateUtils.stringToDate(voucher.get("accountDate"), "yyyyMMdd");
        Date accountTime = DateUtils.stringToDate(str(voucher.get("accountTime")));
        Date businessDate = DateUtils.stringToDate(voucher.get("businessDate"), "yyyyMMdd");
        String resource = str(voucher.get("resource"));
        // Any value other than "1" is stored as "0".
        String api = API.equals(str(param.get("resoureseAPI"))) ? API : "0";
        List<DynamicObject> saves = new ArrayList<>(invoices.length * 2);
        List<String> linked = new ArrayList<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            invoice.set("vouch_no", vouchNo);
            invoice.set("account_date", accountDate);
            invoice.set("account_time", accountTime == null ? new Date() : accountTime);
            saves.add(invoice);
            linked.add(invoice.getString("serial_no"));
        }
        // Bill ids come from the relations of the invoices actually found, without duplicates.
        Set<String> bills = new LinkedHashSet<>(4);
        for (DynamicObject relation : QueryServiceHelper.query("rim_expense_relation", "expense_id",
                new QFilter[]{new QFilter("serial_no", "in", linked)})) {
            bills.add(relation.getString("expense_id"));
        }
        // Invoice rows are queued before bill rows, and all of them are saved together with the
        // invoice updates.
        for (String serialNo : linked) {
            addRelation(saves, vouchId, vouchNo, serialNo, BILL_TYPE_INVOICE, resource, api, businessDate);
        }
        for (String expenseId : bills) {
            addRelation(saves, vouchId, vouchNo, expenseId, BILL_TYPE_EXPENSE, resource, api, businessDate);
        }
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
    }

    private static void addRelation(List<DynamicObject> saves, String vouchId, String vouchNo, String billId, String billType,
            String resource, String api, Date businessDate) {
        // Skips a blank billId and any triple already in the database; an existing row is not
        // updated, so its resource and business date stay. Only stored rows are checked, not rows
        // already queued in saves.
        QFilter same = new QFilter("vouchid", "=", vouchId).and("billid", "=", billId).and("bill_type", "=", billType);
        if (StringUtils.isBlank(billId) || QueryServiceHelper.exists(RELATION, new QFilter[]{same})) {
            return;
        }
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(RELATION);
        relation.set("vouchid", vouchId);
        relation.set("vouch_no", vouchNo);
        relation.set("billid", billId);
        relation.set("bill_type", billType);
        relation.set("resource", resource);
        relation.set("resource_api", api);
        relation.set("business_date", businessDate);
        saves.add(relation);
    }

    private static String str(Object value) {
        return value == null ? null : value.toString();
    }
}
