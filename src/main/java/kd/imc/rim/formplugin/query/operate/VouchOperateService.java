/*
 * Drives the link-voucher flow for invoices selected in a list view. operate checks the selection
 * and per-org permission, then hands the selected ids to OpenVoucherDetailService.openAddVouch.
 * confirmCallBack reacts to a confirmation box whose callback id equals the operation type; on Yes
 * it opens the rim_add_vouch dialog with serial numbers read from the page cache. closedCallBack
 * handles the map that dialog returns: it either only logs and refreshes, or first runs
 * OpenVoucherDetailService.updateVouch and then logs, notifies and refreshes.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.OpenVoucherDetailService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 凭证操作实现类
 */
public class VouchOperateService extends InvoiceOperateService {

    /**
     * Unlike UpdateVouchService, operate here neither checks the type nor calls the inherited
     * operate, so the same flow runs for whatever type this is built with.
     */
    public VouchOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        //所选项目校验
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;

        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "VouchOperateService_2", "imc-rim-formplugin"), 2000);
            return;
        }
        // Only the distinct org ids from this query feed the permission check; the other selected
        // fields are not read.
        QFilter qFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "invoice_code,billno,invoice_no,invoice_type,org_id", new QFilter[]{qFilter});

        long[] orgIds = collection.stream().mapToLong(m -> m.getLong("org_id")).distinct().toArray();
        List<Long> collect = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
        Pair<String, Boolean> permissionPair = checkMustAllPermission(type, collect);
        // This method writes no log on the permitted path; closedCallBack logs once the dialog
        // returns data.
        if (permissionPair.getRight()) {
            OpenVoucherDetailService.openAddVouch(plugin, type, selectCollection.getPrimaryKeyValues());
        } else {
            if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
                plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
            }
            saveOperateLog(getItemName(type), permissionPair.getLeft(), null);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a message box opened under this operation's type and answered Yes proceeds; No or a
        // different callback id does nothing.
        if (type.equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 打开关联凭证页面
            Map<String, Object> customParams = new HashMap<>(1);
            // The serial numbers and the is_vouch_serials marker must already be in the page cache
            // under these keys. They are passed on unchanged, and type is reused as the dialog's
            // close callback id.
            String serials = plugin.getPageCache().get("add_vouch_serials");
            String isVouchSerials = plugin.getPageCache().get("is_vouch_serials");
            customParams.put("serials", serials);
            customParams.put("isVouchSerials", isVouchSerials);
            ViewUtil.openDialog(this.plugin, null, customParams, "rim_add_vouch", type);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The dialog is expected to return a map; when it returns nothing, the callback does
        // nothing.
        Map<String, Object> data = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (null != data) {
            // updateBillList "1" takes a shorter path: log, clear selection and refresh, with no
            // updateVouch call and no success message here.
            if ("1".equals(data.get("updateBillList"))) {
                String serials = (String) data.get("serials");
                List<String> serialnos = CommonUtils.getMultiValues(serials);
                // The logged count is the number of parsed serial numbers, not the number of rows
                // selected in the list.
                if (!ObjectUtils.isEmpty(serialnos)) {
                    saveOperateLog(getItemName(type), String.format(ResManager.loadKDString("操作发票%1$s张", "InvoiceOperateService_53", "imc-rim-formplugin"), serialnos.size()), null);
                }

                BillList billlist = this.plugin.getControl("billlistap");
                billlist.clearSelection();
                billlist.refresh();
                return;
            }

            String serials = (String) data.get("serials");
            List<String> serialnos = CommonUtils.getMultiValues(serials);
            // With no serial numbers nothing runs and the list is not refreshed. Otherwise the
            // update, log, success notice and refresh run in that order.
            if (!ObjectUtils.isEmpty(serialnos)) {
                //支出单更新操作
                OpenVoucherDetailService.updateVouch(data);
                //Log
                saveOperateLog(getItemName(type), String.format(ResManager.loadKDString("操作发票%1$s张", "InvoiceOperateService_53", "imc-rim-formplugin"), serialnos.size()), null);
                this.plugin.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "VouchOperateService_1", "imc-rim-formplugin"));
                BillList billlist = this.plugin.getControl("billlistap");
                billlist.clearSelection();
                billlist.refresh();
            }
        }
    }
}
