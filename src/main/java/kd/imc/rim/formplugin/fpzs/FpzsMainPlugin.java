/*
 * Hosts the invoice assistant page. Every collecting button is routed to the FpzsOperateService
 * for its key, which opens a child page. When that page closes, its returned invoiceIds and
 * attachIds are merged into two id lists kept as JSON in the page cache. The clicked key is cached
 * before the service runs because services read it back, and the close event is handed to the
 * service for the same action id so it can do extra work such as storing uploads. btnok turns the
 * collected ids into row data for the opening bill and closes the page.
 */
package kd.imc.rim.formplugin.fpzs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.formplugin.fpzs.operate.FpzsOperateService;

/**
 * The invoice assistant's main page (rim_fpzs_main): each operate_* / pc_oversea_* button runs its
 * {@link FpzsOperateService}; what the opened pages return (invoiceIds, attachIds) is collected, and btnok hands the
 * collected invoices and attachments back to the bill that opened the assistant.
 */
public class FpzsMainPlugin extends LicenseFormPlugin {
    /** page cache: the operate button last clicked */
    public static final String OPERATE_KEY = "operate_key";
    /**
     * Used both as page-cache keys for the collected id lists and as the keys read from a child
     * page's return map.
     */
    public static final String INVOICE_IDS = "invoiceIds";
    public static final String ATTACH_IDS = "attachIds";
    private static final String BTN_OK = "btnok";
    /**
     * Passed as the lifetime to createEventCode when the page data is registered.
     */
    private static final int EVENT_CODE_TIMEOUT = 2 * 60 * 60;
    private static final String[] OPERATE_KEYS = {"operate_upload", "operate_multi_upload", "operate_attach_upload", "operate_qrcode",
        "operate_attach_qrcode", "operate_enter", "operate_scanner", "operate_attach_scanner", "operate_san_gun",
        "operate_company_invoice", "operate_person_invoice", "operate_supplier_invoice", "operate_attach_person",
        "pc_oversea_file_upload", "pc_oversea_phone_upload", "pc_oversea_enter", "pc_oversea_scanner", "pc_oversea_company",
        "pc_oversea_person"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every key here goes through click to FpzsOperateService.newInstance; a key with no
        // service is only cached.
        this.addClickListeners(OPERATE_KEYS);
        this.addClickListeners(BTN_OK);
    }

    /**
     * The page's bill data is kept under its page id, the event code its child pages are opened with.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The custom params are copied into a JSONObject and stored under this page's id, which
        // the services pass to child pages through addEventCode.
        FpzsMainService.createEventCode(new JSONObject(FpzsMainService.getCustomParam(this)), getView().getPageId(), EVENT_CODE_TIMEOUT);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            returnSelected();
            return;
        }
        // Cached before the service is built because InvoiceUploadOperateService reads this key to
        // pick its oversea flag and callback id.
        getPageCache().put(OPERATE_KEY, key);
        FpzsOperateService service = FpzsOperateService.newInstance(this, key);
        if (service != null) {
            service.operate();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object data = e.getReturnData();
        // A map returned by any child page is merged first, so services need not collect plain
        // invoiceIds or attachIds themselves; the label refreshes only when at least one id was
        // new.
        if (data instanceof Map) {
            Map<String, Object> returned = (Map<String, Object>) data;
            int added = addSelected(this, INVOICE_IDS, returned.get(INVOICE_IDS)) + addSelected(this, ATTACH_IDS, returned.get(ATTACH_IDS));
            if (added > 0) {
                showSelectedCount();
            }
        }
        // The action id is the key the service gave to CloseCallBack, so the same kind of service
        // handles its own close, for example AttachUploadOperateService storing uploaded files.
        FpzsOperateService service = FpzsOperateService.newInstance(this, e.getActionId());
        if (service != null) {
            service.closedCallBack(e);
        }
    }

    /**
     * Adds ids to the page's collected invoices (INVOICE_IDS) or attachments (ATTACH_IDS), each once; returns how many
     * were new.
     */
    public static int addSelected(AbstractFormPlugin plugin, String key, Object ids) {
        // Anything other than a non-empty Collection returns 0 and leaves the cache untouched.
        if (!(ids instanceof Collection) || ((Collection<?>) ids).isEmpty()) {
            return 0;
        }
        Set<Long> selected = getSelected(plugin, key);
        int before = selected.size();
        for (Object id : (Collection<?>) ids) {
            if (id != null) {
                // Ids may arrive as numbers or strings; each is parsed through toString, so a
                // non-numeric id throws NumberFormatException.
                selected.add(Long.valueOf(id.toString()));
            }
        }
        // getSelected returns a fresh set, so the merged set must be written back here to last.
        // Example: cached [1,2] plus ["2","3",null] stores [1,2,3] and returns 1.
        plugin.getPageCache().put(key, JSON.toJSONString(selected));
        return selected.size() - before;
    }

