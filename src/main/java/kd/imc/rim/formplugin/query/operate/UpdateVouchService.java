/*
 * Re-sends voucher data for the selected invoices to the voucher-saving service. operate() first
 * runs the inherited operation. For the "update_vouch" type it then checks the selection and org
 * permission, and requires every loaded invoice to carry both an expense number and a voucher
 * number before passing their serial numbers to updateVouch. updateVouch maps each serial number
 * to voucher relation rows, finds the bills sharing that voucher, and calls updateVouchInfo once
 * per target; updateVouchInfo reads the gl_voucher row and sends it through
 * AbstractFpzsService.saveVoucher. The vouchUpdateFailed flag is the shared state: updateVouch
 * clears it, updateVouchInfo sets it on any failure, and updateVouch reads it afterwards to pick
 * the notification.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.multitenant.service.AbstractFpzsService;
import kd.imc.rim.common.utils.MetadataUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 更新发票凭证服务
 */
public class UpdateVouchService extends InvoiceOperateService {

    private static final Log LOGGER = LogFactory.getLog(UpdateVouchService.class);

    /**
     * Set by updateVouchInfo when a voucher query or save fails. It is only meaningful after
     * updateVouch has reset it at its start and finished its loop; calling updateVouchInfo on its
     * own leaves whatever value an earlier run set.
     */
    private boolean vouchUpdateFailed;

