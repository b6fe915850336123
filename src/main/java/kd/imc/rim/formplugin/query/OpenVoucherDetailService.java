/*
 * Maintains the accounting entry of invoices: the voucher number and dates on rim_invoice, plus
 * rows in rim_vouch_relation linking a voucher id to invoice serial numbers and to the expense
 * documents those invoices belong to. openAddVouch and openVouchDetail prepare params and open the
 * rim_add_vouch dialog; updateVouch and deleteVouch write the result back. Both writers go through
 * unlink, which removes old invoice links and clears a touched voucher's expense links once it has
 * no invoice left. addRelation then adds rows without duplicating stored or pending ones.
 */
package kd.imc.rim.formplugin.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票的入账（凭证）信息：发票主表的凭证号、会计属期、入账时间，及凭证关联（rim_vouch_relation：
 * bill_type 2 为发票流水号，1 为发票所在的报销单）。
 */
public class OpenVoucherDetailService {

    /** 发票列表手工维护的凭证的来源 */
    public static final String RESOURCE = "rim_invoice";
    /**
     * Dialog opened by both open methods.
     */
    public static final String VOUCH_FORM = "rim_add_vouch";
    /**
     * bill_type values in rim_vouch_relation: for 1, billid is an expense id; for 2, it is an
     * invoice serial number.
     */
    private static final String BILL_TYPE_EXPENSE = "1";
    private static final String BILL_TYPE_INVOICE = "2";

    private OpenVoucherDetailService() {
    }

    /**
     * 选中发票维护入账信息：流水号记入页面缓存 add_vouch_serials，已有凭证的记入 is_vouch_serials；
     * 有已入账的发票时先确认（确认回调标识为 type），否则直接打开维护页面（关闭回调标识为 type）
     */
    public static void openAddVouch(AbstractFormPlugin plugin, String type, Object[] pks) {
        // Loaded by the given pks, so ids that no longer exist drop out. When none remain, a tip
        // shows for 2000 and nothing is cached.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id,serial_no,vouch_no",
                new QFilter[]{new QFilter("id", "in", pks)});
        if (invoices.length == 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "OpenVoucherDetailService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        StringBuilder serials = new StringBuilder();
        StringBuilder vouched = new StringBuilder();
        for (DynamicObject invoice : invoices) {
            // Each serial gets a trailing comma. Example: S1 without a voucher and S2 with V9 give
            // serials "S1,S2," and vouched "S2,", so the confirm is shown.
            serials.append(invoice.getString("serial_no")).append(',');
            if (StringUtils.isNotEmpty(invoice.getString("vouch_no"))) {
                vouched.append(invoice.getString("serial_no")).append(',');
            }
        }
        // Both lists are cached on either branch, even when the dialog opens directly with params.
        plugin.getPageCache().put("add_vouch_serials", serials.toString());
        plugin.getPageCache().put("is_vouch_serials", vouched.toString());
        if (vouched.length() > 0) {
            // The dialog is not opened here; the answer comes back to the plugin with callback id
            // type.
            plugin.getView().showConfirm(ResManager.loadKDString("所选发票中有已维护入账信息的发票，继续将覆盖原入账信息，是否继续？",
                    "OpenVoucherDetailService_1", "imc-rim-formplugin"), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(type, plugin));
            return;
        }
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.put("serials", serials.toString());
        // Empty because on this branch no selected invoice has a voucher yet; the dialog is opened
        // with type as its close callback id.
        customParams.put("isVouchSerials", "");
        ViewUtil.openDialog(plugin, null, customParams, VOUCH_FORM, type);
    }

