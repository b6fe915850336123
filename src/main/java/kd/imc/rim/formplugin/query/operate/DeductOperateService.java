/*
 * Runs deduction selecting and unselecting from the invoice list, in two user steps. operate
 * checks the chosen rows, then either opens a modal edit form (select) or asks for a confirmation
 * (unselect), keeping the unselect ids in the page cache between the two steps. The close and
 * confirm callbacks each build a payload with an "invoices" array and pass it to selectInvoice.
 * selectInvoice groups the invoices by tax number and sends every group to selectByTaxNo, which
 * re-checks each invoice against the stored data and calls the selection service once per batch.
 * The cache keys and the result totals are the ones defined by DeductionLoginOperateService, so
 * this class and the login services read and write the same page-cache entries.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.message.service.fpdk.GxInvoiceService;
import kd.imc.rim.formplugin.query.operate.impl.DeductSelectLoginOperateService;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 发票勾选 / 撤销勾选 on the invoice list. Selecting opens the deduction edit form, unselecting asks
 * for confirmation; both end in selectInvoice, which sends the invoices of each tax number to the
 * tax platform (through the login service, so e-tax numbers log in first) and shows the result.
 */
public class DeductOperateService extends InvoiceOperateService {

    /**
     * The same field list is used by every query in this class. That way the maps placed in the
     * payload, and the rows re-read in selectByTaxNo, carry the keys read later: buyer_tax_no,
     * org, serial_no, invoice_type, org_id and not_deductible_type.
     */
    public static final String INVOICE_FIELDS = "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,"
            + "total_amount,authenticate_flag,effective_tax_amount,buyer_tax_no,org,org_id,isvoucher,invoice_status,deduction_flag,"
            + "deduction_purpose,not_deductible_type,saler_name,saler_tax_no,output_type,remark,electronic_no,createtime,"
            + "purchase_ticket,agric_handle_status,invoice_risk_level,domestic_sale_cert_no,outputtypebasedata";

    /**
     * Page-cache key that holds the unselect ids, as a JSON array string, from operate until
     * confirmCallBack.
     */
    private static final String CACHE_UNSELECT_IDS = "deduct_unselect_ids";

