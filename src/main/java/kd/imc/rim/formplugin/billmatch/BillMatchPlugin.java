/*
 * List plugin for three-way bill matching. Each data bind builds a supplier lookup from the
 * current org's in-stock bills and stores it as JSON in the page cache under
 * CACHE_SUPPLIERNAME_ID_MAP. Toolbar clicks go to a new BillMatchService built around this plugin.
 * Close callbacks either open the match log for a returned supplier or refresh the list after
 * matching.
 */
package kd.imc.rim.formplugin.billmatch;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.license.LicenseListPlugin;
import kd.imc.rim.formplugin.billmatch.opreate.BillMatchService;

/**
 * 三单匹配（发票列表）：工具栏按钮交给 BillMatchService 处理；页面缓存供应商名称 -> {supplierId, supplierNumber}
 * 及 "org" -> {org}，取自当前组织入库单的供应商。
 */
public class BillMatchPlugin extends LicenseListPlugin {

    public static final String CACHE_SUPPLIERNAME_ID_MAP = "cache_suppliername_id_map";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the "toolbarap" toolbar is what routes its button clicks to itemClick.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        long orgId = RequestContext.get().getOrgId();
        Map<String, Map<String, String>> suppliers = new LinkedHashMap<>();
        // For each supplier name, the first bill wins through containsKey. If one name appears
        // with two supplier ids, the id of the first bill returned is kept.
        for (DynamicObject bill : QueryServiceHelper.query("rim_instock_bill", "supplier,supplier_name,supplier_no",
                new QFilter("org", "=", orgId).toArray())) {
            String name = bill.getString("supplier_name");
            // Bills with an empty name or a supplier id of 0 are left out of the lookup.
            if (!name.isEmpty() && bill.getLong("supplier") != 0L && !suppliers.containsKey(name)) {
                Map<String, String> supplier = new LinkedHashMap<>(2);
                supplier.put("supplierId", String.valueOf(bill.getLong("supplier")));
                supplier.put("supplierNumber", bill.getString("supplier_no"));
                suppliers.put(name, supplier);
            }
        }
        Map<String, String> org = new LinkedHashMap<>(1);
        org.put("org", String.valueOf(orgId));
        // The "org" entry shares the map with supplier names and is written after the loop, so it
        // replaces a supplier whose name is exactly "org".
        suppliers.put("org", org);
        getPageCache().put(CACHE_SUPPLIERNAME_ID_MAP, SerializationUtils.toJsonString(suppliers));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        new BillMatchService(this).operate(evt.getItemKey());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object data = e.getReturnData();
        // The log is opened only for the OPEN_BILL_MATCH_LOG action when it returns a Map holding
        // supplierId. That id is parsed from its string form into the filter.
        if (BillMatchService.OPEN_BILL_MATCH_LOG.equals(e.getActionId()) && data instanceof Map
                && ((Map<?, ?>) data).get("supplierId") != null) {
            // 供应商正在匹配时，跳转到该供应商的匹配日志
            ListShowParameter log = new ListShowParameter();
            log.setBillFormId("rim_bill_match_log");
            log.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            log.getListFilterParameter().setFilter(new QFilter("supplier", "=",
                    Long.parseLong(((Map<?, ?>) data).get("supplierId").toString())));
            getView().showForm(log);
        } else if ("startMatchCallback".equals(e.getActionId()) || "handMatchCallBack".equals(e.getActionId())) {
            // After a started or manual match, the list reloads to show the new match state.
            getView().invokeOperation("refresh");
        }
    }
}
