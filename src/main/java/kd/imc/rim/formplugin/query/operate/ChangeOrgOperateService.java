/*
 * Moves the invoices selected on a list page to another owning organization or another tax
 * organization. operate checks the selection and the user's permission on the invoices' current
 * orgs, then opens a single-select org picker filtered by org function and permitted range, with a
 * close callback whose action id is the type string. closedCallBack takes the chosen org and
 * updates each selected rim_invoice. For change_org it also re-evaluates deduction for small-scale
 * taxpayers. It groups serial numbers by the entity of each invoice type and, in one transaction,
 * updates those entity records, writes invoice logs and saves the main records.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.input.InputInvoiceDataService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @desc 更改归属组织
 */
public class ChangeOrgOperateService extends InvoiceOperateService {

    private static Log logger = LogFactory.getLog(ChangeOrgOperateService.class);

    /**
     * The type string chooses the branch: "change_org" changes org, and in closedCallBack any
     * other value changes tax_org.
     */
    public ChangeOrgOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        // The cast assumes the plugin backs a list view, because selected rows are read from an
        // IListView.
        AbstractListPlugin listPlugin = (AbstractListPlugin) this.plugin;
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "ChangeOrgOperateService_0", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        // Only org_id matters for the permission check; the other selected fields are not read
        // afterwards.
        QFilter qFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "invoice_code,billno,invoice_no,invoice_type,org_id",
                new QFilter[]{qFilter});
        // 获取当前用户已选择发票的组织并处理去重
        long[] orgIds = collection.stream().mapToLong(row -> row.getLong("org_id")).distinct().toArray();
        // Duplicate orgs collapse to one entry: invoices in orgs 100, 100 and 200 give [100, 200].
        List<Long> orglist = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
        // The picker opens only when the right value is true; otherwise the left value is shown as
        // a tip if it is not empty, and it is logged either way.
        Pair<String, Boolean> permissionPair = checkMustAllPermission(type, orglist);
        if (permissionPair.getRight()) {
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_org", false);

            // For org changes the picker is limited to the org function declared on the invoice's
            // org property, and is left unfiltered when that is null.
            if ("change_org".equals(type)) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");
                OrgProp property = (OrgProp) mainEntityType.getProperty("org");
                String orgFunc = property.getOrgFunc();
                if (orgFunc != null) {
                    listShowParameter.setCustomParam("orgFuncId", orgFunc);
                }
            }
            // Tax-org changes use function "10", replaced by "40" when the tenant uses the new tax
            // org.
            if ("change_taxorg".equals(type)) {
                listShowParameter.setCustomParam("orgFuncId", "10");
                if (TenantUtils.useNewTaxOrg()) {
                    listShowParameter.setCustomParam("orgFuncId", "40");
                }
            }

            // Unless the user holds this permission on every org, the picker's range is limited to
            // the orgs where the user holds it.
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.plugin.getView(), "rim_invoice", "47150e89000000ac");

            if (!hasPermOrgResult.hasAllOrgPerm()) {
                listShowParameter.setCustomParam("range", hasPermOrgResult.getHasPermOrgs());
            }

            CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
            listShowParameter.setCloseCallBack(closeCallBack);
            this.plugin.getView().showForm(listShowParameter);
        } else {
            if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
                plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
            }
            saveOperateLog(getItemName(type), permissionPair.getLeft(), null);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The return data is null or empty when the picker closes without a choice, and then
        // nothing happens.
        ListSelectedRowCollection orgList = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (!CollectionUtils.isEmpty(orgList)) {
            // Only the first picked org is used.
            Long orgId = (Long) orgList.get(0).getPrimaryKeyValue();
            AbstractListPlugin listPlugin = (AbstractListPlugin) this.plugin;
            // The selection is read again here, so invoices deselected while the picker was open
            // are not changed.
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "ChangeOrgOperateService_0", "imc-rim-formplugin", new Object[0]), 2000);
                return;
            }
            // 当前操作人员id
            String userId = RequestContext.get().getUserId();
            DynamicObject[] objList = BusinessDataServiceHelper.load(selectCollection.getPrimaryKeyValues(),
                    EntityMetadataCache.getDataEntityType("rim_invoice"));
            // 按发票类型对应的实体分组
            Map<String, List<String>> typeSerialMap = new HashMap<>(8);
            InputInvoiceDataService service = new InputInvoiceDataService();
            // These maps, keyed by serial_no, carry each invoice's final deduction flag and
            // effective tax amount to the type-specific entity records in the transaction below.
            Map<String, String> serialDeduction = new HashMap<>(8);
            Map<String, String> serialDeductionAmount = new HashMap<>(8);
            InvoiceSaveService saveService = new InvoiceSaveService();
            for (DynamicObject obj : objList) {
                // 更改归属组织
                if ("change_org".equals(type)) {
                    // createParam runs before and after the org and deduction fields change;
                    // saveParam is called only after all saves in the transaction succeed.
                    service.createParam(obj);
                    obj.set("org", orgId);
                    saveService.setUserAndOrg(RequestContext.get().getCurrUserId() + "", orgId + "", null, obj, false);

                    Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("invoice_type"));
                    // Only deductible or transport-deductible invoice types have their deduction
                    // re-evaluated.
                    if (InputInvoiceTypeEnum.canDeduction(invoiceType) || InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
                        String deductionFlag = obj.getString("deduction_flag");
                        String extInfo = obj.getString("ext_info");

                        String buyerTaxNo = obj.getString("buyer_tax_no");
                        // The right value is the tax number checked for small-scale status under
                        // the new org.
                        Pair<Boolean, String> targetTaxNoPair = DeductionConstant.getTargetTaxNo(buyerTaxNo, orgId);
                        boolean smallScaleTaxpayer = TenantUtils.isSmallScaleTaxpayer(targetTaxNoPair.getRight());
                        logger.info("是否小规模纳税人：{}", smallScaleTaxpayer);
                        // Small-scale taxpayers cannot deduct. A deductible invoice (flag "1",
                        // amount 130.00) first stores "1" and "130.00" in ext_info, then becomes
                        // flag "0" with amount 0.
                        if (smallScaleTaxpayer) {
                            if ("1".equals(deductionFlag)) {
                                InvoiceSaveService.setExtInfo(obj, InvoiceSaveConstant.EXT_ORIGINAL_DEDUCTION_FLAG, "1");
                                InvoiceSaveService.setExtInfo(obj, InvoiceSaveConstant.EXT_ORIGINAL_DEDUCTION_TAX_AMOUNT, obj.getString("effective_tax_amount"));
                            }
                            logger.info("小规模纳税人不可抵扣");
                            obj.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "0");
                            obj.set("effective_tax_amount", BigDecimal.ZERO);
                        } else {
                            // Reverses the small-scale case: flag "0" with stored original "1"
                            // goes back to "1" and the stored amount, then both keys are cleared.
                            // Any exception, including from missing or malformed ext_info, is
                            // swallowed and the current values are kept.
                            try {
                                JSONObject extInfoObj = JSON.parseObject(extInfo);
                                String originalDeductionFlag = extInfoObj.getString(InvoiceSaveConstant.EXT_ORIGINAL_DEDUCTION_FLAG);
                                if ("1".equals(originalDeductionFlag)  && "0".equals(deductionFlag)) {
                                    obj.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "1");
                                    obj.set("effective_tax_amount", BigDecimalUtil.transDecimal(extInfoObj.getString(InvoiceSaveConstant.EXT_ORIGINAL_DEDUCTION_TAX_AMOUNT)));
                                }
                                InvoiceSaveService.setExtInfo(obj, InvoiceSaveConstant.EXT_ORIGINAL_DEDUCTION_FLAG, null);
                                InvoiceSaveService.setExtInfo(obj, InvoiceSaveConstant.EXT_ORIGINAL_DEDUCTION_TAX_AMOUNT, null);
                            } catch (Exception ignored) {
                            }
                        }
                    }

                    // These values are recorded after either branch, so they match what is saved
                    // on the main record.
                    serialDeduction.put(obj.getString("serial_no"), obj.getString("deduction_flag"));
                    serialDeductionAmount.put(obj.getString("serial_no"), obj.getString("effective_tax_amount"));
                    service.createParam(obj);
                }
                // 更改税务归属组织
                else {
                    // Any type other than change_org sets tax_org.
                    obj.set("tax_org", orgId);
                }
                obj.set("modifytime", new Date());
                obj.set("modifier", userId);

                // Serial numbers are grouped by the entity of their invoice type so that each
                // entity is queried and saved once.
                Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("invoice_type"));
                String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
                List<String> list = typeSerialMap.get(entity);
                // The list is created on first use for an entity and later serials are appended to
                // it.
                if (list == null) {
                    list = new ArrayList<>(8);
                }
                list.add(obj.getString("serial_no"));
                typeSerialMap.put(entity, list);
            }
            // 保存前查询各发票类型对应的实体，并批量更新组织
            try (TXHandle txHandle = TX.required();) {
                // Any failure marks the transaction for rollback and is rethrown. The outer catch
                // then logs and shows the message and returns before the list is refreshed.
                try {
                    List<String> serialList = new ArrayList<>(selectCollection.size());
                    for (Map.Entry<String, List<String>> entry : typeSerialMap.entrySet()) {
                        QFilter filter = new QFilter("serial_no", "in", entry.getValue());
                        // The query is limited to the group's size; each serial is expected to
                        // match one record in that entity.
                        List<Object> list = QueryServiceHelper.queryPrimaryKeys(entry.getKey(), new QFilter[]{filter}, null, entry.getValue().size());
                        DynamicObject[] invoiceList = BusinessDataServiceHelper.load(list.toArray(), EntityMetadataCache.getDataEntityType(entry.getKey()));
                        for (DynamicObject obj : invoiceList) {
                            // 更改归属组织
                            if ("change_org".equals(type)) {
                                obj.set("org", orgId);

                                Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("invoice_type"));
                                if (InputInvoiceTypeEnum.canDeduction(invoiceType) || InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
                                    // The entity record takes the flag and amount computed on the
                                    // main invoice with the same serial_no.
                                    obj.set("deduction_flag", serialDeduction.get(obj.getString("serial_no")));
                                    obj.set("effective_tax_amount", BigDecimalUtil.transDecimal(serialDeductionAmount.get(obj.getString("serial_no"))));
                                }
                            }
                            // 更改税务归属组织
                            else {
                                obj.set("tax_org", orgId);
                            }
                            obj.set("modifytime", new Date());
                            obj.set("modifier", userId);
                        }
                        // Serial numbers from every entity group are collected so that one log
                        // call covers all changed invoices.
                        serialList.addAll(entry.getValue());
                        SaveServiceHelper.save(invoiceList);
                    }
                    // 插入操作日志
                    if ("change_org".equals(type)) {
                        // Org changes and tax-org changes are logged under different action names.
                        InvoiceLog.insert("changeorg", serialList, "");
                    } else {
                        InvoiceLog.insert("changtaxorg", serialList, "");
                    }
                    // The main records are saved after the type-specific ones, inside the same
                    // transaction, so a failure in either rolls back both.
                    SaveServiceHelper.save(objList);
                    service.saveParam();
                    // The count is the number of loaded invoices, so 3 selected invoices give
                    // "操作发票3张".
                    saveOperateLog(getItemName(type), String.format(ResManager.loadKDString("操作发票%1$s张", "InvoiceOperateService_53", "imc-rim-formplugin", new Object[0]), objList.length), null);
                } catch (Throwable e) {
                    txHandle.markRollback();
                    throw e;
                }
            } catch (Throwable ex) {
                saveOperateLog(getItemName(type), ex.getMessage(), null);
                plugin.getView().showErrorNotification(ex.getMessage());
                return;
            }
            // This runs only on success: it clears the selection and reloads the list so that the
            // new org shows.
            BillList billlist = (BillList) this.plugin.getControl("billlistap");
            billlist.clearSelection();
            billlist.refresh();
        }
    }

}