    /**
     * 打开一张发票的入账信息：有维护权限时可修改（关闭回调标识 add_vouch），否则只读；没有入账信息时提示
     */
    public static void openVouchDetail(AbstractFormPlugin plugin, Long mainId, String type) {
        DynamicObject invoice = mainId == null ? null : QueryServiceHelper.queryOne("rim_invoice",
                "serial_no,vouch_no,account_date,account_time,org_id", new QFilter[]{new QFilter("id", "=", mainId)});
        // A null id and an invoice without vouch_no both end in the same tip.
        if (invoice == null || StringUtils.isEmpty(invoice.getString("vouch_no"))) {
            plugin.getView().showTipNotification(ResManager.loadKDString("该发票没有入账信息", "OpenVoucherDetailService_2", "imc-rim-formplugin"), 2000);
            return;
        }
        String serialNo = invoice.getString("serial_no");
        // Only the invoice link (bill_type 2) is read; when there is none, vouchid goes out as an
        // empty string.
        DynamicObject relation = QueryServiceHelper.queryOne("rim_vouch_relation", "vouchid",
                new QFilter[]{new QFilter("billid", "=", serialNo), new QFilter("bill_type", "=", BILL_TYPE_INVOICE)});
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("vouchid", relation == null ? "" : relation.getString("vouchid"));
        customParams.put("vouch_no", invoice.getString("vouch_no"));
        // Dates go out as text in yyyy-MM-dd HH:mm:ss, empty when unset.
        customParams.put("account_date", format(invoice.getDate("account_date")));
        customParams.put("account_time", format(invoice.getDate("account_time")));
        // Same trailing-comma form as openAddVouch.
        customParams.put("serials", serialNo + ",");
        // Permission is checked for the vouch operation against the invoice's own org, and only
        // the boolean on the pair's right side decides.
        boolean canEdit = InvoiceOperateService.checkMustAllPermission(InvoiceOperateService.OPERATE_TYPE_VOUCH,
                Collections.singletonList(invoice.getLong("org_id"))).getRight();
        if (!canEdit) {
            // openInvoice 1 is set only when editing is not allowed.
            customParams.put("openInvoice", "1");
        }
        // An editable dialog closes back with OPERATE_TYPE_VOUCH as its id, a read-only one with
        // the caller's type.
        ViewUtil.openDialog(plugin, null, customParams, VOUCH_FORM, canEdit ? InvoiceOperateService.OPERATE_TYPE_VOUCH : type);
    }

