/*
 * Lets the user pick invoice tags for one or more invoices and writes the choice into
 * rim_invoice.mul_class. operate requires the tag permission for every org of the selected
 * invoices and caches their serial numbers under SERIALS_CACHE. It then opens the chooser, asking
 * for confirmation first when any invoice already has tags. The confirmation and the chooser's
 * close callback both use the key OPERATE_TYPE_CLASS_INVOICE, and closedCallBack reads the cached
 * serials back. The cache must therefore be filled before showChooser runs; it is removed after
 * the save.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.CommonUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 维护标签：给选中发票选择发票标签（rim_invoice.mul_class），系统自动分类的标签保留
 */
public class ClassInvoiceService extends InvoiceOperateService {

    private static final Log LOGGER = LogFactory.getLog(ClassInvoiceService.class);

    /** 页面缓存：正在维护标签的发票流水号（逗号分隔） */
    public static final String SERIALS_CACHE = "class_invoice_serials";
    public static final String CLASS_FORM = "rim_chose_invoice_class";

    public ClassInvoiceService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        ListSelectedRowCollection selected = ((IListView) plugin.getView()).getSelectedRows();
        if (selected == null || selected.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "ClassInvoiceService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id,serial_no,mul_class,org_id",
                new QFilter[]{new QFilter("id", "in", selected.getPrimaryKeyValues())});
        List<Long> orgIds = Arrays.stream(invoices).map(i -> i.getLong("org_id")).distinct().collect(Collectors.toList());
        Pair<String, Boolean> permission = checkMustAllPermission(type, orgIds);
        if (!permission.getRight()) {
            if (StringUtils.isNotEmpty(permission.getLeft())) {
                plugin.getView().showTipNotification(permission.getLeft(), 2000);
            }
            saveOperateLog(getItemName(type), permission.getLeft(), null);
            return;
        }
        // Serials are written comma-terminated, so S1 and S2 give "S1,S2,". The same string is
        // cached and passed to the chooser.
        StringBuilder serials = new StringBuilder();
        boolean tagged = false;
        for (DynamicObject invoice : invoices) {
            serials.append(invoice.getString("serial_no")).append(',');
            DynamicObjectCollection mulClass = invoice.getDynamicObjectCollection("mul_class");
            // One invoice with any tag is enough to require confirmation for the whole selection.
            tagged |= mulClass != null && !mulClass.isEmpty();
        }
        // The cache is filled before either branch because confirmCallBack reads the serials from
        // it rather than from a field.
        plugin.getPageCache().put(SERIALS_CACHE, serials.toString());
        if (tagged) {
            Map<Integer, String> buttons = new HashMap<>(2);
            buttons.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "ClassInvoiceService_1", "imc-rim-formplugin"));
            buttons.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "ClassInvoiceService_2", "imc-rim-formplugin"));
            plugin.getView().showConfirm(ResManager.loadKDString("所选发票已有发票标签，请确认是否修改？", "ClassInvoiceService_3",
                    "imc-rim-formplugin"), "", MessageBoxOptions.YesNo, ConfirmTypes.Delete,
                    new ConfirmCallBackListener(OPERATE_TYPE_CLASS_INVOICE, plugin), buttons);
        } else {
            showChooser(plugin, serials.toString());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Answering No leaves the cached serials in place. The next operate or hyperlink click
        // overwrites them.
        if (MessageBoxResult.Yes == evt.getResult()) {
            showChooser(plugin, plugin.getPageCache().get(SERIALS_CACHE));
        }
    }

    /**
     * 打开标签选择页面，关闭回调标识为 class_invoice
     */
    public static void showChooser(AbstractFormPlugin plugin, String serials) {
        List<String> serialNos = CommonUtils.getMultiValues(serials);
        FormShowParameter param = new FormShowParameter();
        param.setFormId(CLASS_FORM);
        // The chooser gets the first serial on its own plus the full list; an empty list leaves
        // serialNo null.
        param.setCustomParam("serialNo", serialNos.isEmpty() ? null : serialNos.get(0));
        param.setCustomParam("serialNos", serialNos);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(plugin, OPERATE_TYPE_CLASS_INVOICE));
        plugin.getView().showForm(param);
    }

    /**
     * 选中的标签（单选页返回 {choseIds}，多选列表返回选中行）替换发票的人工标签，ext_info.sys_mulclass 中的系统标签保留
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        Set<Object> classIds = new LinkedHashSet<>(8);
        Object returnData = evt.getReturnData();
        // Two return shapes are accepted: a map whose choseIds is a collection, or a selected-rows
        // collection whose primary keys are the tag ids. Anything else, including closing without
        // a choice, leaves classIds empty.
        if (returnData instanceof Map && ((Map<?, ?>) returnData).get("choseIds") instanceof Collection) {
            classIds.addAll((Collection<?>) ((Map<?, ?>) returnData).get("choseIds"));
        } else if (returnData instanceof ListSelectedRowCollection) {
            classIds.addAll(Arrays.asList(((ListSelectedRowCollection) returnData).getPrimaryKeyValues()));
        }
        List<String> serialNos = CommonUtils.getMultiValues(plugin.getPageCache().get(SERIALS_CACHE));
        // With no tag chosen or no cached serials, the method returns before loading anything. An
        // empty choice therefore never wipes existing tags.
        if (classIds.isEmpty() || serialNos.isEmpty()) {
            return;
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id,serial_no,mul_class,ext_info",
                new QFilter[]{new QFilter("serial_no", "in", serialNos)});
        for (DynamicObject invoice : invoices) {
            DynamicObjectCollection mulClass = invoice.getDynamicObjectCollection("mul_class");
            // Manual tags are replaced, not merged. The collection is cleared and rebuilt from the
            // chosen ids followed by the system ids from ext_info. For example, chosen 5 and 7
            // with sys_mulclass "9" give tags 5, 7, 9 in that order.
            mulClass.clear();
            // A fresh set per invoice keeps one invoice's system tags from carrying into the next.
            Set<Object> ids = new LinkedHashSet<>(classIds);
            ids.addAll(sysClassIds(invoice.getString("ext_info")));
            for (Object id : ids) {
                mulClass.addNew().set("fbasedataid_id", id);
            }
        }
        SaveServiceHelper.save(invoices);
        plugin.getPageCache().remove(SERIALS_CACHE);
        saveOperateLog(getItemName(OPERATE_TYPE_CLASS_INVOICE), String.format(ResManager.loadKDString("操作发票%1$s张",
                "InvoiceOperateService_53", "imc-rim-formplugin"), invoices.length), null);
        plugin.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "ClassInvoiceService_4", "imc-rim-formplugin"));
        BillList billList = plugin.getControl("billlistap");
        // The save, cache removal and log have already happened, so a view without billlistap only
        // skips the list refresh.
        if (billList != null) {
            billList.clearSelection();
            billList.refresh();
        }
    }

    /** ext_info 中系统自动分类的标签 id */
    private static List<Object> sysClassIds(String extInfo) {
        List<Object> ids = new ArrayList<>(2);
        if (StringUtils.isEmpty(extInfo)) {
            return ids;
        }
        try {
            JSONObject ext = JSON.parseObject(extInfo);
            String sys = ext == null ? null : ext.getString("sys_mulclass");
            if (StringUtils.isNotEmpty(sys)) {
                // Blank pieces are skipped and the rest are trimmed, so " 3, ,4" gives 3 and 4.
                for (String id : sys.split(",")) {
                    if (StringUtils.isNotBlank(id)) {
                        ids.add(Long.valueOf(id.trim()));
                    }
                }
            }
        } catch (RuntimeException e) {
            // Both a non-JSON ext_info and a non-numeric id land here. Ids parsed before the bad
            // one are kept and returned.
            LOGGER.info("发票扩展信息不是JSON：{}", extInfo);
        }
        return ids;
    }
}
