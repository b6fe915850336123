/*
 * Runs the deduct and undo-deduct actions on invoices selected in a list. operate checks
 * permission for every organisation involved and validates each invoice against the action type.
 * If all checks pass, it caches the distinct serial numbers and opens either a modal tax-period
 * picker (deduct) or a yes/no confirm (undo). The matching callback then calls deductInvoice,
 * which reads the cached serials, calls the deduction service, refreshes the list and logs the
 * count. operate must therefore run before either callback, because deductInvoice depends on the
 * cache entry that operate writes.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description (抵扣 - 抵扣勾选、抵扣撤销)操作服务
 */
public class DeductTaxOperateService extends InvoiceOperateService {

    /**
     * The type is compared with "deduction_tax" and "undeduction_tax" to pick the status check and
     * the follow-up dialog, and it also serves as the callback id for that dialog.
     */
    public DeductTaxOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        // With nothing selected, the user gets a tip and no query or permission check runs.
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DeductTaxOperateService_6", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        QFilter filter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice",
                "id,serial_no,authenticate_flag,transport_deduction,invoice_code,invoice_no,deduction_flag,org_id",
                new QFilter[]{filter});
        // Organisation ids are deduplicated before the permission check, so ten invoices from two
        // organisations give a list of two ids. The pair's right side gates the action and its
        // left side carries the denial text.
        long[] orgIds = invoiceCollection.stream().mapToLong(m -> m.getLong("org_id")).distinct().toArray();
        List<Long> collect = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
        Pair<String, Boolean> permissionPair = checkMustAllPermission(type, collect);
        if (permissionPair.getRight()) {
            StringBuilder serialNos = new StringBuilder();
            Map<String, String> invoiceMap = new HashMap<>(invoiceCollection.size());
            StringBuilder message = new StringBuilder();
            // Every invoice goes through all checks and the messages accumulate, so the user sees
            // every problem at once. For example, under deduction_tax an invoice with
            // deduction_flag "0" and transport_deduction "1" adds two lines.
            for (DynamicObject object : invoiceCollection) {
                String transport_deduction = object.getString("transport_deduction");
                String deductionFlag = object.getString("deduction_flag");
                String codeGroup = CommonUtils.getInvoiceCodeNoGroup(object.getString("invoice_code"), object.getString("invoice_no"));
                if (!"1".equals(deductionFlag)) {
                    String msg = String.format(ResManager.loadKDString("发票“%1$s”不可抵扣，请选择“可抵扣”的发票。", "DeductTaxOperateService_12", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }
                if ("deduction_tax".equals(type) && "1".equals(transport_deduction)) {
                    String msg = String.format(ResManager.loadKDString("发票“%1$s”已抵扣，请选择“未抵扣”状态的发票。", "DeductTaxOperateService_13", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }
                if ("undeduction_tax".equals(type) && "0".equals(transport_deduction)) {
                    String msg = String.format(ResManager.loadKDString("发票“%1$s”未抵扣，请选择“已抵扣”状态的发票。", "DeductTaxOperateService_14", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }

                String serial_no = object.getString("serial_no");
                // The map acts as a seen-set, so invoices sharing serial "A" add "A," only once.
                // The string always ends in a comma, which deductInvoice strips.
                if (!invoiceMap.containsKey(serial_no)) {
                    serialNos.append(serial_no).append(',');
                    invoiceMap.put(serial_no, serial_no);
                }
            }

            // Any single failure blocks the whole batch, and the serial cache is left unwritten.
            if (StringUtils.isNotBlank(message.toString())) {
                ViewUtil.showMessage(plugin, message.toString());
                return;
            }
            // The cache is written only after every invoice passes, so the callbacks act on a
            // validated set.
            plugin.getPageCache().put("select_taxperiod_serials", serialNos.toString());
            if ("deduction_tax".equals(type)) {//抵扣弹出所属期选择界面
                FormShowParameter showParameter = new FormShowParameter();
                Map<String, Object> customParams = new HashMap<>(8);
                showParameter.setCustomParams(customParams);
                showParameter.setFormId("rim_select_tax_period");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The action id is the type, which lets closedCallBack recognise the picker
                // closing under "deduction_tax".
                CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
                showParameter.setCloseCallBack(closeCallBack);
                plugin.getView().showForm(showParameter);
            } else {
                //撤销抵扣弹出对话框
                plugin.getView().showConfirm(ResManager.loadKDString("确定撤销抵扣吗?", "DeductTaxOperateService_10", "imc-rim-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener(type), null);
            }
        } else {
            // A denial with empty text shows no tip but is still logged.
            if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
                plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
            }
            saveOperateLog(getItemName(type), permissionPair.getLeft(), null);
        }
    }

    private String getFormat(DynamicObject object, String text, String resourceId) {
        String format = ResManager.loadKDString(text, resourceId, "imc-rim-formplugin", new Object[0]);
        return String.format(format, CommonUtils.getInvoiceCodeNoGroup(object.getString("DeductTaxOperateService_5"), object.getString("imc-rim-formplugin")));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("deduction_tax".equals(closedCallBackEvent.getActionId())) {
            // The picker returns the chosen period as a Date. If it returns null, nothing is
            // deducted.
            Date taxPeriod = (Date) closedCallBackEvent.getReturnData();
            if (taxPeriod != null) {
                deductInvoice("1", taxPeriod);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("undeduction_tax".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // Undo passes flag "0" with the current date as the period, and it only runs when the
            // user answers Yes.
            deductInvoice("0", new Date());
        }
    }

    private void deductInvoice(String transportDeduction, Date taxPeriod)  {
        String serials = plugin.getPageCache().get("select_taxperiod_serials");

        // The trailing comma is removed before splitting, so "A,B," becomes "A,B" and then the
        // list [A, B].
        String[] serialnos = serials.substring(0, serials.length() - 1).split(",");
        List<String> serialNoList = Arrays.asList(serialnos);
        if (CollectionUtils.isNotEmpty(serialNoList)) {
            DeductInvoiceOperateService service = new DeductInvoiceOperateService();
            // The mode follows the flag: "6" when deducting ("1") and "-6" when undoing ("0").
            String deductibleMode = "-6";
            if ("1".equals(transportDeduction)) {
                deductibleMode = "6";
            }
            service.transportDeductBySerialNo(serialNoList, transportDeduction, taxPeriod, deductibleMode,"1");
            // Clearing the selection and refreshing makes the list show the new deduction status.
            BillList billlist = plugin.getControl("billlistap");
            billlist.clearSelection();
            billlist.refresh();
            // The logged count is the number of distinct serials, which can be less than the
            // number of rows selected.
            String msg = String.format(ResManager.loadKDString("操作发票%1$s张", "InvoiceOperateService_53", "imc-rim-formplugin", new Object[0]), serialNoList.size());
            saveOperateLog(getItemName(type), msg, null);
            plugin.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "DeductTaxOperateService_11", "imc-rim-formplugin", new Object[0]));
        }
    }
}