    /**
     * 去掉这些发票的入账信息及其凭证关联；凭证没有发票了时，它与报销单的关联也删除
     */
    public static void deleteVouch(String[] serials) {
        // Blank entries are dropped and the rest trimmed, so "S1, ,S2," yields [S1, S2]. Null or
        // all-blank input returns without touching anything.
        List<String> serialNos = new ArrayList<>(serials == null ? 0 : serials.length);
        for (String serial : serials == null ? new String[0] : serials) {
            if (StringUtils.isNotBlank(serial)) {
                serialNos.add(serial.trim());
            }
        }
        if (serialNos.isEmpty()) {
            return;
        }
        // Serials that match no invoice are not loaded, yet unlink still runs for every given
        // serial.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id,vouch_no,account_date,account_time",
                new QFilter[]{new QFilter("serial_no", "in", serialNos)});
        for (DynamicObject invoice : invoices) {
            invoice.set("vouch_no", null);
            invoice.set("account_date", null);
            invoice.set("account_time", null);
        }
        // Clearing the three fields is saved before the relations are removed.
        SaveServiceHelper.save(invoices);
        // A null keepVouchId removes every invoice link of these serials.
        unlink(serialNos, null);
    }

    /**
     * 保存入账信息：data 为 vouch_no、vouchid、account_date、account_time、serials（逗号分隔流水号），
     * isVouchSerials（先去掉入账信息的发票，可空）。发票写上凭证号和日期，关联到凭证 vouchid，所在报销单也关联到凭证。
     *
     * @throws MsgException 凭证号为空或没有发票
     */
    public static void updateVouch(Map<String, Object> data) {
        // str keeps null as null, so a missing key fails the emptiness checks below.
        String vouchNo = str(data.get("vouch_no"));
        String vouchId = str(data.get("vouchid"));
        List<String> serialNos = CommonUtils.getMultiValues(str(data.get("serials")));
        // Both the voucher number and the voucher id are required; either one empty raises the
        // same message.
        if (StringUtils.isEmpty(vouchNo) || StringUtils.isEmpty(vouchId)) {
            throw new MsgException(ResManager.loadKDString("“凭证号”不能为空。", "OpenVoucherDetailService_3", "imc-rim-formplugin"));
        }
        if (serialNos.isEmpty()) {
            throw new MsgException(ResManager.loadKDString("请先选择发票", "OpenVoucherDetailService_0", "imc-rim-formplugin"));
        }
        String isVouchSerials = str(data.get("isVouchSerials"));
        if (StringUtils.isNotEmpty(isVouchSerials)) {
            // Invoices listed here lose their entry and links first, then the serials below are
            // written fresh.
            deleteVouch(isVouchSerials.split(","));
        }
        // 一张发票只有一个凭证：原凭证（old_vouchid 或其他凭证）上的这些发票移走
        unlink(serialNos, vouchId);
        // Serials not found are left out; only when none is found does it throw, listing every
        // requested serial.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id,serial_no,vouch_no,account_date,account_time",
                new QFilter[]{new QFilter("serial_no", "in", serialNos)});
        if (invoices.length == 0) {
            throw new MsgException(String.format(ResManager.loadKDString("发票不存在：%s", "OpenVoucherDetailService_4", "imc-rim-formplugin"),
                    String.join(",", serialNos)));
        }
        // Blank or missing dates become null, which clears the field.
        Date accountDate = date(data.get("account_date"));
        Date accountTime = date(data.get("account_time"));
        // Sized for each invoice plus one relation per invoice; expense relations may add more.
        List<DynamicObject> saves = new ArrayList<>(invoices.length * 2);
        // Deduplicates serials while keeping their load order.
        Set<String> linked = new LinkedHashSet<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            invoice.set("vouch_no", vouchNo);
            invoice.set("account_date", accountDate);
            invoice.set("account_time", accountTime);
            saves.add(invoice);
            linked.add(invoice.getString("serial_no"));
        }
        for (String serialNo : linked) {
            // Skipped when the same voucher-invoice link already exists.
            addRelation(saves, vouchId, serialNo, BILL_TYPE_INVOICE);
        }
        // Expense documents are found through rim_expense_relation by serial number. Two invoices
        // of one expense yield that expense id twice, and addRelation keeps only the first.
        for (DynamicObject relation : QueryServiceHelper.query("rim_expense_relation", "expense_id",
                new QFilter[]{new QFilter("serial_no", "in", new ArrayList<>(linked))})) {
            addRelation(saves, vouchId, relation.getString("expense_id"), BILL_TYPE_EXPENSE);
        }
        // Invoices and new relation rows go out in one save call.
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
    }

    /** 删除发票与凭证（keepVouchId 以外的）的关联，凭证没有发票后删除它的报销单关联 */
    private static void unlink(List<String> serialNos, String keepVouchId) {
        // Base filter: the invoice-type links of these serials.
        QFilter filter = new QFilter("billid", "in", serialNos).and("bill_type", "=", BILL_TYPE_INVOICE);
        if (keepVouchId != null) {
            // With a keep id, links to that voucher stay, so updateVouch does not drop and re-add
            // its current links.
            filter.and("vouchid", "!=", keepVouchId);
        }
        // Vouchers are collected before the delete, since afterwards their rows are gone.
        Set<String> vouchIds = new LinkedHashSet<>(4);
        for (DynamicObject row : QueryServiceHelper.query("rim_vouch_relation", "vouchid", new QFilter[]{filter})) {
            vouchIds.add(row.getString("vouchid"));
        }
        DeleteServiceHelper.delete("rim_vouch_relation", new QFilter[]{filter});
        for (String id : vouchIds) {
            // Example: V1 is linked to S1 and expense E1. unlink([S1], V2) deletes V1–S1, finds no
            // invoice row left on V1, then deletes V1–E1 too.
            QFilter invoicesLeft = new QFilter("vouchid", "=", id).and("bill_type", "=", BILL_TYPE_INVOICE);
            if (!QueryServiceHelper.exists("rim_vouch_relation", new QFilter[]{invoicesLeft})) {
                DeleteServiceHelper.delete("rim_vouch_relation", new QFilter[]{new QFilter("vouchid", "=", id)});
            }
        }
    }

    /**
     * Adds a relation row to saves unless billId is empty, an identical row is already stored, or
     * a pending relation in saves already has this billid and bill_type.
     */
    private static void addRelation(List<DynamicObject> saves, String vouchId, String billId, String billType) {
        QFilter same = new QFilter("vouchid", "=", vouchId).and("billid", "=", billId).and("bill_type", "=", billType);
        if (StringUtils.isEmpty(billId) || QueryServiceHelper.exists("rim_vouch_relation", new QFilter[]{same})) {
            return;
        }
        // saves also holds rim_invoice objects, so only rim_vouch_relation rows are compared.
        // vouchid is not compared, since every pending row in one call carries the same one.
        for (DynamicObject pending : saves) {
            if ("rim_vouch_relation".equals(pending.getDataEntityType().getName()) && billId.equals(pending.getString("billid"))
                    && billType.equals(pending.getString("bill_type"))) {
                return;
            }
        }
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("rim_vouch_relation");
        relation.set("vouchid", vouchId);
        relation.set("billid", billId);
        relation.set("bill_type", billType);
        // Marks the row as maintained from the invoice list.
        relation.set("resource", RESOURCE);
        saves.add(relation);
    }

    private static Date date(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        // Blank text gives null; other text is parsed by DateUtils.stringToDate.
        return value == null || StringUtils.isBlank(value.toString()) ? null : DateUtils.stringToDate(value.toString());
    }

    private static String format(Date date) {
        return date == null ? "" : DateUtils.format(date, "yyyy-MM-dd HH:mm:ss");
    }

    private static String str(Object value) {
        return value == null ? null : value.toString();
    }
}