    /**
     * Stores the operation type and the owning form plugin in inherited fields. operate only acts
     * when the type is "update_vouch", and the plugin must be a list plugin for the cast there to
     * succeed.
     */
    public UpdateVouchService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        // The inherited operation runs first for any type; the voucher update below is added only
        // for "update_vouch".
        super.operate();
        if ("update_vouch".equals(type)) {
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;

            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "RelayInvoiceService_0", "imc-rim-formplugin"), 2000);
                return;
            }
            // Only org_id is used from this light query, so that permission is checked per
            // distinct organisation; for example, invoices in orgs 10, 10 and 20 give the list
            // [10, 20].
            QFilter qFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "invoice_code,billno,invoice_no,invoice_type,org_id", new QFilter[]{qFilter});

            long[] orgIds = collection.stream().mapToLong(m -> m.getLong("org_id")).distinct().toArray();
            List<Long> collect = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
            // The right side decides whether to proceed; the left side is the message shown and
            // logged when it does not.
            Pair<String, Boolean> permissionPair = checkMustAllPermission(type, collect);
            if (permissionPair.getRight()) {

                //1.获取所选发票(如果发票无相关单据或凭证数据直接提示)
                Map<String, String> invoiceBillsMap = new HashMap<>(8);
                Object[] primaryKeyValues = selectCollection.getPrimaryKeyValues();
                // The full invoices are loaded here because expense_num, vouch_no and serial_no
                // are not among the fields queried above.
                DynamicObject[] mainInvoices = BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("rim_invoice"));

                // Invoice numbers are gathered in a set, so two selected invoices sharing a number
                // appear once in the warning.
                Set<String> tips = new HashSet<>(8);
                for (DynamicObject mainInvoice : mainInvoices) {
                    String expenseNo = mainInvoice.getString("expense_num");
                    String vouchNo = mainInvoice.getString("vouch_no");
                    // An invoice is incomplete if either its expense number or its voucher number
                    // is empty. Complete ones are keyed by serial_no, with the expense number as
                    // value.
                    if (StringUtils.isEmpty(expenseNo) || StringUtils.isEmpty(vouchNo)) {
                        tips.add(mainInvoice.getString("invoice_no"));
                    } else {
                        invoiceBillsMap.put(mainInvoice.getString("serial_no"), expenseNo);
                    }
                }
                // The check is all-or-nothing: one incomplete invoice stops the whole batch before
                // any voucher is updated. The set is printed in its toString form, such as [001,
                // 002].
                if(!tips.isEmpty()){
                    plugin.getView().showTipNotification(String.format(ResManager.loadKDString("所选发票中有未关联单据或凭证数据，请检查后重试： %1$s。", "UpdateVouchService_1", "imc-rim-formplugin"), tips), 2000);
                    return;
                }

                //2.更新
                updateVouch(invoiceBillsMap, true);

                //3.Log
                saveOperateLog(getItemName(type), String.format(ResManager.loadKDString("操作发票%1$s张", "InvoiceOperateService_53", "imc-rim-formplugin"), primaryKeyValues.length), null);
                // Selection is cleared and the list reloaded only on the permitted path, after the
                // update, so the list shows the data saved by it.
                BillList billlist = this.plugin.getControl("billlistap");
                billlist.clearSelection();
                billlist.refresh();

            } else {
                if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
                    plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
                }
                // A denied attempt is still logged, with the permission message as detail even
                // when that message is empty and no tip was shown.
                saveOperateLog(getItemName(type), permissionPair.getLeft(), null);
            }
        }
    }

    /**
     * Only the keys (invoice serial numbers) are used. isPlugin decides whether a success or
     * failure notification is shown on the plugin's view.
     */
    public void updateVouch(Map<String, String> invoiceBillsMap, boolean isPlugin) {
        //1.根据票据号查询凭证信息
        vouchUpdateFailed = false;
        // The flag was just cleared so that a failure from an earlier call does not carry into
        // this result. Serial numbers are matched against billid of relation rows whose bill_type
        // is "2"; with no matching rows the loop is skipped and a plugin call reports success.
        Set<String> serialNos = invoiceBillsMap.keySet();
        QFilter qFilter = new QFilter("billid", "in", serialNos.toArray());
        QFilter billTypeFilter = new QFilter("bill_type", "=", "2");
        DynamicObjectCollection vouchRelationInfos = QueryServiceHelper.query("rim_vouch_relation", "vouchid, billid, resource",
                new QFilter[]{qFilter, billTypeFilter});
        if (!CollectionUtils.isEmpty(vouchRelationInfos)) {
            // Each relation row is handled on its own, so a voucher linked to several selected
            // invoices is sent once per matching row.
            for (DynamicObject vouchRelation : vouchRelationInfos) {
                String vouchId = vouchRelation.getString("vouchid");
                String resource = vouchRelation.getString("resource");
                //2.根据凭证查询对应支出单
                DynamicObjectCollection expenseIdObject = QueryServiceHelper.query("rim_vouch_relation", "billid", new QFilter[]{
                        new QFilter("vouchid", "=", vouchId).and(
                                new QFilter("resource", "=", resource)).and(
                                new QFilter("bill_type", "=", "1"))});
                // When the same voucher and resource also relate to bills of type "1", one update
                // per such bill is sent with its id. Only when none exist does the code fall back
                // to the invoice serial number taken from billid.
                if(!CollectionUtils.isEmpty(expenseIdObject)){
                    for(DynamicObject billIdObj : expenseIdObject){
                        String expenseId = billIdObj.getString("billid");
                        //3.调用更新凭证接口
                        updateVouchInfo(vouchId, expenseId, null);
                    }
                    continue;
                }
                //4.未获取到支出单时按票据号更新
                updateVouchInfo(vouchId, null, vouchRelation.getString("billid"));

            }
        }
        // updateVouchInfo never rethrows; it records failures so the right notification is shown.
        if (isPlugin) {
            if (vouchUpdateFailed) {
                plugin.getView().showErrorNotification(ResManager.loadKDString("更新凭证失败", "UpdateVouchService_2", "imc-rim-formplugin"));
            } else {
                plugin.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "VouchOperateService_1", "imc-rim-formplugin"), 2000);
            }
        }
    }

    /**
     * Builds and sends the payload for one voucher. updateVouch passes exactly one of expenseId
     * and serialNo; the null one stays out of the parameter map.
     */
    private void updateVouchInfo(String vouchId, String expenseId, String serialNo) {
        // An empty voucher id is skipped without setting the flag, so it never turns the overall
        // result into an error.
        if (StringUtils.isEmpty(vouchId)) {
            LOGGER.info("凭证id为空");
            return;
        }
        JSONObject voucherInfo = new JSONObject();
        voucherInfo.put("vouchId", vouchId);
        //3.查询凭证信息
        try {
            // Long.parseLong throws for a non-numeric id; that is caught below and counts as a
            // failure.
            DynamicObject glVoucherObject = QueryServiceHelper.queryOne("gl_voucher", MetadataUtil.getFields("gl_voucher"),
                    new QFilter[]{new QFilter("id", "=", Long.parseLong(vouchId))});
            // A missing voucher is only logged: it returns before the flag is touched, so it does
            // not count as a failure.
            if (glVoucherObject == null) {
                LOGGER.info("未找到凭证gl_voucher:{}", vouchId);
                return;
            }
            voucherInfo.put("vouchNo", glVoucherObject.get("billno"));
            // A new formatter is made per call. A null bizdate or bookeddate makes format throw,
            // which the catch records as a failure.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            voucherInfo.put("businessDate", formatter.format(glVoucherObject.getDate("bizdate")));
            voucherInfo.put("accountDate", formatter.format(glVoucherObject.getDate("bookeddate")));
            // resource is always "4" in this payload, whatever the relation row's resource was.
            voucherInfo.put("resource", "4");
            Map<String, Object> param = Maps.newHashMap();
            if (StringUtils.isNotEmpty(expenseId)){
                JSONArray expenseIdArray = new JSONArray();
                expenseIdArray.add(expenseId);
                param.put("expenseIdArray", expenseIdArray);
            }
            if (StringUtils.isNotEmpty(serialNo)){
                JSONArray serialNoArray = new JSONArray();
                serialNoArray.add(serialNo);
                param.put("serialNoArray", serialNoArray);
            }
            // The map carries voucherInfo plus either expenseIdArray or serialNoArray, each a
            // one-element JSON array.
            param.put("voucherInfo", voucherInfo);
            AbstractFpzsService service = AbstractFpzsService.newInstance();
            Map<String, Object> result = service.saveVoucher(param);
            // Any result other than errcode "0000" is recorded as a failure.
            if (result != null && "0000".equals(result.get("errcode"))) {
                LOGGER.info("更新凭证成功：{}", vouchId);
            } else {
                vouchUpdateFailed = true;
                LOGGER.error("更新凭证失败:{}, {}", vouchId, result);
            }
        } catch (Exception e) {
            vouchUpdateFailed = true;
            // Any exception from the query, formatting or service call stops here after setting
            // the flag, so the loop in updateVouch goes on with the next voucher.
            LOGGER.error("更新凭证失败:{}", e.getMessage(), e);
        }
    }

}
