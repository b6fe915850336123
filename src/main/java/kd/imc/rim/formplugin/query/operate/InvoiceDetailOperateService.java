/*
 * Opens the invoice detail form in a new main tab from the invoice list, after a permission check.
 * It first works out the candidate org ids, either from the cached "current_org_id" list or from
 * the login org. With no rows selected, it checks permission against those orgs and opens the form
 * with no parameters. With rows selected, it reads each invoice's serial number, type and org from
 * rim_invoice and checks permission against those orgs instead. It then groups serial numbers by
 * invoice type code, for types that carry detail lines, and passes the map to the form as JSON.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @desc : 发票明细按钮操作
 **/
public class InvoiceDetailOperateService extends InvoiceOperateService{

    public InvoiceDetailOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        super.operate();
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        String currentOrgStr = plugin.getPageCache().get("current_org_id");
        String orgEmpty = plugin.getPageCache().get("org_empty");
        List<Long> orgs = new ArrayList<>(1);
        // The login org is used when nothing is cached or when the "org_empty" flag is "1", so the
        // no-selection permission check always has at least one org.
        if (StringUtils.isEmpty(currentOrgStr) || "1".equals(orgEmpty)) {
            orgs.add(RequestContext.get().getOrgId());
        } else {
            try {
               // Drops the first and last characters (the brackets), strips double quotes, splits
               // on commas, trims, skips empty tokens and parses each to Long; for example ["101",
               // "102"] becomes [101, 102].
               orgs = Arrays.stream(currentOrgStr.substring(1, currentOrgStr.length() - 1)
                        .replaceAll("\"","")
                        .split(","))
                        .map(String::trim)
                        .filter(s -> !kd.imc.rim.common.utils.StringUtils.isEmpty(s))
                        .map(Long::parseLong)
                        .collect(Collectors.toList());
            } catch (Exception e) {
               // If any token fails to parse, the assignment above never happens, so orgs is still
               // the original empty list and ends up holding only the login org.
               orgs.add(RequestContext.get().getOrgId());
            }
        }
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        String invoiceDetailFormId = "rim_invoice_query_detail";

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(invoiceDetailFormId);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // With no selection the form opens without "serialNoMapStr", and permission is judged on
        // the cached or login orgs, not on any invoice's org.
        if (CollectionUtils.isEmpty(selectCollection)){
            Pair<String, Boolean> permissionPair = checkMustAllPermission(type, orgs);
            if (permissionPair.getRight()) {
                saveOperateLog(getItemName(type), ResManager.loadKDString("查看发票明细", "InvoiceDetailOperateService_7", "imc-rim-formplugin", new Object[]{}), null);
                plugin.getView().showForm(formShowParameter);
            }else if (kd.imc.rim.common.utils.StringUtils.isNotEmpty(permissionPair.getLeft())) {
                plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
            }
            return;
        }
        //构建查询
        Object[] pkValues = selectCollection.getPrimaryKeyValues();
        // The map is keyed by invoice type code and presized to the number of detail-bearing
        // types.
        Map<Long, List<String>> typeSerialNoMap = new HashMap<>(InputInvoiceTypeEnum.getDetialType().length);

        // A null or empty key array skips the query and all checks, and the form opens with an
        // empty JSON map.
        if (pkValues != null && pkValues.length > 0) {
            QFilter mainIdFilter = new QFilter("id", "in", pkValues);
            DynamicObjectCollection mainInvoice =
                    QueryServiceHelper.query("rim_invoice", "serial_no, invoice_type, org_id", mainIdFilter.toArray());
            if (CollectionUtils.isEmpty(mainInvoice)) {
                plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("找不到id为%1$s的发票信息", "InvoiceDetailOperateService_5", "imc-rim-formplugin", new Object[]{}), Arrays.toString(pkValues)));
                return;
            }
            // Permission is checked against the org of every returned invoice, duplicates
            // included, so one unpermitted org blocks the whole action.
            long[] orgIds = mainInvoice.stream().mapToLong(m -> m.getLong("org_id")).toArray();
            List<Long> collect = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
            Pair<String, Boolean> permissionPair = checkMustAllPermission(type, collect);
            if (!permissionPair.getRight()) {
                if (kd.imc.rim.common.utils.StringUtils.isNotEmpty(permissionPair.getLeft())) {
                    plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
                }
                return;
            }
            //按发票类型归集流水号
            for (DynamicObject mainObj : mainInvoice) {
                if (ObjectUtils.isEmpty(mainObj)) {
                    continue;
                }
                Long invoiceTypeCode = mainObj.getLong("invoice_type");
                InputInvoiceTypeEnum invoiceTypeEnum = InputInvoiceTypeEnum.getInvoiceType(invoiceTypeCode);
                // The key is the enum's code, not the raw stored value.
                Long invoiceType = invoiceTypeEnum.getCode();
                //判断是否有明细数据
                if (!Arrays.asList(InputInvoiceTypeEnum.getDetialType()).contains(invoiceTypeEnum)) {
                    continue;
                }
                String serialNo = mainObj.getString("serial_no");
                // Get-or-create: for two selected invoices of type 4 with serials s1 and s2, the
                // map ends as {4: [s1, s2]}.
                List<String> serialNos = typeSerialNoMap.get(invoiceType);
                if (CollectionUtils.isEmpty(serialNos)) {
                    serialNos = new ArrayList<>(8);
                }
                serialNos.add(serialNo);
                typeSerialNoMap.put(invoiceType, serialNos);
            }
            // Reached only when every selected invoice had a type without detail lines.
            if (CollectionUtils.isEmpty(typeSerialNoMap)) {
                plugin.getView().showErrorNotification(ResManager.loadKDString("当前发票类型无明细数据展示", "InvoiceDetailOperateService_6", "imc-rim-formplugin", new Object[]{}));
                return;
            }
        }
        saveOperateLog(getItemName(type), ResManager.loadKDString("查看发票明细", "InvoiceDetailOperateService_7", "imc-rim-formplugin", new Object[]{}), null);
        String serialNoMapStr = SerializationUtils.toJsonString(typeSerialNoMap);
        formShowParameter.setCustomParam("serialNoMapStr", serialNoMapStr);
        plugin.getView().showForm(formShowParameter);
    }


}