    private static Set<Long> getSelected(AbstractFormPlugin plugin, String key) {
        String cached = plugin.getPageCache().get(key);
        // The cached order is kept, and a missing key gives an empty set.
        Set<Long> selected = new LinkedHashSet<>();
        if (cached != null) {
            selected.addAll(JSON.parseArray(cached, Long.class));
        }
        return selected;
    }

    public void showSelectedCount() {
        // Both counts are read back from the cache, so they include ids that services added
        // through addSelected.
        Label label = getControl("labelap_selected");
        label.setText(String.format(ResManager.loadKDString("已选发票%1$s张，附件%2$s个", "FpzsMainPlugin_0", "imc-rim-formplugin"),
                getSelected(this, INVOICE_IDS).size(), getSelected(this, ATTACH_IDS).size()));
    }

    /**
     * Returns {invoiceData: [{serialNo, invoiceCode, invoiceNo, availableAmount, invoiceType}], attachData: [{attachNo,
     * attachName}]} and closes; with nothing collected only a tip is shown.
     */
    private void returnSelected() {
        Set<Long> invoiceIds = getSelected(this, INVOICE_IDS);
        Set<Long> attachIds = getSelected(this, ATTACH_IDS);
        // Pressing btnok with nothing collected leaves the page open.
        if (invoiceIds.isEmpty() && attachIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先采集发票或附件。", "FpzsMainPlugin_1", "imc-rim-formplugin"));
            return;
        }
        JSONArray invoiceData = new JSONArray();
        // Rows come back in query order, and ids with no matching rim_invoice row are left out of
        // invoiceData without notice.
        for (DynamicObject invoice : query("rim_invoice", "id,serial_no,invoice_code,invoice_no,total_amount,invoice_type", invoiceIds)) {
            JSONObject item = new JSONObject();
            item.put("serialNo", invoice.getString("serial_no"));
            item.put("invoiceCode", invoice.getString("invoice_code"));
            item.put("invoiceNo", invoice.getString("invoice_no"));
            // The bill receives the invoice's total_amount as availableAmount.
            item.put("availableAmount", invoice.getBigDecimal("total_amount"));
            item.put("invoiceType", invoice.get("invoice_type"));
            invoiceData.add(item);
        }
        JSONArray attachData = new JSONArray();
        for (DynamicObject attach : query("rim_attach", "id,serial_no,attach_name", attachIds)) {
            JSONObject item = new JSONObject();
            // The serial_no of rim_attach is returned as attachNo.
            item.put("attachNo", attach.getString("serial_no"));
            item.put("attachName", attach.getString("attach_name"));
            attachData.add(item);
        }
        JSONObject result = new JSONObject();
        result.put("invoiceData", invoiceData);
        result.put("attachData", attachData);
        getView().returnDataToParent(result);
        getView().close();
    }

    private static List<DynamicObject> query(String entity, String fields, Set<Long> ids) {
        List<DynamicObject> rows = new ArrayList<>(ids.size());
        // An empty id set skips the query instead of sending an empty "in" filter.
        if (!ids.isEmpty()) {
            rows.addAll(QueryServiceHelper.query(entity, fields, new QFilter[]{new QFilter("id", "in", new ArrayList<>(ids))}));
        }
        return rows;
    }
}