    /**
     * type chooses the select or unselect branch in operate, and it is also the action id that
     * both callbacks compare against.
     */
    public DeductOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        this.type = type;
        this.currentOrgId = currentOrgId;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        // The cast assumes the plugin's view is a list view.
        ListSelectedRowCollection selected = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selected)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DeductOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        // The invoices are read again from rim_invoice by primary key, so the checks below see the
        // stored state rather than the values shown in the list.
        DynamicObjectCollection rows = QueryServiceHelper.query("rim_invoice", INVOICE_FIELDS,
                new QFilter[]{new QFilter("id", "in", selected.getPrimaryKeyValues())});
        List<Long> orgIds = rows.stream().map(r -> r.getLong("org_id")).distinct().collect(Collectors.toList());
        // The user must hold the permission for every distinct org among the chosen invoices. The
        // pair gives a message on the left and whether the action is allowed on the right.
        Pair<String, Boolean> permission = checkMustAllPermission(type, orgIds);
        if (!permission.getRight()) {
            if (StringUtils.isNotEmpty(permission.getLeft())) {
                plugin.getView().showTipNotification(permission.getLeft(), 2000);
            }
            // A denial is written to the operation log even when there is no message to show.
            saveOperateLog(getItemName(type), permission.getLeft(), null);
            return;
        }
        String queryType = getCustomParam("querytype");
        StringBuilder message = new StringBuilder();
        for (DynamicObject row : rows) {
            // Each row adds its problems to one shared message. A single invalid invoice blocks
            // the whole batch, and all problems are shown together.
            verifySelectParam(type, queryType, message, row);
        }
        if (message.length() > 0) {
            ViewUtil.showMessage(plugin, message.toString());
            return;
        }
        if (OPERATE_TYPE_SELECT.equals(type)) {
            // The purpose comes from the list's querytype parameter. getDeductName turns "2" into
            // the 不抵扣勾选 caption, "3" into 退税勾选, and any other value into 抵扣勾选.
            String deductionPurpose = DeductionConstant.getDeductionPurposeByQueryType(queryType);
            String deductName = getDeductName(deductionPurpose);
            JSONArray invoices = new JSONArray();
            for (DynamicObject row : rows) {
                Map<String, Object> invoice = DynamicObjectUtil.dynamicObjectToMap(row);
                // Each invoice is tagged with the operation, so selectByTaxNo can later split
                // select rows from unselect rows after the form returns them.
                invoice.put("operateType", type);
                invoices.add(invoice);
            }
            JSONObject param = new JSONObject();
            param.put("deductionPurpose", deductionPurpose);
            param.put("deductName", deductName);
            param.put("invoices", invoices);
            param.put("operatetype", type);
            param.put("querytype", queryType);
            param.put("invoicetype", getCustomParam("invoicetype"));
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setCustomParams(param);
            showParameter.setFormId("rim_deduct_edit");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The close callback carries type as its action id; closedCallBack ignores closes that
            // carry any other id.
            showParameter.setCloseCallBack(new CloseCallBack(plugin, type));
            showParameter.setCaption(String.format(ResManager.loadKDString("%s数据编辑", "DeductOperateService_1", "imc-rim-formplugin"), deductName));
            // The caption is cached so closedCallBack can fill in deductName when the form returns
            // none.
            plugin.getPageCache().put(DeductionLoginOperateService.CACHE_TITLE, deductName);
            plugin.getView().showForm(showParameter);
        } else {
            // The page cache holds only strings, so the ids are stored as JSON. confirmCallBack
            // parses them and queries the invoices again.
            plugin.getPageCache().put(CACHE_UNSELECT_IDS, JSONArray.toJSONString(Arrays.asList(selected.getPrimaryKeyValues())));
            plugin.getView().showConfirm(String.format(ResManager.loadKDString("确定撤销勾选所选的%s张发票吗？", "DeductOperateService_2", "imc-rim-formplugin"), rows.size()),
                    "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(type), null);
        }
    }

    /**
     * The edit form returns the invoices to select with their purpose and reasons.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Closes of other forms are ignored, and so is a close with no return data, as when the
        // edit form is cancelled.
        if (!StringUtils.equals(type, closedCallBackEvent.getActionId()) || closedCallBackEvent.getReturnData() == null) {
            return;
        }
        // The return data is serialized and parsed back, which yields a JSONObject whatever map
        // type the form returned.
        JSONObject returnData = JSONObject.parseObject(JSONObject.toJSONString(closedCallBackEvent.getReturnData()));
        if (StringUtils.isEmpty(returnData.getString("queryType"))) {
            returnData.put("queryType", getCustomParam("querytype"));
        }
        if (StringUtils.isEmpty(returnData.getString("deductName"))) {
            returnData.put("deductName", plugin.getPageCache().get(DeductionLoginOperateService.CACHE_TITLE));
        }
        JSONArray invoices = returnData.getJSONArray("invoices");
        // The log records how many invoices came back from the form, or zero when the form
        // returned no invoices array.
        saveOperateLog(getItemName(type), String.format(ResManager.loadKDString("操作发票%1$s张", "InvoiceOperateService_53", "imc-rim-formplugin"),
                invoices == null ? 0 : invoices.size()), null);
        // logined is FALSE, so the groups go through the login service. With a null consumer, the
        // default result display is used.
        selectInvoice(returnData, Boolean.FALSE, null);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only the Yes answer to this service's own confirmation continues.
        if (!StringUtils.equals(type, messageBoxClosedEvent.getCallBackId()) || !MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            return;
        }
        String ids = plugin.getPageCache().get(CACHE_UNSELECT_IDS);
        // The ids are removed from the cache before they are used, so a repeated confirmation
        // finds nothing and returns.
        plugin.getPageCache().remove(CACHE_UNSELECT_IDS);
        if (StringUtils.isEmpty(ids)) {
            return;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("rim_invoice", INVOICE_FIELDS,
                new QFilter[]{new QFilter("id", "in", JSONArray.parseArray(ids).toArray())});
        JSONArray invoices = new JSONArray();
        for (DynamicObject row : rows) {
            Map<String, Object> invoice = DynamicObjectUtil.dynamicObjectToMap(row);
            // Every confirmed row is tagged as unselect, which makes selectByTaxNo send it with
            // selectType "0".
            invoice.put("operateType", OPERATE_TYPE_UNSELECT);
            invoices.add(invoice);
        }
        String queryType = getCustomParam("querytype");
        JSONObject data = new JSONObject();
        data.put("invoices", invoices);
        data.put("queryType", queryType);
        data.put("deductionPurpose", DeductionConstant.getDeductionPurposeByQueryType(queryType));
        // The unselect item name becomes the title of the result view.
        data.put("deductName", getItemName(OPERATE_TYPE_UNSELECT));
        saveOperateLog(getItemName(type), String.format(ResManager.loadKDString("操作发票%1$s张", "InvoiceOperateService_53", "imc-rim-formplugin"), invoices.size()), null);
        selectInvoice(data, Boolean.FALSE, null);
    }

    /**
     * Splits the invoices of data by the tax number they are deducted under and sends each group.
     * Not yet logged in (logined false), the groups go through the login service
     * (deduct_login_select), which logs e-tax numbers in first; logged in, they are sent at once. Either
     * way the result adds up under "deduct_result" and showResult (or the standard result view) shows it.
     */
    public void selectInvoice(JSONObject data, Boolean logined, Consumer<String> showResult) {
        // A null payload or an empty invoices array gets the same tip as an empty list selection.
        JSONArray invoices = data == null ? null : data.getJSONArray("invoices");
        if (CollectionUtils.isEmpty(invoices)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DeductOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        Map<String, JSONArray> groups = new LinkedHashMap<>();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            // The group key is buyer_tax_no, or else the tax number of the invoice's org. A key
            // that is still null becomes "", and that group is later reported as 税号为空.
            String taxNo = invoice.getString("buyer_tax_no");
            if (StringUtils.isEmpty(taxNo)) {
                taxNo = TenantUtils.getTaxNoByOrgId(DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("org")));
            }
            // LinkedHashMap keeps the tax numbers in the order they are first seen, so groups are
            // sent and reported in list order.
            groups.computeIfAbsent(taxNo == null ? "" : taxNo, k -> new JSONArray()).add(invoice);
        }
        // The ordered JSONObject keeps that same order when the cache is written and later read by
        // the login service.
        JSONObject cache = new JSONObject(true);
        for (Map.Entry<String, JSONArray> group : groups.entrySet()) {
            JSONObject groupData = new JSONObject();
            // Each group copies every key of the payload (queryType, deductionPurpose, deductName
            // and so on) and replaces only invoices. For example, three invoices under tax numbers
            // A, A and B become {A: {…, invoices: 2 items}, B: {…, invoices: 1 item}}.
            groupData.putAll(data);
            groupData.put("invoices", group.getValue());
            cache.put(group.getKey(), groupData);
        }
        String title = data.getString("deductName");
        // Totals left over from an earlier run are cleared, so the result view counts only this
        // run.
        plugin.getPageCache().remove(DeductionLoginOperateService.CACHE_RESULT);
        plugin.getPageCache().put(DeductionLoginOperateService.CACHE_TITLE, title == null ? "" : title);
        // The default display shows the result view, then clears the selection and refreshes
        // billlistap when that control exists.
        Consumer<String> show = showResult != null ? showResult : t -> {
            DeductionUtils.showResultSelect(plugin);
            BillList billList = plugin.getControl("billlistap");
            if (billList != null) {
                billList.clearSelection();
                billList.refresh();
            }
        };
        // When already logged in, every group is sent right away. The login service object is
        // created here only to add each result to the cached totals.
        if (Boolean.TRUE.equals(logined)) {
            DeductionLoginOperateService loginService = new DeductionLoginOperateService(OPERATE_TYPE_DEDUCT_LOGIN_SELECT, currentOrgId, plugin);
            for (String taxNo : cache.keySet()) {
                loginService.setOperationResult2Cache(selectByTaxNo(taxNo, cache.getJSONObject(taxNo)));
            }
            show.accept(title);
            return;
        }
        // The cache must be written before operate runs, because the login service reads its work
        // from CACHE_TAX_NO.
        plugin.getPageCache().put(DeductionLoginOperateService.CACHE_TAX_NO, cache.toJSONString());
        new DeductSelectLoginOperateService(OPERATE_TYPE_DEDUCT_LOGIN_SELECT, currentOrgId, plugin, show).operate();
    }

    /**
     * Sends the invoices of one tax number, split by operation (select or unselect) and bill type
     * (customs 1, withholding 2, the rest 0). Each invoice is read and checked again first, since its
     * state may have changed since it was listed. Returns {successNum, failNum, message}.
     */
    public JSONObject selectByTaxNo(String taxNo, JSONObject groupData) {
        JSONArray invoices = groupData.getJSONArray("invoices");
        int total = invoices == null ? 0 : invoices.size();
        // A blank tax number fails every invoice in the group with a single message.
        if (StringUtils.isBlank(taxNo)) {
            return DeductionLoginOperateService.failResult("", ResManager.loadKDString("税号为空", "DeductOperateService_3", "imc-rim-formplugin"), total);
        }
        // Small-scale taxpayers cannot deduct, so every invoice of such a tax number is counted as
        // failed.
        if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
            return DeductionLoginOperateService.failResult(taxNo, ErrorType.SMALL_SCALE_TAXPAYER_DEDUCT.getName(), total);
        }
        // Requests are keyed by serial_no. If two requests share a serial number, only the last
        // one is kept, but total still counts both.
        Map<String, JSONObject> requested = new HashMap<>(total);
        for (int i = 0; i < total; i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            requested.put(invoice.getString("serial_no"), invoice);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("rim_invoice", INVOICE_FIELDS,
                new QFilter[]{new QFilter("serial_no", "in", new ArrayList<>(requested.keySet()))});
        // The org comes from the first stored row, or from the current org when none of the
        // invoices was found.
        Long orgId = rows.isEmpty() ? currentOrgId : rows.get(0).getLong("org_id");
        // A locked statistics status for this tax number and org fails the whole group before
        // anything is sent.
        if (DeductionUtils.checkStatisticsStatus(taxNo, orgId)) {
            return DeductionLoginOperateService.failResult(taxNo, ErrorType.STATISTICS_STATUS_LOCKED.getName(), total);
        }
        String queryType = groupData.getString("queryType");
        String deductionPurpose = groupData.getString("deductionPurpose");
        // When the form did not return a purpose, it is derived from queryType, in the same way as
        // in operate.
        if (StringUtils.isEmpty(deductionPurpose)) {
            deductionPurpose = DeductionConstant.getDeductionPurposeByQueryType(queryType);
        }
        int success = 0;
        // Requested invoices that are missing from rim_invoice count as failures without a message
        // line. For example, 5 requested and 4 found start with fail = 1.
        int fail = total - rows.size();
        StringBuilder message = new StringBuilder();
        // operation -> bill type -> selection rows
        Map<String, Map<String, JSONArray>> batches = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            JSONObject invoice = requested.get(row.getString("serial_no"));
            // Any operateType other than unselect is treated as select.
            String operateType = OPERATE_TYPE_UNSELECT.equals(invoice.getString("operateType")) ? OPERATE_TYPE_UNSELECT : OPERATE_TYPE_SELECT;
            StringBuilder check = new StringBuilder();
            // Each row is checked again against its current stored state under its own operation,
            // because the invoice may have changed while the form was open.
            verifySelectParam(operateType, queryType, check, row);
            if (check.length() > 0) {
                fail++;
                message.append(check);
                continue;
            }
            JSONObject selectJson = (JSONObject) JSON.toJSON(DeductionConstant.createSelectJson(row));
            // The form's undeductReason takes priority over the stored not_deductible_type. Only
            // for purpose "2" is the reason written into the selection row.
            String reason = invoice.getString("undeductReason");
            if (StringUtils.isEmpty(reason)) {
                reason = invoice.getString("not_deductible_type");
            }
            if ("2".equals(deductionPurpose) && StringUtils.isNotEmpty(reason)) {
                selectJson.put("not_deductible_type", reason);
            }
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(row.get("invoice_type"));
            String billType = InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) ? "1"
                    : InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType) ? "2" : "0";
            // Rows are batched by operation and then by bill type, and each batch is one service
            // call. For example, two customs selects, one ordinary select and one unselect make
            // three calls.
            batches.computeIfAbsent(operateType, k -> new LinkedHashMap<>()).computeIfAbsent(billType, k -> new JSONArray()).add(selectJson);
        }
        GxInvoiceService gxInvoiceService = new GxInvoiceService();
        // selectOperaType defaults to "1" when the group carries no selectOperationType.
        String selectOperaType = StringUtils.isEmpty(groupData.getString("selectOperationType")) ? "1" : groupData.getString("selectOperationType");
        for (Map.Entry<String, Map<String, JSONArray>> operation : batches.entrySet()) {
            // selectType is "0" for unselect and "1" for select, and it also feeds
            // getDeductibleMode.
            String selectFlag = OPERATE_TYPE_UNSELECT.equals(operation.getKey()) ? "0" : "1";
            for (Map.Entry<String, JSONArray> bill : operation.getValue().entrySet()) {
                JSONObject param = new JSONObject();
                param.put("orgId", orgId);
                // asyncFlag is "0" when isSyncDown holds for the tax number, and "1" otherwise.
                param.put("asyncFlag", isSyncDown(taxNo) ? "0" : "1");
                param.put("selectOperaType", selectOperaType);
                param.put("billType", bill.getKey());
                param.put("selectType", selectFlag);
                param.put("deductionPurpose", deductionPurpose);
                param.put("deductibleMode", DeductionConstant.getDeductibleMode(deductionPurpose, selectFlag));
                param.put("invoices", bill.getValue());
                // The deduction service is created for the channel of this tax number (getDkType)
                // and for the resolved org.
                ApiResult result = gxInvoiceService.asyncSelect(param, taxNo,
                        DeductServiceFactory.newInstanceForDeduct(DeductionConstant.getDkType(taxNo), orgId));
                int size = bill.getValue().size();
                // A failed call counts every invoice of the batch as failed and adds one line
                // naming the tax number.
                if (!result.getSuccess()) {
                    fail += size;
                    message.append(String.format(ResManager.loadKDString("税号：%1$s，%2$s", "DeductOperateService_4", "imc-rim-formplugin"), taxNo, result.getMessage()))
                            .append(ViewUtil.LINE_SEPARATOR);
                    continue;
                }
                // A successful call may still list failures in data.fail. For example, a batch of
                // 10 with 3 entries there adds 7 to success and 3 to fail, and writes three
                // invoice lines.
                JSONArray platformFail = result.getData() instanceof JSONObject ? ((JSONObject) result.getData()).getJSONArray("fail") : null;
                int failed = platformFail == null ? 0 : platformFail.size();
                fail += failed;
                success += size - failed;
                for (int i = 0; i < failed; i++) {
                    JSONObject item = platformFail.getJSONObject(i);
                    message.append(String.format(ResManager.loadKDString("发票：%1$s，%2$s", "DeductOperateService_5", "imc-rim-formplugin"),
                            item.getString("serial_no"), item.getString("description"))).append(ViewUtil.LINE_SEPARATOR);
                }
            }
        }
        // The result uses the successNum/failNum/message shape that setOperationResult2Cache adds
        // up.
        JSONObject result = new JSONObject();
        result.put("successNum", success);
        result.put("failNum", fail);
        result.put("message", message.toString());
        return result;
    }

    private String getCustomParam(String key) {
        // The parameter is read from the list form's own show parameter; a missing key gives null.
        Object value = plugin.getView().getFormShowParameter().getCustomParams().get(key);
        return value == null ? null : value.toString();
    }

    /**
     * Any purpose other than "2" or "3", including null, gets the ordinary deduction caption.
     */
    private static String getDeductName(String deductionPurpose) {
        if ("2".equals(deductionPurpose)) {
            return ResManager.loadKDString("不抵扣勾选", "DeductOperateService_6", "imc-rim-formplugin");
        } else if ("3".equals(deductionPurpose)) {
            return ResManager.loadKDString("退税勾选", "DeductOperateService_7", "imc-rim-formplugin");
        }
        return ResManager.loadKDString("抵扣勾选", "DeductOperateService_8", "imc-rim-formplugin");
    }
}
