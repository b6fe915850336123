/*
 * Assigns the invoices selected in a list to one or more chosen users by editing each invoice's
 * collect_user_entry rows. operate checks the current user's permission for every organization of
 * the selected invoices, then opens a multi-select user list. Closing that list calls
 * closedCallBack, which reads the invoice selection again, rewrites or adds entry rows for each
 * picked user and saves them. Invoices whose expense_status is set and not "1" are reported as
 * failures. The outcome is shown as a success notice or as a detail message with counts, and then
 * the list is refreshed.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 发票指派
 */
public class RelayInvoiceService extends InvoiceOperateService {

    /**
     * Stores the operation key and the hosting plugin; operate acts only when the key is
     * relay_invoice.
     */
    public RelayInvoiceService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;

    }


    @Override
    public void operate() {
        // 发票指派
        if ("relay_invoice".equals(type)) {
            // The selection is read from a list view, so this service assumes it is hosted by a
            // list form.
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "RelayInvoiceService_0", "imc-rim-formplugin"), 2000);
                return;
            }

            // 效验用户所选发票组织权限
            QFilter idQF = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
            // Only id and org_id are loaded, which is enough to gather each selected invoice's
            // organization for the permission check.
            DynamicObject[] invoiceInfo = BusinessDataServiceHelper.load("rim_invoice", "id,org_id", new QFilter[]{idQF});
            long[] orgIds = Arrays.stream(invoiceInfo).mapToLong(m -> m.getLong("org_id")).toArray();

            List<Long> collect = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
            // The check's boolean decides whether the user picker opens; when it is false, the
            // check's message, if any, is shown instead.
            Pair<String, Boolean> permissionPair = checkMustAllPermission(type, collect);
            if (permissionPair.getRight()) {
                ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user", false);
                lsp.setMultiSelect(true);
                // The close callback carries the operation type as its id, which ties the picker's
                // close event to this operation.
                CloseCallBack closeCallBack = new CloseCallBack(plugin, this.type);
                lsp.setCloseCallBack(closeCallBack);
                plugin.getView().showForm(lsp);
            } else {
                if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
                    plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
                }
            }

        }


    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The invoice selection is read again from the list view, so it must still be held when
        // the picker closes; an empty selection stops before any change.
        ListSelectedRowCollection selectCollection = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "RelayInvoiceService_0", "imc-rim-formplugin"), 2000);
            return;
        }

        // The picker's return data is cast to the chosen user rows; a null result leaves every
        // invoice unchanged.
        ListSelectedRowCollection userList = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (userList == null) {
            return;
        }
        Object[] primaryKeyValues = userList.getPrimaryKeyValues();
        List<Map<String, Object>> successList = Lists.newArrayList();
        List<Map<String, Object>> failList = Lists.newArrayList();
        if (primaryKeyValues != null) {
            Object[] invoiceIds = selectCollection.getPrimaryKeyValues();
            DynamicObject[] load = BusinessDataServiceHelper.load(invoiceIds, EntityMetadataCache.getDataEntityType("rim_invoice"));
            for (DynamicObject dynamicObject : load) {
                // Reset for each invoice; it holds the collect_user_org found on the current
                // user's own entry and is stamped on rows added for later picked users of the same
                // invoice.
                long userOrg = 0L;
                for (int i = 0; i < primaryKeyValues.length; i++) {
                    Long userId = (Long) primaryKeyValues[i];
                    // The status test runs once per picked user, so a blocked invoice enters
                    // failList once per user; the distinct step below collapses those copies.
                    String expenseStatus = dynamicObject.getString("expense_status");
                    //发票归集为未用,才可以指派
                    if (!"1".equals(expenseStatus) && !StringUtils.isEmpty(expenseStatus)
                    ) {
                        failList.add(DynamicObjectUtil.dynamicObjectToMap(dynamicObject));
                        continue;
                    }

                    DynamicObjectCollection users = dynamicObject.getDynamicObjectCollection("collect_user_entry");

                    // An invoice with no entries gets a plain new row for the picked user, with no
                    // organization, and is saved at once; the in-memory collection is then
                    // non-empty, so later picked users take the path below.
                    if (CollectionUtils.isEmpty(users)) {
                        DynamicObject object = users.addNew();
                        object.set("collect_user", userId);
                        object.set("collect_user_time", new Date());
                        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                        successList.add(DynamicObjectUtil.dynamicObjectToMap(dynamicObject));
                        continue;
                    }

                    // The current user is needed only for invoices that already have entries;
                    // without a request context, a MsgException is thrown out of the callback.
                    String currentUserId = RequestContext.get() != null ? RequestContext.get().getUserId() : null;
                    if (currentUserId == null) {
                        throw new MsgException("1001", "current user is null");
                    }

                    //如果已指派该用户,则不指派
                    boolean isSameUser = false;
                    // One scan both detects that the picked user is already assigned, which skips
                    // that user, and records the organization of the current user's entry. The
                    // comparison goes through a string because getUserId returns a String.
                    for (DynamicObject user : users) {
                        long collectUserId = DynamicObjectUtil.getDynamicObjectLongValue(user.get("collect_user"));
                        if (userId.equals(collectUserId)) {
                            isSameUser = true;
                            break;
                        }
                        if (currentUserId.equals(collectUserId + "")) {
                            userOrg = DynamicObjectUtil.getDynamicObjectLongValue(user.get("collect_user_org"));
                        }

                    }
                    if (isSameUser) {
                        continue;
                    }


                    //第一个被指派用户替换当前用户的归集记录
                    if (i == 0) {
                        boolean replaced = false;
                        for (DynamicObject user : users) {
                            long collectUserId = DynamicObjectUtil.getDynamicObjectLongValue(user.get("collect_user"));
                            if (collectUserId == 0 || !currentUserId.equals(collectUserId + "")) {
                                continue;
                            }
                            user.set("collect_user", userId);
                            user.set("collect_user_time", new Date());
                            // Only the rewritten entry row is updated. The invoice is added to
                            // successList once per rewritten row, and the copies are removed
                            // before counting.
                            SaveServiceHelper.update(new DynamicObject[]{user});
                            replaced = true;
                            successList.add(DynamicObjectUtil.dynamicObjectToMap(dynamicObject));

                        }
                        // Only the current user's entries are rewritten for the first picked user.
                        // That user gets a new row below only when no entry was rewritten.
                        if (replaced) {
                            continue;
                        }
                    }


                    //其余被指派用户新增归集记录
                    DynamicObject object = users.addNew();
                    object.set("collect_user", userId);

                    object.set("collect_user_org", userOrg);
                    object.set("collect_user_time", new Date());
                    // The whole invoice is saved so that the new row is persisted; the invoice is
                    // added to successList here only for the first picked user.
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    if (i == 0) {
                        successList.add(DynamicObjectUtil.dynamicObjectToMap(dynamicObject));
                    }

                }


            }
        }


        StringBuilder message = new StringBuilder();
        if (failList.size() > 0) {
            // Maps with equal content are merged, so each blocked invoice is reported once.
            // Invoices of the other-invoice type are named by their total amount cut to an
            // integer, and all others by code and number.
            failList = failList.stream().distinct().collect(Collectors.toList());
            for (Map<String, Object> map : failList) {
                Object invoice_type = map.get("invoice_type");
                String msg = "";
                if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice_type)) {
                    Object total_amount = map.get("total_amount");
                    msg = String.format(ResManager.loadKDString("非未用发票不能指派：金额%1$s", "RelayInvoiceService_10", "imc-rim-formplugin"), BigDecimalUtil.transDecimal(total_amount).intValue());
                } else {
                    msg = String.format(ResManager.loadKDString("非未用发票不能指派：发票%1$s", "RelayInvoiceService_1", "imc-rim-formplugin"), InvoiceConvertUtils.getInvoiceCodeAndNo((String) map.get("invoice_code"), (String) map.get("invoice_no"), "-"));
                }
                message.append(msg).append(ViewUtil.LINE_SEPARATOR);
            }
        }

        // With no failures, a plain success notice is shown; otherwise, the detail message shows
        // the distinct success count beside the failure count.
        if (failList.size() == 0) {
            plugin.getView().showSuccessNotification(ResManager.loadKDString("发票指派成功。", "RelayInvoiceService_2", "imc-rim-formplugin"));
        } else {
            successList = successList.stream().distinct().collect(Collectors.toList());
            ViewUtil.showMessage(plugin, ResManager.loadKDString("发票指派详情", "RelayInvoiceService_3", "imc-rim-formplugin"), message.toString(), successList.size(), failList.size());
        }


        // Clearing and refreshing the list drops the old selection and shows the updated
        // assignments.
        BillList billlist = (BillList) plugin.getControl("billlistap");
        billlist.clearSelection();
        billlist.refresh();

    }

}
