/*
 * Prepares the signing of invoices, or its reversal, for the selected list rows, or for all rows
 * on the current list page when none are selected. operate checks permission for every distinct
 * organization of those invoices and groups by invoice type the ones that have a serial number and
 * are not already in the target state. It then opens the rim_inv_collect_sign form modally with
 * that summary and the target status. When that form closes with serial numbers, closedCallBack
 * shows success, logs how many invoices were handled and refreshes the list; a refused permission
 * check is shown and logged instead.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;

import org.apache.commons.lang3.tuple.Pair;

public class SignOperateService extends InvoiceOperateService {


    /**
     * The type invoice_sign means signing; any other value is treated as reversing the signing.
     */
    public SignOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        // 签收、反签收
        JSONArray signArray = new JSONArray();
        JSONObject signJsons = new JSONObject();
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        if (kd.bos.orm.util.CollectionUtils.isEmpty(selectCollection)) {
            selectCollection = ((IListView) listPlugin.getView()).getCurrentListAllRowCollection();
        }
        // The target state is "1" for signing and "0" otherwise; invoices whose original_state
        // already equals it are skipped below.
        String status = "invoice_sign".equals(type) ? "1" : "0";
        DynamicObject[] invoices = BusinessDataServiceHelper.load(selectCollection.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("rim_invoice"));
        // Organizations are deduplicated before the permission check, which must pass for all of
        // them.
        long[] orgIds = Arrays.stream(invoices).mapToLong(m -> m.getLong("org_id")).distinct().toArray();

        List<Long> orgIdList = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
        Pair<String, Boolean> permissionPair = checkMustAllPermission(type, orgIdList);
        if (permissionPair.getRight()) {
            for (DynamicObject invoice : invoices) {
                String invoiceType = invoice.getString("invoice_type.id");
                String serialNo = invoice.getString("serial_no");
                if (StringUtils.isNotEmpty(serialNo) && !status.equals(invoice.getString("original_state"))) {
                    JSONObject sign = new JSONObject();
                    StringJoiner serialNos = new StringJoiner(",");
                    serialNos.add(serialNo);
                    int invoiceCount = 1;
                    // Amounts use scale 2 with rounding mode 4, half-up. Worked case: two invoices
                    // of one type, S1 for 10.005 and S2 for 5. After S1, the group holds 10.01,
                    // count 1 and serialNos S1. S2 finds that group, so the fresh object is
                    // dropped, and the group becomes 15.01, count 2 and serialNos S2,S1.
                    BigDecimal invoiceTotalAmount = BigDecimalUtil.transDecimal(invoice.getString("total_amount")).setScale(2, 4);
                    sign.put("invoiceType", invoiceType);
                    sign.put("invoiceTypeName", InputInvoiceTypeEnum.getInvoiceType(Long.valueOf(invoice.getLong("invoice_type.id"))).getName());

                    if (null != signJsons.get(invoiceType)) {
                        sign = (JSONObject) signJsons.get(invoiceType);
                        invoiceTotalAmount = invoiceTotalAmount.add(sign.getBigDecimal("invoiceTotalAmount")).setScale(2, 4);
                        invoiceCount += sign.getInteger("invoiceCount");
                        serialNos.add(sign.getString("serialNos"));
                    }
                    sign.put("invoiceTotalAmount", invoiceTotalAmount);
                    sign.put("invoiceCount", invoiceCount);
                    sign.put("serialNos", serialNos.toString());
                    signJsons.put(invoiceType, sign);
                }
            }
            // The per-type groups are moved into an array with one element per invoice type, which
            // the sign form receives as a JSON string.
            for (Iterator<String> iterator = signJsons.keySet().iterator(); iterator.hasNext(); ) {
                String invoiceType = iterator.next();
                JSONObject signJson = signJsons.getJSONObject(invoiceType);
                signArray.add(signJson);
            }
            //判断无发票 提示
            if (CollectionUtils.isEmpty(signArray)) {
                plugin.getView().showTipNotification(ResManager.loadKDString("无发票可签收!", "SignOperateService_0", "imc-rim-formplugin"), 3000);
                return;
            }
            Map<String, Object> customParams = new HashMap<>(1);
            customParams.put("signArray", signArray.toJSONString());
            customParams.put("status", status);
            // The operation type doubles as the close callback id.
            FormShowParameter showParameter = newPage("rim_inv_collect_sign", customParams, type);
            if (!"invoice_sign".equals(type)) {
                showParameter.setCaption(ResManager.loadKDString("发票反签收", "SignOperateService_1", "imc-rim-formplugin"));
            }
            plugin.getView().showForm(showParameter);
        } else {
            if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
                plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
            }
            // A refused check is still written to the operation log, together with its message.
            saveOperateLog(getItemName(type), permissionPair.getLeft(), null);
        }


    }

    /**
     * Builds a modal form with a title and the given parameters; a close callback is attached only
     * when an id is given.
     */
    private FormShowParameter newPage(String formId, Map<String, Object> customParams, String callBackId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (StringUtils.isNotEmpty(callBackId)) {
            CloseCallBack closeCallBack = new CloseCallBack(plugin, callBackId);
            showParameter.setCloseCallBack(closeCallBack);
        }
        return showParameter;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The return data is cast to a map. Only a map carrying serialNos counts as completed; any
        // other close leaves the list untouched.
        Map<String, Object> callBackData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (null != callBackData && null != callBackData.get("serialNos")) {
            if ("invoice_sign".equals(type)) {
                plugin.getView().showSuccessNotification(ResManager.loadKDString("签收成功。", "SignOperateService_2", "imc-rim-formplugin"), 2000);
            } else {
                plugin.getView().showSuccessNotification(ResManager.loadKDString("反签收成功。", "SignOperateService_3", "imc-rim-formplugin"), 2000);
            }
            String serialNosStr = (String) callBackData.get("serialNos");
            // The logged count is the number of comma-separated serial numbers, so S1,S2,S3 logs 3
            // invoices.
            saveOperateLog(getItemName(type), String.format(ResManager.loadKDString("操作发票%1$s张", "InvoiceOperateService_53", "imc-rim-formplugin"), serialNosStr.split(",").length), null);
            BillList billlist = (BillList) plugin.getControl("billlistap");
            billlist.clearSelection();
            billlist.refresh();

        }
    }
}
