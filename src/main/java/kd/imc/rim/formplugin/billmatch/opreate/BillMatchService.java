/*
 * Backs the invoice-to-inbound-bill matching list page. operate sends each list button key to one
 * of three actions: starting a background match job for one supplier, opening the manual match
 * form, or viewing one invoice's current match relations. The read path loads invoice headers from
 * rim_invoice and fetches their detail entities by invoice type through getAllInvoiceSubTable.
 * queryMatchedInvoiceInfo and queryMatchedInstockInfo then join these with rim_bill_match_relation
 * rows and rim_instock_bill lines into JSON for a dialog or custom control. The write path,
 * saveMatch, runs inside one transaction: it turns page JSON into column maps, updates line and
 * header match statuses, and inserts relation rows on save or deletes them on withdrawal.
 * Distributed locks keyed by supplier, invoice and bill keep concurrent applies and saves on the
 * same record apart.
 */
package kd.imc.rim.formplugin.billmatch.opreate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.billmatch.utils.BillMatchDegreeUtil;
import kd.imc.rim.common.billmatch.utils.BillMatchRuleUtil;
import kd.imc.rim.common.constant.BillMatchStatusEnum;
import kd.imc.rim.common.constant.DateRangeEnum;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.billmatch.BillMatchPlugin;
import kd.imc.rim.schedule.billmatch.HandStartApplyTask;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 发票与入库单匹配相关操作
 */
public class BillMatchService {

    private static Log LOGGER = LogFactory.getLog(BillMatchService.class);
    /**
     * List plugin whose view, billlistap control and page cache the instance methods act on; the
     * static methods take their own plugin or data and never read this field.
     */
    protected AbstractListPlugin plugin;
    public static final String INVOICE = "1";
    /**
     * Upper bound on the rows autoApplyMatch accepts; the tip text it shows quotes the same
     * figure, so both must change together.
     */
    public static final int MAX = 100;
    /**
     * Compared against match_status in countItemSizeAndSalerName; an invoice carrying this code
     * blocks starting a manual match, and the tip shown says the invoice is already being matched.
     */
    public static final String INSTOCK = "2";
    /**
     * MATCHED, UNMATCHED and WITHDRAWMATCHED are the status codes written to and read from both
     * header match_status and line line_match_status by the save and withdraw paths below.
     */
    public static final String MATCHED = "3";
    public static final String UNMATCHED = "1";
    public static final String WITHDRAWMATCHED = "4";
    /**
     * Joins the parts of composite map keys (serial number, invoice line seq, bill id, bill line
     * uniqueid). The keys are later cut apart with String.split, which takes a regex; these three
     * symbols are not regex metacharacters, so they match literally.
     */
    public static final String SPLIT = "●◆■";
    /**
     * SAVE and WITHDRAW are the saveOrWithdraw flag values for saveMatch; SAVE also selects the
     * invoice-style key in getLockKey and WITHDRAW the bill-style key.
     */
    public static final String SAVE = "1";
    public static final List<String> EXPENSE_STATUS = Arrays.asList("30", "60", "65");
    /**
     * Prefix for the per-supplier lock in startJobTask; the supplier id is appended, so different
     * suppliers can run apply jobs at the same time.
     */
    private static final String HAND_START_MATCH_PREFIX = "rim.handApplyMatch-";
    /**
     * Callback id for the dialog that startJobTask opens when the supplier's lock is already held.
     */
    public static final String OPEN_BILL_MATCH_LOG = "openBillMatchLog";
    /**
     * Header statuses from which autoApplyMatch may start: UNMATCHED, WITHDRAWMATCHED and the code
     * "5"; any other status stops the whole batch.
     */
    public static final List<String> MATCH_STATUS = Arrays.asList("1", "4", "5");
    public static final String WITHDRAW = "2";
    /**
     * Ends with a comma so that INSTOCK_FIELD + INSTOCK_ITEM_SELECT_FIELD forms one valid field
     * list for loading bills with their item entries.
     */
    public static final String INSTOCK_FIELD = "id,billno,match_status,issue_date,system,";
    /**
     * Relation columns read everywhere below: invoice_seq is the invoice line seq, materialid
     * holds the bill line uniqueid, billid the bill id, and show_seq the invoice line's display
     * order.
     */
    public static final String MATCHED_RELATION_FIELD =
            "id,invoice_seq,match_degree,materialid,serial_no,billno,show_seq,billid";
    /**
     * Header fields of rim_invoice; serial_no is the join key to detail entities and relations,
     * and invoice_type selects which detail entity to load.
     */
    public static final String INVOICE_FIELD =
            "id,saler_name,invoice_type,match_status,serial_no,invoice_no,invoice_date,invoice_code,expense_status,"
            + "total_amount,buyer_tax_no";
    /**
     * Bill line fields; uniqueid identifies a line in relations, and material_seq is only shown as
     * the line's column.
     */
    public static final String INSTOCK_ITEM_SELECT_FIELD =
            "items.material_name, items.uniqueid, items.orderno, items.order_seq, items.material_no, items.num,"
            + " items.unit_text, items.unit_price, items.amount,items.line_match_status, items.material_seq";
    /**
     * DateTimeFormatter is immutable, so one static instance can be shared by all callers of
     * convertDate.
     */
    private static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    public BillMatchService(AbstractListPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * 操作对列表插件影响
     *
     * @param button 列表事件key
     */
    public void operate(String button) {
        // Each of the first two keys checks its own permission item before its action runs;
        // check_match_relation runs without a permission check, and any other key does nothing.
        switch (button) {
            case "start_match":
                PermissionUtils.checkPermission(plugin, RimPermItemEnum.RIM_BILL_MATCH_START, button);
                autoApplyMatch();
                break;
            case "watch_match_detail":
                PermissionUtils.checkPermission(plugin, RimPermItemEnum.RIM_BILL_MATCH_WATCH_MATCH__DETAIL, button);
                startMatch();
                break;
            case "check_match_relation":
                checkMatchRelation();
                break;
            default:
                break;
        }
    }

    /**
     * 自动申请匹配
     */
    private void autoApplyMatch() {
        // All three list actions read the selection from the same billlistap control, so renaming
        // that control affects each of them.
        BillList billlist = (BillList) plugin.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list == null || list.isEmpty()) {
            plugin.getView()
                  .showTipNotification(ResManager.loadKDString("请先选择发票。", "BillMatchService_0",
                          "imc-rim-formplugin"));
            return;
        }
        // The count check runs before any query, so an oversized selection costs no database work.
        if (list.size() > MAX) {
            plugin.getView()
                  .showTipNotification(ResManager.loadKDString("最多选择100张发票。", "BillMatchService_90",
                          "imc-rim-formplugin"));
            return;
        }
        // Only header fields are fetched here; line items come later through
        // getAllInvoiceSubTable.
        QFilter filter = new QFilter("id", "in", list.getPrimaryKeyValues());
        DynamicObjectCollection collect =
                QueryServiceHelper.query("rim_invoice", INVOICE_FIELD,
                        new QFilter[]{filter});
        // Selected ids that no longer exist give an empty result, and the method then returns
        // without showing any tip.
        if (collect == null || collect.isEmpty()) {
            return;
        }
        // Every selected invoice must be in MATCH_STATUS; the first one that is not stops the
        // whole apply. fromCode may give null for an unknown code, in which case the tip shows the
        // status part as null.
        for (DynamicObject mainInvoice : collect) {
            String matchStatus = mainInvoice.getString("match_status");
            boolean contains = MATCH_STATUS.contains(matchStatus);
            if (!contains) {
                BillMatchStatusEnum matchStatusEnum = BillMatchStatusEnum.fromCode(matchStatus);
                String matchStatusStr = null;
                if (matchStatusEnum != null) {
                    matchStatusStr = matchStatusEnum.getName();
                }
                plugin.getView()
                      .showTipNotification(
                              String.format(
                                      ResManager.loadKDString("所选发票%1$s的匹配状态为%2$s，无法执行匹配。",
                                              "BillMatchService_91", "imc-rim-formplugin"),
                                      mainInvoice.getString("invoice_no"), matchStatusStr));
                return;
            }
        }

        // Distinct non-blank seller names. Invoices with a blank seller name are dropped from the
        // set, so they pass this check alongside any one named seller.
        Set<String> salerNames =
                collect.stream()
                       .map(dynamicObject -> dynamicObject.getString("saler_name"))
                       .filter(salerName -> salerName != null && !salerName.isEmpty())
                       .collect(Collectors.toSet());
        if (salerNames.size() > 1) {
            // 提示信息
            plugin.getView()
                  .showTipNotification(
                          ResManager.loadKDString("请选择同一供应商的发票。", "BillMatchService_92",
                                  "imc-rim-formplugin"));
            return;
        }
        //根据发票的类型，依次查询出对应的发票的主表以及明细表的数据
        Map<String, DynamicObject> detailMap = getAllInvoiceSubTable(collect);
        if (detailMap == null) {
            plugin.getView()
                  .showTipNotification(
                          ResManager.loadKDString("所选发票未查询到对应的明细。", "BillMatchService_68",
                                  "imc-rim-formplugin"));
            return;
        }
        Map<String, DynamicObjectCollection> invoiceItems = new HashMap<>();
        // Builds serial_no to detail lines. Invoices with no detail record or no lines are left
        // out, so the job receives only invoices that have lines to match.
        for (DynamicObject mainInvoice : collect) {
            if (mainInvoice == null) {
                continue;
            }
            DynamicObject invoiceSubTable = detailMap.get(mainInvoice.getString("serial_no"));
            if (invoiceSubTable == null) {
                continue;
            }
            DynamicObjectCollection items =
                    (DynamicObjectCollection) invoiceSubTable.get("items");
            if (items == null || items.isEmpty()) {
                continue;
            }
            invoiceItems.put(mainInvoice.getString("serial_no"), items);
        }
        // 从页面缓存获取供应商信息
        String supplierIdNameMap = plugin.getPageCache().get(BillMatchPlugin.CACHE_SUPPLIERNAME_ID_MAP);
        Map<String, Map<String, String>> supplierIdNameMapObj = (Map) SerializationUtils.fromJsonString(supplierIdNameMap, Map.class);
        // When every seller name was blank the set is empty, and the lookup below runs with "" as
        // the seller name.
        String supplierName = salerNames.isEmpty() ? "" : salerNames.iterator().next();
        Map<String, Object> params = new HashMap<>(2);
        // 开始启动匹配任务
        String supplierIdStr = supplierIdNameMapObj.get(supplierName) == null ? "" : supplierIdNameMapObj.get(supplierName).get("supplierId");
        if (StringUtils.isEmpty(supplierIdStr)) {
            LOGGER.info("供应商id为空，无法申请匹配");
            return;
        }
        params.put("supplierId", supplierIdStr);
        // invoices is the serial_no to lines map built above, and taskTitle is the localized label
        // passed on to the job.
        params.put("invoices", invoiceItems);
        params.put("taskTitle", ResManager.loadKDString("手工启动匹配", "BillMatchHandStart_0",
                "imc-rim-formplugin"));
        // 校验并发，并启动匹配定时任务
        startJobTask(params);
    }

    /**
     * 校验并发，并启动匹配定时任务
     * @param params 参数
     */
    private void startJobTask(Map<String, Object> params) {
        // The lock is per supplier id, so two users applying for the same supplier cannot start
        // two jobs at once.
        String supplierIdStr = (String) params.get("supplierId");
        try (DLock lock = DLock.create(HAND_START_MATCH_PREFIX + supplierIdStr, "billmatch-applymatch.lock")) {
            // tryLock here does not wait. If another apply for this supplier holds the lock, the
            // else branch opens a dialog with the busy message and the supplier id instead of
            // dispatching.
            if (lock.tryLock()) {
                try {
                    // 调用手动启动定时器
                    HandStartApplyTask.dispatchJobTask(plugin, params);
                }  catch (Exception e1) {
                    LOGGER.error("手工启动匹配失败", e1);
                } finally {
                    // Explicit unlock after dispatch; the surrounding try-with-resources then
                    // closes the lock handle as well.
                    lock.unlock();
                }
            } else {
                HashMap<String, Object> map = new HashMap<>();
                map.put("message",
                        ResManager
                        .loadKDString("当前供应商正在匹配中，请稍后再试", "BillMatchService_74",
                                "imc-rim-formplugin"));
                map.put("supplierId", supplierIdStr);
                ViewUtil.openDialog(plugin, ResManager.loadKDString("提示信息",
                        "BillMatchService_73", "imc-rim-formplugin"), map,
                        "rim_bill_match_jump", OPEN_BILL_MATCH_LOG);
            }
        }
    }

    /**
     * 查询发票的匹配关系
     */
    private void checkMatchRelation() {
        // Unlike the other actions, this one needs exactly one selected invoice, because the
        // result page shows a single invoice's relations.
        BillList billlist = (BillList) plugin.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list == null || list.isEmpty()) {
            plugin.getView()
                  .showTipNotification(
                          ResManager.loadKDString("请先选择发票。", "BillMatchService_0",
                                  "imc-rim-formplugin"));
            return;
        }
        if (list.size() > 1) {
            // 提示信息
            plugin.getView()
                  .showTipNotification(
                          ResManager.loadKDString("请选择一张发票。",
                                  "BillMatchService_3",
                                  "imc-rim-formplugin"));
            return;
        }
        QFilter filter = new QFilter("id", "in", list.getPrimaryKeyValues());
        DynamicObjectCollection collect =
                QueryServiceHelper.query("rim_invoice",
                        INVOICE_FIELD,
                        new QFilter[]{filter});
        DynamicObject mainInvoice = collect.get(0);
        String matchStatus = mainInvoice.getString("match_status");
        // Invoices that are unmatched, withdrawn or in status "5" have no relations worth showing,
        // so the page is not opened.
        if (UNMATCHED.equals(matchStatus) || WITHDRAWMATCHED.equals(matchStatus)
            || "5".equals(matchStatus)) {
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("发票未匹配，无法查看匹配关系。",
                            "BillMatchService_4", "imc-rim-formplugin"));
            return;
        }
        Long invoiceType = mainInvoice.getLong("invoice_type");
        // Loads the detail entity for this invoice's type by number and code, rather than by
        // serial number as the batch paths do.
        DynamicObject invoiceSubTable = getInvoiceSubTable(mainInvoice, invoiceType);
        if (invoiceSubTable == null) {
            return;
        }
        DynamicObjectCollection items =
                (DynamicObjectCollection) invoiceSubTable.get("items");
        if (items == null || items.isEmpty()) {
            return;
        }
        Map<String, DynamicObjectCollection> invoiceItems = new HashMap<>();
        // A single-entry map, so queryMatchedInvoiceInfo treats this as a one-invoice request.
        invoiceItems.put(mainInvoice.getString("serial_no"), items);
        JSONObject pushData = new JSONObject();
        // Fills pushData with invoicesData (this invoice's lines with their matched bills) and
        // instockBill (every bill linked to it, with all its lines).
        queryMatchedInvoiceInfo(collect, invoiceItems, pushData);
        JSONArray invoicesData = pushData.getJSONArray("invoicesData");
        // Totals come from BillMatchDegreeUtil over the invoice lines' detailAmount values and,
        // below, over the bill lines' amount values; the amounts are then rounded to 2 places
        // HALF_UP, so 10.005 becomes 10.01.
        BillMatchDegreeUtil.InvoiceStats invoiceStats = BillMatchDegreeUtil.processInvoicesOrInstock(invoicesData, "detailAmount");
        // 计算总金额
        pushData.put("invoiceTotalAmount", invoiceStats.totalDetailAmount.setScale(2, RoundingMode.HALF_UP));
        pushData.put("invoiceTotalNum", invoiceStats.totalQuantity);
        JSONArray instockBill = pushData.getJSONArray("instockBill");
        BillMatchDegreeUtil.InvoiceStats instockStats = BillMatchDegreeUtil.processInvoicesOrInstock(instockBill, "amount");
        // 计算总金额
        pushData.put("instockTotalAmount", instockStats.totalDetailAmount.setScale(2, RoundingMode.HALF_UP));
        pushData.put("instockTotalNum", instockStats.totalQuantity);
        // type "view" keeps the default result-view title in openHandMatchPage; only "match"
        // switches it to the manual-match title.
        pushData.put("type", "view");
        // The view page gets no common parameters and an empty match rule.
        openHandMatchPage(pushData, null, "", plugin);
    }

    /**
     * 手工匹配
     */
    private void startMatch() {
        BillList billlist = (BillList) plugin.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list == null || list.isEmpty()) {
            plugin.getView()
                  .showTipNotification(
                          ResManager.loadKDString("请先选择发票。", "BillMatchService_0",
                                  "imc-rim-formplugin"));
            return;
        }
        // Unlike autoApplyMatch, there is no MAX check here; the line limit in
        // countItemSizeAndSalerName bounds the selection instead.
        LOGGER.info("开始匹配的发票数量：" + list.size());
        // 校验发票的选择是否合理，1.同一购方、同一销方 2.有明细 3.多张合并的明细不能大于2000行
        JSONObject param = countItemSizeAndSalerName(list.getPrimaryKeyValues());
        if (null == param) {
            return;
        }
        // 发票主表id
        param.put("billlist", list.getPrimaryKeyValues());
        openStartMatchForm(param);
    }

    /**
     * 统计发票明细行数量和供应商名称
     */
    private JSONObject countItemSizeAndSalerName(Object[] pkList) {
        // Returns null after showing a tip when any check fails; otherwise returns a JSON object
        // with invoices, invoiceItems, supplierName and buyerTaxNo.
        QFilter filter = new QFilter("id", "in", pkList);
        DynamicObjectCollection collect =
                QueryServiceHelper.query("rim_invoice",
                        INVOICE_FIELD, new QFilter[]{filter});
        if (collect == null || collect.isEmpty()) {
            // 提示信息
            plugin.getView()
                  .showTipNotification(ResManager.loadKDString("请先选择发票。", "BillMatchService_0", "imc-rim-formplugin"));
            return null;
        }
        for (DynamicObject mainInvoice : collect) {
            String matchStatus = mainInvoice.getString("match_status");
            // Any one invoice with the INSTOCK status code stops the whole selection, naming that
            // invoice's number in the tip.
            if (INSTOCK.equals(matchStatus)) {
                plugin.getView()
                      .showTipNotification(String.format(ResManager.loadKDString("发票%1$s的匹配状态为匹配中，不能操作开始匹配。", "BillMatchService_67", "imc-rim-formplugin"), mainInvoice.getString("invoice_no")));
                return null;
            }
        }
        Set<String> salerNames = collect.stream().map(dynamicObject -> dynamicObject.getString("saler_name"))
                .filter(salerName -> salerName != null && !salerName.isEmpty())
                .collect(Collectors.toSet());
        // Distinct non-blank buyer tax numbers, collected the same way as seller names, so blank
        // values never count as a second buyer.
        Set<String> buyerTaxNos = collect.stream()
                .map(dynamicObject -> dynamicObject.getString("buyer_tax_no"))
                .filter(salerName -> salerName != null && !salerName.isEmpty())
                .collect(Collectors.toSet());
        Map<String, DynamicObjectCollection> invoiceItems = new HashMap<>();
        // The buyer check runs before the seller check, so a selection that differs on both shows
        // the buyer message.
        if (buyerTaxNos.size() > 1) {
            // 提示信息
            plugin.getView()
                  .showTipNotification(
                          ResManager.loadKDString("所选发票的购方不一致，无法批量操作。",
                                  "BillMatchService_69",
                                  "imc-rim-formplugin"));
            return null;
        }
        if (salerNames.size() > 1) {
            // 提示信息
            plugin.getView()
                  .showTipNotification(
                          ResManager.loadKDString("请选择同一销方的发票。", "BillMatchService_2",
                                  "imc-rim-formplugin"));
            return null;
        }
        //根据发票的类型，依次查询出对应的发票的主表以及明细表的数据
        Map<String, DynamicObject> detailMap = getAllInvoiceSubTable(collect);
        if (detailMap == null) {
            plugin.getView()
                  .showTipNotification(
                          ResManager.loadKDString("所选发票未查询到对应的明细。", "BillMatchService_68",
                                  "imc-rim-formplugin"));
            return null;
        }
        JSONObject param = new JSONObject();
        int itemSize = 0;
        for (DynamicObject mainInvoice : collect) {
            if (mainInvoice == null) {
                continue;
            }
            DynamicObject invoiceSubTable = detailMap.get(mainInvoice.getString("serial_no"));
            if (invoiceSubTable == null) {
                continue;
            }
            DynamicObjectCollection items =
                    (DynamicObjectCollection) invoiceSubTable.get("items");
            if (items == null || items.isEmpty()) {
                continue;
            }
            // 限制多张合并的明细不能大于2000行
            if (collect.size() > 1) {
                itemSize = itemSize + items.size();
                if (itemSize > 2000) {
                    // 提示信息
                    plugin.getView()
                          .showTipNotification(
                                  ResManager.loadKDString("所选发票超过2000行明细，"
                                                          + "为保证操作体验，请减少选择发票数量后重试。",
                                          "BillMatchService_1",
                                          "imc-rim-formplugin"));
                    return null;
                }
            }

            // Invoices skipped above (no detail record or no lines) are absent from invoiceItems
            // but stay in collect, so they are still counted in invoices.
            invoiceItems.put(mainInvoice.getString("serial_no"), items);
        }
        param.put("invoices", collect);
        param.put("invoiceItems", invoiceItems);
        // An empty set gives "", which openStartMatchForm then looks up in the supplier map and
        // resolves to empty supplier fields.
        param.put("supplierName", salerNames.isEmpty() ? "" : salerNames.iterator().next());
        param.put("buyerTaxNo", buyerTaxNos.isEmpty() ? "" : buyerTaxNos.iterator().next());
        return param;
    }

    /**
     * Loads detail records for a batch of invoice headers with one query per detail entity instead
     * of one per invoice. It groups serial numbers by the entity that InputInvoiceTypeEnum gives
     * for each invoice_type, calls InvoiceQueryService.loadBySerialNo once per group, and keys the
     * results by serial_no. It returns null only for null or empty input; invoices whose details
     * are not found are simply missing from the map, and a serial number returned twice keeps the
     * last object.
     */
    public static Map<String, DynamicObject> getAllInvoiceSubTable(List<DynamicObject> collect) {
        if (collect == null || collect.isEmpty()) {
            return null;
        }
        // 将输入的发票集合，按发票的类型进行分类
        Map<String, List<String>> typeMap = new HashMap<>(8);
        for (DynamicObject mainInvoice : collect) {
            String serailNo = mainInvoice.getString("serial_no");
            //根据发票的类型，依次查询出对应的发票的主表以及明细表的数据
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainInvoice.get("invoice_type"));
            String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
            List<String> invoiceList = typeMap.get(entity);
            // The list is created on first use per entity; the put below runs each time, which is
            // harmless because it re-puts the same list.
            if (invoiceList == null) {
                invoiceList = new ArrayList<>(4);
            }
            invoiceList.add(serailNo);
            typeMap.put(entity, invoiceList);
        }
        // 一次性查询所有的明细数据
        Map<String, DynamicObject> detailMap = new HashMap<>(collect.size());
        // 循环查询发票的明细表主表
        for (Map.Entry<String, List<String>> entry : typeMap.entrySet()) {
            String entityId = entry.getKey();
            List<String> serialNoList = entry.getValue();
            DynamicObject[] invoiceObjects = InvoiceQueryService.loadBySerialNo(entityId, " ", serialNoList);
            // A null result for one entity leaves that group's invoices out of the map but does
            // not stop the other groups.
            if (invoiceObjects == null) {
                continue;
            }
            for (DynamicObject obj : invoiceObjects) {
                detailMap.put(obj.getString("serial_no"), obj);
            }
        }
        return detailMap;
    }

    /**
     * Finds one invoice's detail record in the entity for its type, filtered by the current tenant
     * number and invoice number, and for types other than the two electric ones also by invoice
     * code. It queries only the id first, then loadSingle fetches the full object with its items
     * entry.
     */
    public static DynamicObject getInvoiceSubTable(DynamicObject mainInvoice, Long invoiceType) {
        String tenantNo = TenantUtils.getTenantNo();
        //根据发票的类型，依次查询出对应的发票的主表以及明细表的数据
        String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
        String invoiceNo = mainInvoice.getString("invoice_no");
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter invoiceCodeFilter = null;
        if (!InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
            && !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            // trimToEmpty turns a null code into "" and strips surrounding spaces, so a stored
            // code with padding still matches.
            invoiceCodeFilter = new QFilter("invoice_code", "=", org.apache.commons.lang3.StringUtils.trimToEmpty(
                    mainInvoice.getString("invoice_code")));
        }
        DynamicObject idObject = null;
        // Same type test as above; the electric types are looked up by tenant and number only, the
        // others with the code filter added.
        if (!InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
            && !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            idObject =
                    QueryServiceHelper.queryOne(entityId, "id", new QFilter[]{tenantFilter, invoiceCodeFilter, invoiceNoFilter});
        } else {
            idObject =
                    QueryServiceHelper.queryOne(entityId, "id", new QFilter[]{tenantFilter, invoiceNoFilter});
        }
        // loadSingle returns the full dynamic object, so callers can read its items collection
        // directly.
        return BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);
    }

    /**
     * 手工匹配页面
     */
    private void openStartMatchForm(JSONObject param) {
        String supplierName = (String) param.get("supplierName");
        String buyerTaxNo = (String) param.get("buyerTaxNo");
        String supplierIdNameMap =
                plugin.getPageCache().get(BillMatchPlugin.CACHE_SUPPLIERNAME_ID_MAP);
        // The same cached seller-to-supplier map as in autoApplyMatch; its org entry is read below
        // as a nested map with an org key.
        Map<String, Map<String, String>> supplierIdNameMapObj = (Map) SerializationUtils.fromJsonString(supplierIdNameMap, Map.class);
        // 需要传输到前端页面去的数据
        JSONObject pushData = new JSONObject();
        // These are the objects that countItemSizeAndSalerName put into param, read back with
        // casts.
        DynamicObjectCollection collect = (DynamicObjectCollection) param.get("invoices");
        Map<String, DynamicObjectCollection> invoiceItems =
                (Map<String, DynamicObjectCollection>) param.get("invoiceItems");
        // Builds the invoice lines, their relations and the linked bills into pushData before the
        // form opens, so the form starts with any existing matches shown.
        queryMatchedInvoiceInfo(collect, invoiceItems, pushData);
        // 获取发票数据
        List<JSONObject> invoicesData = (List) pushData.get("invoicesData");
        // makeUpInvoiceData skips invoices without lines, so this empty check stops the form from
        // opening when no selected invoice has any lines.
        if (CollectionUtils.isEmpty(invoicesData)) {
            return;
        }
        pushData.put("supplierName", supplierName);
        pushData.put("org", supplierIdNameMapObj.get("org") == null ? "" : supplierIdNameMapObj.get("org").get("org"));
        // supplierAccoutId carries the supplier number and supplierId the id, both taken from the
        // cached entry for this seller, or "" when the seller is not cached.
        pushData.put("supplierAccoutId", supplierIdNameMapObj.get(supplierName) == null ? "" : supplierIdNameMapObj.get(supplierName).get("supplierNumber"));
        pushData.put("supplierId", supplierIdNameMapObj.get(supplierName) == null ? "" : supplierIdNameMapObj.get(supplierName).get("supplierId"));
        // Counts every header in collect, including invoices skipped for lacking lines.
        pushData.put("invoiceTotalNum", collect.size());
        Map<String, Object> customParams = new HashMap<>();
        // 发票的信息
        customParams.put("pushData", pushData);
        // 发票主表id
        customParams.put("billlist", param.get("billlist"));
        customParams.put("buyerTaxNo", buyerTaxNo);
        FormShowParameter startMatchFormParameter = new FormShowParameter();
        // When the start form closes, the list plugin receives the startMatchCallback action id in
        // its close callback.
        CloseCallBack closeCallBack =
                new CloseCallBack(plugin, "startMatchCallback");
        startMatchFormParameter.setCloseCallBack(closeCallBack);
        startMatchFormParameter.setCustomParams(customParams);
        startMatchFormParameter.setFormId("rim_bill_match_start");
        startMatchFormParameter.getOpenStyle()
                               .setShowType(ShowType.MainNewTabPage);
        plugin.getView()
              .showForm(startMatchFormParameter);
    }

    // 根据发票的serial_no查询匹配信息
    public static void queryMatchedInvoiceInfo(DynamicObjectCollection collect,
            Map<String, DynamicObjectCollection> invoiceItems,
            JSONObject pushData) {
        // With empty input pushData gets neither invoicesData nor instockBill, so callers reading
        // those keys get null.
        if (collect == null || collect.isEmpty()) {
            return;
        }
        // 获取所有发票的serial_no
        List<String> serialNos =
                collect.stream()
                       .map(dynamicObject -> dynamicObject.getString("serial_no"))
                       .filter(serialNo -> serialNo != null && !serialNo.isEmpty())
                       .collect(Collectors.toList());
        // 在匹配关系表中找到两个集合匹配度数据
        DynamicObjectCollection invoiceItemsAndInstockItemsRelstions =
                QueryServiceHelper.query("rim_bill_match_relation",
                        MATCHED_RELATION_FIELD,
                        new QFilter[]{new QFilter("serial_no", "in", serialNos)});
        // 构造返回给前端的数据
        List<JSONObject> invoicesData = new ArrayList<>(8);
        List<JSONObject> instocksData = new ArrayList<>(8);
        // 如果没有匹配的直接填充数据就行，匹配了的需要进行数据匹配处理
        if (CollectionUtils.isEmpty(invoiceItemsAndInstockItemsRelstions)) {
            makeUpInvoiceData(collect, invoiceItems, invoicesData, null,
                    null);

        } else {
            Map<String, Object> relationMap =
                    (Map<String, Object>) invoiceItemsAndInstockItemsRelstions.stream()
                                                                              .map(
                                                                                      dynamicObject -> {
                                                                                          JSONObject newObject =
                                                                                                  new JSONObject();
                                                                                          newObject.put(
                                                                                                  "serialNo",
                                                                                                  dynamicObject.getString(
                                                                                                          "serial_no"));
                                                                                          newObject.put("materialSeq",
                                                                                                  dynamicObject.getString(
                                                                                                          "materialid"));
                                                                                          newObject.put("invoiceSeq",
                                                                                                  dynamicObject.getString(
                                                                                                          "invoice_seq"));
                                                                                          newObject.put(
                                                                                                  "matchDegree",
                                                                                                  dynamicObject.get(
                                                                                                          "match_degree"));
                                                                                          return newObject;
                                                                                      })
                                                                              .collect(
                                                                                      Collectors.toMap(
                                                                                              t -> t.getString(
                                                                                                      "serialNo")
                                                                                                   + SPLIT
                                                                                                   + t.getString(
                                                                                                           "invoiceSeq"),
                                                                                              v -> v.get("matchDegree"),
                                                                                              (k1, k2) -> k1));
            // Groups all relation rows by invoice serial number, so makeUpInvoiceData can find
            // each invoice's rows without scanning the whole set again.
            Map<String, List<DynamicObject>> serialNoGroupedData =
                    invoiceItemsAndInstockItemsRelstions.stream()
                                                        .collect(Collectors.groupingBy(
                                                                dynamicObject -> dynamicObject.getString(
                                                                        "serial_no")));
            makeUpInvoiceData(collect, invoiceItems, invoicesData, relationMap,
                    serialNoGroupedData);
            // Bills are loaded from the relation rows' bill ids, so only bills already linked to
            // one of these invoices appear in instockBill.
            queryMatchedInstockInfo(invoiceItemsAndInstockItemsRelstions, instocksData);
        }
        // 按匹配度降序排序
        sortByMatchingDegree(invoicesData);
        // 按匹配度降序排序
        sortByMatchingDegree(instocksData);
        pushData.put("invoicesData", invoicesData);
        pushData.put("instockBill", instocksData);
    }

    // 按匹配度降序排序，匹配度为空时按0处理
    public static void sortByMatchingDegree(List<JSONObject> list) {
        // A missing matchingDegree sorts as zero, and List.sort is stable, so equal degrees keep
        // insertion order. For example, degrees 0.5, missing and 0.9 come out as 0.9, 0.5, then
        // the missing one.
        list.sort(Comparator.comparing(
                obj -> {
                    BigDecimal value = obj.getBigDecimal("matchingDegree");
                    return value != null ? value :
                           BigDecimal.ZERO;
                },
                Comparator.reverseOrder()));
    }

    /**
     * Builds one JSON object per invoice with its lines, each line's match degree and the bills
     * matched to that line, and appends it to invoicesData. relationMap and serialNoGroupedData
     * may both be null, in which case every line gets degree 0 and no matched bills. The invoice's
     * matchingDegree is the sum of its lines' degrees divided by the display number of the last
     * processed line.
     */
    public static void makeUpInvoiceData(DynamicObjectCollection collect,
            Map<String, DynamicObjectCollection> invoiceItems,
            List<JSONObject> invoicesData,
            Map<String, Object> relationMap,
            Map<String, List<DynamicObject>> serialNoGroupedData) {
        for (DynamicObject invoice : collect) {
            if (invoice == null) {
                continue;
            }
            String serialNo = invoice.getString("serial_no");
            // With no group map the list stays empty; with a map that lacks this serial number,
            // get returns null. Both cases make unMatched true.
            List<DynamicObject> singleInvoiceInstockItemsRelstion = new ArrayList<>(8);
            if (!CollectionUtils.isEmpty(serialNoGroupedData)) {
                singleInvoiceInstockItemsRelstion =
                        serialNoGroupedData.get(serialNo);
            }
            boolean unMatched = CollectionUtils.isEmpty(singleInvoiceInstockItemsRelstion);
            JSONObject invoiceData = new JSONObject();
            invoiceData.put("invoiceDate", convertDate(invoice.getDate("invoice_date")));
            invoiceData.put("invoiceNo", invoice.getString("invoice_no"));
            invoiceData.put("matchStatus", invoice.getString("match_status"));
            invoiceData.put("serialNo", serialNo);
            List<JSONObject> invoiceItemsData = new ArrayList<>(8);
            // An invoice with no lines in invoiceItems is skipped after its header JSON was built,
            // so it never reaches invoicesData.
            DynamicObjectCollection singleInvoiceItems = invoiceItems.get(serialNo);
            if (CollectionUtils.isEmpty(singleInvoiceItems)) {
                continue;
            }
            // Keyed by each line's seq as an integer. The left value is used as the line's display
            // column, and the right value as its discount type, where "1" marks a discount line
            // handled below.
            Map<Integer, Pair<Integer, String>> showSeq =
                    BillMatchRuleUtil
                            .getShowSeqAndDiscount(singleInvoiceItems);
            // 查询匹配度数据
            BigDecimal averageMatchDegree = BigDecimal.ZERO;
            BigDecimal previousMatchDegree = BigDecimal.ZERO;
            // Ends as the display number of the last processed line and becomes the divisor for
            // the invoice's average degree; it stays 1 if no line is processed.
            int finalsize = 1;
            for (DynamicObject invoiceItem : singleInvoiceItems) {
                if (invoiceItem == null) {
                    continue;
                }
                JSONObject invoiceItemData = new JSONObject();
                String seq = invoiceItem.getString("seq");
                // Lines without a seq are skipped entirely; they add nothing to the sum and do not
                // move finalsize.
                if (StringUtils.isEmpty(seq)) {
                    continue;
                }
                Pair<Integer, String> showSeqAndDiscount =
                        showSeq.get(Integer.parseInt(seq));
                finalsize = showSeqAndDiscount.getLeft();
                String discountType = showSeqAndDiscount.getRight();
                long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type"));
                boolean isOversea = InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode() == invoiceType;
                // 境外发票取net_price，其他发票取不含税金额detail_amount
                BigDecimal detailAmount = isOversea ? invoiceItem.getBigDecimal("net_price") : invoiceItem.getBigDecimal("detail_amount");
                if (detailAmount == null) {
                    detailAmount = BigDecimal.ZERO;
                }
                invoiceItemData.put("column", finalsize + "");
                invoiceItemData.put("goodsName", invoiceItem.getString("goods_name"));
                invoiceItemData.put("discountType", discountType);
                invoiceItemData.put("matchStatus",
                        invoiceItem.getString("line_match_status"));
                invoiceItemData.put("num", invoiceItem.getBigDecimal("num"));
                invoiceItemData.put("unit", invoiceItem.getString("unit"));
                invoiceItemData.put("unitPrice", invoiceItem.getBigDecimal("unit_price"));
                invoiceItemData.put("detailAmount", detailAmount.setScale(2,
                        RoundingMode.HALF_UP));
                // itemId carries the raw seq, which the save path later reads back as the invoice
                // line key; column carries the display number.
                invoiceItemData.put("itemId", seq);
                // 规格型号
                invoiceItemData.put("specModel", invoiceItem.getString("spec_model"));
                // The degree is found by serial number plus seq in relationMap and stays zero when
                // the line has no relation.
                BigDecimal matchDegree = BigDecimal.ZERO;
                if (relationMap != null
                    && relationMap.get(serialNo + SPLIT + seq) != null) {
                    matchDegree = (BigDecimal) relationMap.get(serialNo + SPLIT + seq);
                }
                // 折扣行沿用上一个非折扣行的匹配度
                if (!"1".equals(discountType)) {
                    previousMatchDegree = matchDegree;
                }
                // 计算匹配度平均值
                if (matchDegree != null && averageMatchDegree != null) {
                    averageMatchDegree = averageMatchDegree.add(matchDegree);
                }
                invoiceItemData.put("itemsMatchDegree", matchDegree);
                if ("1".equals(discountType)) {
                    invoiceItemData.put("itemsMatchDegree", previousMatchDegree);
                }
                List<JSONObject> matchedInStockInfo = new ArrayList<>(8);
                // A line's matched bills are the group's rows whose invoice_seq equals this line's
                // seq, regrouped by bill id; each entry lists that bill's matched line uniqueids,
                // read from materialid.
                if (!unMatched) {
                    List<DynamicObject> matchedInStocks =
                            singleInvoiceInstockItemsRelstion.stream()
                                                             .filter(dynamicObject -> seq.equals(
                                                                     dynamicObject.getString(
                                                                             "invoice_seq")))
                                                             .collect(Collectors.toList());
                    boolean unMatchedItemNo = CollectionUtils.isEmpty(matchedInStocks);
                    if (!unMatchedItemNo) {
                        Map<String, List<DynamicObject>> matchedInStocksGroup =
                                matchedInStocks.stream().collect(
                                        Collectors.groupingBy(
                                                dynamicObject -> dynamicObject.getString(
                                                        "billid")));
                        for (Map.Entry<String, List<DynamicObject>> groupEntry :
                                matchedInStocksGroup.entrySet()) {
                            String billId = groupEntry.getKey();
                            List<DynamicObject> matchedInStockItem = groupEntry.getValue();
                            JSONObject matchedInStockInfoData = new JSONObject();
                            List<String> extractMaterialSeq =
                                    matchedInStockItem.stream().map(
                                                      dynamicObject -> dynamicObject.getString(
                                                              "materialid"))
                                                      .filter(
                                                              materialSeq -> materialSeq != null
                                                                             && !materialSeq.isEmpty())
                                                      .collect(Collectors.toList());
                            matchedInStockInfoData.put("instockBillId", billId);
                            // All rows in one bill-id group belong to the same bill, so the first
                            // row's billno names it.
                            matchedInStockInfoData.put("instockBillNo",
                                    matchedInStockItem.get(0)
                                                      .getString("billno"));
                            matchedInStockInfoData.put("instockItem", extractMaterialSeq);
                            matchedInStockInfo.add(matchedInStockInfoData);
                        }
                    }
                }
                invoiceItemData.put("matchedInStockInfo", matchedInStockInfo);
                invoiceItemsData.add(invoiceItemData);
            }
            // 计算发票的平均匹配度
            if (averageMatchDegree != null) {
                invoiceData.put("matchingDegree", averageMatchDegree.divide(
                        new BigDecimal(finalsize), 2, RoundingMode.HALF_UP));
            }
            invoiceData.put("items", invoiceItemsData);
            invoicesData.add(invoiceData);
        }
    }

    /**
     * Builds one JSON object per bill that is linked to the given relation rows, listing all of
     * its lines. Each line carries its match degree and the invoices (number and display line
     * numbers) matched to it, and each bill carries the average degree over its lines. The results
     * are appended to instockData.
     */
    public static void queryMatchedInstockInfo(
            DynamicObjectCollection invoiceItemsAndInstockItemsRelstions,
            List<JSONObject> instockData) {
        // 获取入库单id
        List<Long> billids =
                invoiceItemsAndInstockItemsRelstions.stream()
                                                    .map(dynamicObject -> dynamicObject.getLong(
                                                            "billid"))
                                                    .filter(billid -> billid != null)
                                                    .collect(Collectors.toList());

        DynamicObject[] instocks = BusinessDataServiceHelper.load(
                "rim_instock_bill",
                INSTOCK_FIELD + INSTOCK_ITEM_SELECT_FIELD,
                new QFilter[]{new QFilter("id", "in", billids)});
        //获取入库单匹配的发票信息和匹配度
        invoiceItemsAndInstockItemsRelstions =
                QueryServiceHelper.query("rim_bill_match_relation",
                        MATCHED_RELATION_FIELD,
                        new QFilter[]{new QFilter("billid", "in", billids)});
        // 获取invoice表单的serial_no和invoice_no的映射关系
        List<String> serialNos =
                invoiceItemsAndInstockItemsRelstions.stream().map(dynamicObject -> dynamicObject.getString(
                                                            "serial_no"))
                                                    .filter(serialno -> serialno != null
                                                                           && !serialno.isEmpty())
                                                    .collect(Collectors.toList());
        QFilter filter = new QFilter("serial_no", "in", serialNos);
        DynamicObjectCollection collect =
                QueryServiceHelper.query("rim_invoice",
                        INVOICE_FIELD, new QFilter[]{filter});
        Map<String, String> serialNo2InvoiceNo = new HashMap<>(8);
        for (DynamicObject invoice : collect) {
            if (invoice == null) {
                continue;
            }
            serialNo2InvoiceNo.put(invoice.getString("serial_no"), invoice.getString(
                    "invoice_no"));
        }
        // 按入库单id对匹配关系分组，没有匹配关系的入库单即未匹配
        // 不管匹配不匹配，都要填充数据
        Map<String, List<DynamicObject>> billNoGroupedData =
                invoiceItemsAndInstockItemsRelstions.stream()
                                                    .collect(Collectors.groupingBy(
                                                            dynamicObject -> dynamicObject.getString(
                                                                    "billid")));
        // 获取匹配关系数据
        Map<String, JSONObject> relationMap =
                (Map<String, JSONObject>) invoiceItemsAndInstockItemsRelstions.stream()
                                                                              .map(
                                                                                      dynamicObject -> {
                                                                                          JSONObject newObject =
                                                                                                  new JSONObject();
                                                                                          newObject.put("billid",
                                                                                                  dynamicObject.getString(
                                                                                                          "billid"));
                                                                                          newObject.put("materialSeq",
                                                                                                  dynamicObject.getString(
                                                                                                          "materialid"));
                                                                                          newObject.put("invoiceSeq",
                                                                                                  dynamicObject.getString(
                                                                                                          "invoice_seq"));
                                                                                          newObject.put(
                                                                                                  "matchDegree",
                                                                                                  dynamicObject.get(
                                                                                                          "match_degree"));
                                                                                          return newObject;
                                                                                      })
                                                                              .collect(
                                                                                      Collectors.toMap(
                                                                                              t -> t.getString(
                                                                                                      "billid")
                                                                                                   + SPLIT
                                                                                                   + t.getString(
                                                                                                           "materialSeq"),
                                                                                              v -> v,
                                                                                              (k1, k2) -> k1));

        for (DynamicObject instock : instocks) {
            if (instock == null
                || CollectionUtils.isEmpty(
                    (DynamicObjectCollection) instock.get("items"))) {
                continue;
            }
            JSONObject singleInstock = new JSONObject();
            String billno = instock.getString("billno");
            String billid = instock.getString("id");
            // 判断是否匹配
            List<DynamicObject> singleInvoiceInstockItemsRelstion = new ArrayList<>(8);
            if (!CollectionUtils.isEmpty(billNoGroupedData)) {
                singleInvoiceInstockItemsRelstion =
                        billNoGroupedData.get(billid);
            }
            boolean unMatched = CollectionUtils.isEmpty(singleInvoiceInstockItemsRelstion);
            singleInstock.put("instockBillNo", billno);
            singleInstock.put("instockBillId", billid);
            singleInstock.put("instockDate", convertDate((Date) instock.get("issue_date")));
            List<JSONObject> instockItemsData = new ArrayList<>(8);
            DynamicObjectCollection instockItemsCollection =
                    (DynamicObjectCollection) instock.get("items");
            // 如果该入库单下没有明细，直接跳过
            if (CollectionUtils.isEmpty(instockItemsCollection)) {
                continue;
            }
            BigDecimal averageMatchDegree =
                    BigDecimal.ZERO;
            for (DynamicObject instockItem : instockItemsCollection) {
                // Lines with a blank uniqueid are left out of both the display and the degree sum,
                // but the divisor below is the full line count. For example, four lines, one
                // without a uniqueid and the others at 0.9, 0.6 and 0.3, average 1.8 / 4 = 0.45.
                if (instockItem == null
                    || StringUtils.isEmpty(instockItem.getString("uniqueid"))) {
                    continue;
                }
                JSONObject instockItemData = new JSONObject();
                String seq = instockItem.getString("material_seq");
                String uniqueid = instockItem.getString("uniqueid");
                // column shows material_seq, while itemId carries uniqueid, which is the key that
                // buildMapInstock reads back when saving.
                instockItemData.put("column", seq);
                instockItemData.put("orderId", instockItem.getString("orderno"));
                instockItemData.put("itemId", instockItem.getString("uniqueid"));
                instockItemData.put("orderLine", instockItem.getString("order_seq"));
                instockItemData.put("materialId", instockItem.getString("material_no"));
                instockItemData.put("materialName",
                        instockItem.getString("material_name"));
                instockItemData.put("num", instockItem.getBigDecimal("num"));
                instockItemData.put("unit", instockItem.getString("unit_text"));
                instockItemData.put("unitPrice", instockItem.getBigDecimal("unit_price"));
                instockItemData.put("amount",
                        instockItem.getBigDecimal("amount")
                                   .setScale(2,
                                           RoundingMode.HALF_UP));
                List<JSONObject> matchedInVoiceInfo = new ArrayList<>(8);
                if (!unMatched) {
                    // Relation rows for this bill line are found by comparing materialid with the
                    // line's uniqueid, then grouped by invoice serial number.
                    List<DynamicObject> matchedInVoices =
                            singleInvoiceInstockItemsRelstion.stream().filter(
                                    dynamicObject -> uniqueid.equals(dynamicObject.getString(
                                            "materialid"))).collect(Collectors.toList());
                    boolean unMatchedItemNo = CollectionUtils.isEmpty(matchedInVoices);
                    if (!unMatchedItemNo) {
                        // 按发票流水号分组
                        Map<String, List<DynamicObject>> matchedInVoicesGroup =
                                matchedInVoices.stream().collect(
                                        Collectors.groupingBy(
                                                dynamicObject -> dynamicObject.getString(
                                                        "serial_no")));
                        for (Map.Entry<String, List<DynamicObject>> groupEntry :
                                matchedInVoicesGroup.entrySet()) {
                            String serialNo = groupEntry.getKey();
                            List<DynamicObject> matchedInvoiceItem = groupEntry.getValue();
                            JSONObject matchedInVoiceInfoData = new JSONObject();
                            // Collects the invoice lines' show_seq values, so the page shows
                            // display numbers rather than raw invoice seqs.
                            List<String> extractShowInvoiceSeq =
                                    matchedInvoiceItem.stream().map(
                                                              dynamicObject -> dynamicObject.getString(
                                                                      "show_seq"))
                                                      .filter(
                                                              materialSeq -> materialSeq != null
                                                                             && !materialSeq.isEmpty())
                                                      .collect(Collectors.toList());
                            // Gives null when the serial number is not found in rim_invoice.
                            matchedInVoiceInfoData.put("invoiceNo", serialNo2InvoiceNo.get(serialNo));
                            matchedInVoiceInfoData.put("invoiceItem", extractShowInvoiceSeq);
                            matchedInVoiceInfo.add(matchedInVoiceInfoData);
                        }
                    }
                }
                instockItemData.put("matchedInvoices", matchedInVoiceInfo);
                // A line with no relation, or a relation with no stored degree, counts as zero.
                BigDecimal matchDegree =
                        relationMap.get(billid + SPLIT + uniqueid) == null ?
                        BigDecimal.ZERO :
                        (BigDecimal) relationMap.get(billid + SPLIT + uniqueid)
                                                .get("matchDegree");
                if (matchDegree == null) {
                    matchDegree = BigDecimal.ZERO;
                }
                // 计算匹配度平均值
                if (averageMatchDegree != null) {
                    averageMatchDegree = averageMatchDegree.add(matchDegree);
                }
                instockItemData.put("itemsMatchDegree", matchDegree);
                instockItemsData.add(instockItemData);
            }
            //匹配度
            BigDecimal size = new BigDecimal(instockItemsCollection.size());
            if (averageMatchDegree != null) {
                singleInstock.put("matchingDegree",
                        averageMatchDegree.divide(size, 2, RoundingMode.HALF_UP));
            }
            singleInstock.put("items", instockItemsData);
            instockData.add(singleInstock);
        }
        // Logs the whole bill list built above, which can be large.
        LOGGER.info("queryMatchedInstockInfo1" + instockData);
    }

    /**
     * Loads headers for the given ids and their detail lines, returning a map with "invoice" (the
     * header collection) and "invoiceItems" (serial_no to lines). It returns null only for null or
     * empty input. Invoices whose type has no entity, with no detail record or no lines, stay in
     * "invoice" but have no entry in "invoiceItems".
     */
    public static Map<String, Object> queryInvoiceAndItems(List<Object> invoiceIds) {
        if (invoiceIds == null
            || invoiceIds.isEmpty()) {
            return null;
        }
        Map<String, Object> invoiceAndItems = new HashMap<>(2);
        QFilter filter = new QFilter("id", "in", invoiceIds);
        DynamicObjectCollection collect =
                QueryServiceHelper.query("rim_invoice",
                        INVOICE_FIELD, new QFilter[]{filter});

        Map<String, DynamicObjectCollection> invoiceItems = new HashMap<>();
        //根据发票的类型，依次查询出对应的发票的主表以及明细表的数据
        Map<String, DynamicObject> detailMap = getAllInvoiceSubTable(collect);
        for (DynamicObject mainInvoice : collect) {
            if (mainInvoice == null) {
                continue;
            }
            String entityId = InputInvoiceTypeEnum.getEntity(mainInvoice.getLong(
                    "invoice_type"));
            if (StringUtils.isEmpty(entityId)) {
                // An undefined type is logged and the invoice skipped without failing the rest.
                LOGGER.info("发票类型：" + mainInvoice.getLong("invoice_type") + "未定义");
                continue;
            }
            DynamicObject invoiceSubTable = null;
            if (detailMap != null) {
                invoiceSubTable = detailMap.get(mainInvoice.getString("serial_no"));
            }
            if (invoiceSubTable == null) {
                continue;
            }
            DynamicObjectCollection items =
                    (DynamicObjectCollection) invoiceSubTable.get("items");
            if (items == null || items.isEmpty()) {
                continue;
            }
            invoiceItems.put(mainInvoice.getString("serial_no"), items);
        }
        invoiceAndItems.put("invoice", collect);
        invoiceAndItems.put("invoiceItems", invoiceItems);
        return invoiceAndItems;
    }

    /**
     * Like queryInvoiceAndItems but by serial number. It loads full header objects via
     * BusinessDataServiceHelper.load, not query rows, so callers can modify and save them. It maps
     * each serial_no to the whole detail object rather than to its lines. It returns null only for
     * null or empty input.
     */
    public static Map<String, Object> loadInvoiceAndSub(Set<String> serialNos) {
        if (serialNos == null
            || serialNos.isEmpty()) {
            return null;
        }
        Map<String, Object> invoiceAndSub = new HashMap<>(2);
        QFilter filter = new QFilter("serial_no", "in", serialNos);
        DynamicObject[] collect =
                BusinessDataServiceHelper.load("rim_invoice",
                        INVOICE_FIELD, new QFilter[]{filter});
        // getAllInvoiceSubTable takes a List, so the loaded array is wrapped first.
        List<DynamicObject> collectList = Arrays.asList(collect);
        Map<String, DynamicObject> detailMap = getAllInvoiceSubTable(collectList);
        Map<String, DynamicObject> invoiceSubs = new HashMap<>(serialNos.size());
        for (DynamicObject mainInvoice : collect) {
            if (mainInvoice == null) {
                continue;
            }
            DynamicObject invoiceSubTable = null;
            if (detailMap != null) {
                invoiceSubTable = detailMap.get(mainInvoice.getString("serial_no"));
            }
            if (invoiceSubTable == null) {
                continue;
            }
            invoiceSubs.put(mainInvoice.getString("serial_no"), invoiceSubTable);
        }
        invoiceAndSub.put("invoice", collect);
        invoiceAndSub.put("invoiceSubs", invoiceSubs);
        return invoiceAndSub;
    }

    // 给前端返回数据
    public static void openCustom(JSONObject data, String eventKey,
            CustomControl customControl, String pageId) {
        JSONObject map = new JSONObject();
        map.put("pageId", pageId);
        map.put("success", true);
        map.put("code", "0000");
        map.put("data", data);
        map.put("eventKey", eventKey);
        LOGGER.info("eventkey:{}返回给前端的数据:{}", eventKey, data);
        map.put("time", System.currentTimeMillis());
        customControl.setData(map);
    }

    /**
     * Saves or withdraws a match between the invoice lines and bill lines sent from the page, as
     * one transaction. On save, saveMatchRelation marks the lines and headers matched and inserts
     * relation rows carrying finalMatchDegree. On withdrawal, deleteMatchRelation first deletes
     * the relations on the listed bill lines and rebuilds the invoice side from what was deleted;
     * then statuses are set to withdrawn. Any failure marks the transaction for rollback and is
     * rethrown as MsgException.
     */
    public static void saveMatch(JSONArray invoicesData, JSONArray instockData,
            String saveOrWithdraw, BigDecimal finalMatchDegree) {

        // Both sides must be non-empty even for withdrawal, which only uses the bill side; the
        // error text depends on the flag.
        if (invoicesData == null
            || invoicesData.size() == 0
            || instockData == null
            || instockData.size() == 0) {
            if (WITHDRAW.equals(saveOrWithdraw)) {
                throw new MsgException(
                        String.format(ResManager.loadKDString("不存在匹配关系撤销失败。",
                                "BillMatchService_37",
                                "imc-rim-formplugin")));
            } else {
                throw new MsgException(
                        String.format(ResManager.loadKDString("数据为空，保存失败。",
                                "BillMatchService_40",
                                "imc-rim-formplugin")));
            }
        }
        DynamicObjectCollection invoiceItemsAndInstockItemsRelstions = null;
        List<String> serialNoList = new ArrayList<>(8);
        List<Long> instockIdList = new ArrayList<>(8);
        // 发票流水号 -> 匹配上的明细行号及显示顺序
        Map<String, List<Pair<String, String>>> serialNoToColumnsMap = new HashMap<>(8);
        // 入库单id -> 匹配上的明细行uniqueid
        Map<String, List<String>> instockNoToColumnsMap = new HashMap<>(8);
        // Runs before the transaction opens; it fills instockNoToColumnsMap (bill id to line
        // uniqueids) and instockIdList, and a non-numeric bill id fails here with
        // NumberFormatException.
        buildMapInstock(instockData, instockNoToColumnsMap, instockIdList);
        // The bill locks taken in saveMatchRelation are released only once this transaction has ended.
        List<DLock> locks = new ArrayList<>(8);
        try (TXHandle txHandle = TX.required()) {
            try {
                if (SAVE.equals(saveOrWithdraw)) {
                    // On save the invoice side comes from the page: serial number to pairs of line
                    // seq and display column. Existing relations are then read by serial number so
                    // duplicates can be found.
                    buildMapInvoice(invoicesData, serialNoToColumnsMap, serialNoList);
                    // 在匹配关系表中找到两个集合匹配度数据
                    invoiceItemsAndInstockItemsRelstions =
                            QueryServiceHelper.query("rim_bill_match_relation",
                                    MATCHED_RELATION_FIELD,
                                    new QFilter[]{new QFilter("serial_no", "in", serialNoList)});
                } else {
                    // 在匹配关系表中找到两个集合匹配度数据
                    invoiceItemsAndInstockItemsRelstions =
                            QueryServiceHelper.query("rim_bill_match_relation",
                                    MATCHED_RELATION_FIELD,
                                    new QFilter[]{new QFilter("billid", "in", instockIdList)});
                    // On withdrawal the invoice side is rebuilt from the relations that were
                    // actually deleted. When nothing matched, the method returns and no statuses
                    // change.
                    serialNoToColumnsMap =
                            deleteMatchRelation(invoiceItemsAndInstockItemsRelstions,
                                    instockNoToColumnsMap);
                    if (serialNoToColumnsMap == null
                        || serialNoToColumnsMap.size() == 0) {
                        return;
                    }
                    // The new serial number list holds only invoices that had a relation deleted.
                    serialNoList =
                            serialNoToColumnsMap.keySet().stream().collect(Collectors.toList());
                }
                QFilter filter = new QFilter("serial_no", "in", serialNoList);
                DynamicObject[] invoiceCollect =
                        BusinessDataServiceHelper.load("rim_invoice",
                                INVOICE_FIELD, new QFilter[]{filter});
                // 查询所有需要更新入库单
                DynamicObject[] instocks = BusinessDataServiceHelper.load(
                        "rim_instock_bill",
                        INSTOCK_FIELD + INSTOCK_ITEM_SELECT_FIELD,
                        new QFilter[]{new QFilter("id", "in", instockIdList)});
                // 匹配关系表
                Map<String, JSONObject> relationMap =
                        invoiceItemsAndInstockItemsRelstions.stream()
                                                            .map(dynamicObject -> {
                                                                JSONObject newObject = new JSONObject();
                                                                newObject.put("billid",
                                                                        dynamicObject.getString(
                                                                                "billid"));
                                                                newObject.put("materialSeq",
                                                                        dynamicObject.getString(
                                                                                "materialid"));
                                                                newObject.put("invoicSeq",
                                                                        dynamicObject.getString(
                                                                                "invoice_seq"));
                                                                newObject.put("serialNo",
                                                                        dynamicObject.getString(
                                                                                "serial_no"));
                                                                newObject.put("showSeq",
                                                                        dynamicObject.getString(
                                                                                "show_seq"));
                                                                newObject.put("matchRelation",
                                                                        dynamicObject);
                                                                return newObject;
                                                            })
                                                            .collect(Collectors.toMap(
                                                                    t -> t.getString(
                                                                            "serialNo")
                                                                         + SPLIT
                                                                         + t.getString(
                                                                            "invoicSeq")
                                                                        + SPLIT
                                                                         + t.getString(
                                                                                    "billid")
                                                                         + SPLIT
                                                                         + t.getString(
                                                                            "materialSeq"),
                                                                    v -> v,
                                                                    (k1, k2) -> k1));
                saveMatchRelation(invoiceCollect, instocks, saveOrWithdraw,
                        serialNoToColumnsMap, instockNoToColumnsMap,
                        relationMap, finalMatchDegree, locks);
            } catch (Exception e) {
                // Rollback is marked before rethrowing, so nothing written earlier in the
                // transaction (including relation deletes) is kept. Withdrawal errors become a
                // generic message, while save errors pass their own message on.
                txHandle.markRollback();
                if (WITHDRAW.equals(saveOrWithdraw)) {
                    throw new MsgException(
                            String.format(ResManager.loadKDString("撤销失败。",
                                    "BillMatchService_38",
                                    "imc-rim-formplugin")));
                } else {
                    throw new MsgException(e.getMessage());
                }
            }
        } finally {
            locks.forEach(DLock::close);
        }
    }

    /**
     * Applies status changes for one save or withdrawal and writes them in a fixed order: bills,
     * invoice headers, invoice details, then on save the new relation rows. Each invoice is
     * processed under its own lock through saveSingleMatchRelation. On save each bill is reloaded
     * under a bill lock that stays in locks for saveMatch to release. It returns without writing
     * if either array is null or empty.
     */
    public static void saveMatchRelation(DynamicObject[] invoiceCollect,
            DynamicObject[] instocks,
            String saveOrWithdraw,
            Map<String, List<Pair<String, String>>> serialNoToColumnsMap,
            Map<String, List<String>> instockNoToColumnsMap,
            Map<String, JSONObject> relationMap,
            BigDecimal finalMatchDegree,
            List<DLock> locks) {
        if (invoiceCollect == null
            || invoiceCollect.length == 0
            || instocks == null
            || instocks.length == 0) {
            return;
        }
        List<DynamicObject> instockMatched = new ArrayList<>(8);
        List<DynamicObject> invoiceMatched = new ArrayList<>(8);
        List<DynamicObject> invoicesubMatched = new ArrayList<>(8);
        List<DynamicObject> relationMatched = new ArrayList<>(8);
        List<DynamicObject> invoiceCollectList = Arrays.asList(invoiceCollect);
        // Details for all invoices are loaded once here and shared by every
        // saveSingleMatchRelation call, instead of one query per invoice.
        Map<String, DynamicObject> detailMap = getAllInvoiceSubTable(invoiceCollectList);
        // 1.存发票
        for (DynamicObject invoice : invoiceCollect) {
            if (invoice == null) {
                continue;
            }
            Map<String, List<DynamicObject>> singleAllRelation =
                    saveSingleMatchRelation(invoice, serialNoToColumnsMap, detailMap,
                            instockNoToColumnsMap, relationMap, finalMatchDegree,
                            saveOrWithdraw);
            // An invoice gets no entry when its lock key is empty or it has no detail record or
            // lines; the others are still processed.
            if (singleAllRelation == null || singleAllRelation.isEmpty()) {
                continue;
            }
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(singleAllRelation.get("main"))) {
                invoiceMatched.addAll(singleAllRelation.get("main"));
            }
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(singleAllRelation.get("sub"))) {
                invoicesubMatched.addAll(singleAllRelation.get("sub"));
            }
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(singleAllRelation.get("relation"))) {
                relationMatched.addAll(singleAllRelation.get("relation"));
            }
        }
        // 2.存入库单状态
        List<DynamicObject> list = Arrays.asList(instocks);
        for (DynamicObject instock : list) {
            // 2.1 撤销时不加锁，直接修改入库单状态
            if (WITHDRAW.equals(saveOrWithdraw)) {
                Map<String, List<DynamicObject>> instockMatchedMap =
                        saveMatchStatusInstock(instock, instockNoToColumnsMap,
                                WITHDRAW);
                if (instockMatchedMap == null || instockMatchedMap.isEmpty()) {
                    continue;
                }
                instockMatched.addAll(instockMatchedMap.get("instock"));
                continue;
            }
            // 2.2 保存入库单状态加锁
            String lockKey = getLockKey(instock, WITHDRAW);
            if (org.apache.commons.lang3.StringUtils.isEmpty(lockKey)) {
                continue;
            }
            // This lock stops two saves on the same bill from setting line statuses at the same
            // time. tryLock(100) waits a bounded time, then fails the whole save with
            // REPEAT_MATCH_INSTOCK, which saveMatch turns into a rollback. The lock is added to
            // locks, which saveMatch releases after its transaction ends; the bill is read again
            // under the lock, so its line statuses are those the last save committed.
            DLock lock = DLock.create("rim.saveInstockMatchRelation" + lockKey, "saveMatchRelation");
            locks.add(lock);
            if (!lock.tryLock(100)) {
                LOGGER.info("同一入库单正在保存匹配{}", lockKey);
                throw new MsgException(
                        ErrorType.REPEAT_MATCH_INSTOCK.getCode(),
                        ErrorType.REPEAT_MATCH_INSTOCK.getName(), lockKey);
            }
            // Loaded with the same field list as in saveMatch, so saveMatchStatusInstock sees the
            // item entries.
            instock = BusinessDataServiceHelper.loadSingle(instock.getPkValue(), "rim_instock_bill",
                    INSTOCK_FIELD + INSTOCK_ITEM_SELECT_FIELD);
            Map<String, List<DynamicObject>> instockMatchedMap =
                    saveMatchStatusInstock(instock, instockNoToColumnsMap,
                            SAVE);
            if (instockMatchedMap == null || instockMatchedMap.isEmpty()) {
                continue;
            }
            instockMatched.addAll(instockMatchedMap.get("instock"));
        }
        // 3.存入库单
        SaveServiceHelper.update(instockMatched.toArray(new DynamicObject[instockMatched.size()]));
        // 4.存发票
        SaveServiceHelper.update(
                invoiceMatched.toArray(new DynamicObject[invoiceMatched.size()]));
        // 4.存发票明细
        SaveServiceHelper.update(
                invoicesubMatched.toArray(new DynamicObject[invoicesubMatched.size()]));
        // 5.存匹配关系
        if (SAVE.equals(saveOrWithdraw)) {
            SaveServiceHelper.save(
                    relationMatched.toArray(new DynamicObject[relationMatched.size()]));
        }
    }

    // 保存发票及其匹配关系
    public static Map<String, List<DynamicObject>> saveSingleMatchRelation(
            DynamicObject invoice,
            Map<String, List<Pair<String, String>>> serialNoToColumnsMap,
            Map<String, DynamicObject> detailMap,
            Map<String, List<String>> instockNoToColumnsMap,
            Map<String, JSONObject> relationMap,
            BigDecimal finalMatchDegree,
            String saveOrWithdraw) {
        // The invoice lock key is serial number plus invoice number; an empty key skips the
        // invoice by returning null.
        String lockKey = getLockKey(invoice, SAVE);
        if (org.apache.commons.lang3.StringUtils.isEmpty(lockKey)) {
            return null;
        }
        // try-with-resources closes this lock when saveMatchStatus returns, so it spans building
        // the changes; the writes happen later in saveMatchRelation. A failed tryLock(100) throws
        // REPEAT_SAVE_INVOICE, which saveMatch turns into a rollback.
        try (DLock lock = DLock.create("rim.saveSingleMatchRelation" + lockKey,
                "saveSingleMatchRelation")) {
            if (!lock.tryLock(100)) {
                LOGGER.info("同一发票不能并发入库{}", lockKey);
                throw new MsgException(
                        ErrorType.REPEAT_SAVE_INVOICE.getCode(),
                        ErrorType.REPEAT_SAVE_INVOICE.getName(), lockKey);
            }
            return saveMatchStatus(invoice, serialNoToColumnsMap,
                    instockNoToColumnsMap, relationMap, finalMatchDegree,
                    saveOrWithdraw, detailMap);
        }
    }

    /**
     * Sets line and header statuses on the invoice and its detail, then on save adds the new
     * relation rows under the "relation" key next to "main" and "sub". When the invoice has no
     * detail or lines it returns null, so no relations are built for it either.
     */
    public static Map<String, List<DynamicObject>> saveMatchStatus(DynamicObject invoice,
            Map<String, List<Pair<String, String>>> serialNoToColumnsMap,
            Map<String, List<String>> instockNoToColumnsMap,
            Map<String, JSONObject> relationMap,
            BigDecimal finalMatchDegree,
            String saveOrWithdraw,
            Map<String, DynamicObject> detailMap) {
        // 修改发票明细的状态
        Map<String, List<DynamicObject>> invoiceMatchedMap =
                saveMatchStatusInvoice(invoice, serialNoToColumnsMap, saveOrWithdraw,
                        detailMap);
        if (invoiceMatchedMap == null || invoiceMatchedMap.isEmpty()) {
            return null;
        }
        // 保存发票，修改状态，保存匹配关系数据
        if (SAVE.equals(saveOrWithdraw)) {
            invoiceMatchedMap.put("relation",
                    saveMatchRelationStatus(invoice, serialNoToColumnsMap,
                            relationMap, instockNoToColumnsMap, finalMatchDegree));
        }
        return invoiceMatchedMap;
    }

    /**
     * Deletes the relation rows whose bill id and bill line uniqueid appear in
     * instockNoToColumnsMap. It returns the invoice lines those rows pointed to, as serial number
     * to (invoice line seq, "") pairs, so the caller can withdraw the matching invoice lines. It
     * returns null when either input is empty or nothing matched.
     */
    public static Map<String, List<Pair<String, String>>> deleteMatchRelation(
            DynamicObjectCollection invoiceItemsAndInstockItemsRelstions,
            Map<String, List<String>> instockNoToColumnsMap) {
        if (kd.bos.orm.util.CollectionUtils.isEmpty(invoiceItemsAndInstockItemsRelstions)
            || kd.bos.orm.util.CollectionUtils.isEmpty(instockNoToColumnsMap)) {
            return null;
        }
        // 匹配关系表
        Map<String, JSONObject> relationMapByBillno =
                invoiceItemsAndInstockItemsRelstions.stream()
                                                    .map(dynamicObject -> {
                                                        JSONObject newObject = new JSONObject();
                                                        newObject.put("billid",
                                                                dynamicObject.getString(
                                                                        "billid"));
                                                        newObject.put("materialSeq",
                                                                dynamicObject.getString(
                                                                        "materialid"));
                                                        newObject.put("invoicSeq",
                                                                dynamicObject.getString(
                                                                        "invoice_seq"));
                                                        newObject.put("serialNo",
                                                                dynamicObject.getString(
                                                                        "serial_no"));
                                                        newObject.put("matchRelation",
                                                                dynamicObject);
                                                        return newObject;
                                                    })
                                                    .collect(Collectors.toMap(
                                                            t -> t.getString("serialNo")
                                                                 + SPLIT
                                                                 + t.getString("invoicSeq")
                                                                + SPLIT
                                                                 + t.getString("billid")
                                                                 + SPLIT
                                                                 + t.getString("materialSeq"),
                                                            v -> v,
                                                            (k1, k2) -> k1));
        // One billid + SPLIT + uniqueid string for each bill line sent from the page.
        List<String> concatenated =
                instockNoToColumnsMap.entrySet().stream().flatMap(
                                             instockEntry -> instockEntry.getValue()
                                                                         .stream().map(
                                                                                 value -> instockEntry.getKey()
                                                                                          + SPLIT
                                                                                          + value))
                                     .collect(
                                             Collectors.toList());
        List<DynamicObject> relationList = new ArrayList<>(8);
        // 待删除匹配关系的key
        List<String> serialNoPlusColumn = new ArrayList<>(8);
        // Compares every page bill line with every relation key on parts 2 and 3 (bill id and bill
        // line). For example, page line "100, u7" picks up the relations keyed "S1, 3, 100, u7"
        // and "S2, 1, 100, u7", one per invoice line matched to it.
        for (String billnoColu : concatenated) {
            for (Map.Entry<String, JSONObject> entry : relationMapByBillno.entrySet()) {
                String key = entry.getKey();
                String[] relation = key.split(SPLIT);
                String[] bill = billnoColu.split(SPLIT);
                if (bill[0].equals(relation[2])
                    && bill[1].equals(relation[3])) {
                    relationList.add((DynamicObject) entry.getValue().get("matchRelation"));
                    serialNoPlusColumn.add(key);
                }
            }
        }
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(relationList)) {
            // 存储id用于删除
            List<Long> relationIds =
                    relationList.stream().map(
                                        item -> item.getLong("id"))
                                .collect(Collectors.toList());
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(
                    "rim_bill_match_relation");
            // Deletes by primary key through the entity's metadata, inside saveMatch's
            // transaction.
            DeleteServiceHelper.delete(mainEntityType, relationIds.toArray());
        }
        // The collected keys still have all four parts; convertListToMap keeps only the serial
        // number and invoice line seq.
        return convertListToMap(serialNoPlusColumn);
    }

    // 将 List<String> 转换为 Map<String, List<Pair<String, String>>>
    public static Map<String, List<Pair<String, String>>> convertListToMap(
            List<String> serialNoPlusColumn) {
        if (kd.bos.orm.util.CollectionUtils.isEmpty(serialNoPlusColumn)) {
            return null;
        }
        Map<String, List<Pair<String, String>>> resultMap = new HashMap<>();

        for (String entryText : serialNoPlusColumn) {
            // entryText 格式：流水号●◆■发票行号●◆■入库单id●◆■入库单明细uniqueid
            String[] parts = entryText.split(SPLIT);

            if (parts.length < 4) {
                continue; // 不符合预期格式，跳过
            }
            // 提取 key（serialNo）
            for (int i = 0; i < 1; i++) {
                String key = parts[i];
                String value = parts[i + 1];
                List<Pair<String, String>> valueList =
                        resultMap.get(key);
                if (valueList == null) {
                    valueList = new ArrayList<>();
                    resultMap.put(key, valueList);
                }
                valueList.add(Pair.of(value, ""));
            }
        }
        return resultMap;
    }

    // 匹配关系表数据构造
    public static List<DynamicObject> saveMatchRelationStatus(DynamicObject invoice,
            Map<String, List<Pair<String, String>>> serialNoToColumnsMap,
            Map<String, JSONObject> relationMap,
            Map<String, List<String>> instockNoToColumnsMap,
            BigDecimal finalMatchDegree) {
        String serialNo = invoice.getString("serial_no");
        String invoiceNo = invoice.getString("invoice_no");
        // The serial number must be present in serialNoToColumnsMap; on save that map comes from
        // buildMapInvoice over the same invoices.
        List<Pair<String, String>> columnPair = serialNoToColumnsMap.get(serialNo);
        // 发票明细行号
        List<String> columns =
                columnPair.stream().map(Pair::getLeft).collect(Collectors.toList());
        //<行号,显示顺序> 将List<Pair<String, String>> 转换为 Map<String, String>
        Map<String, String> columnMap =
                columnPair.stream()
                          .collect(Collectors.toMap(
                        Pair::getLeft,
                        Pair::getRight,
                        (existing, replacement) -> replacement,
                                  LinkedHashMap::new
                          ));
        // 发票明细拼成List<String>
        List<String> serialNoPlusColumns = new ArrayList<>(8);
        for (String column : columns) {
            serialNoPlusColumns.add(serialNo + SPLIT + column);
        }
        // 入库单明细拼成List<String>
        List<String> instockNoPlusColumns = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : instockNoToColumnsMap.entrySet()) {
            String key = entry.getKey();
            List<String> rows = entry.getValue();
            for (String row : rows) {
                instockNoPlusColumns.add(key + SPLIT + row);
            }
        }
        // 创建匹配关系对象
        List<DynamicObject> matchRelationsObjects = new ArrayList<>(8);
        for (String serialNoPlusColumn : serialNoPlusColumns) {
            for (String instockNoPlusColumn : instockNoPlusColumns) {
                JSONObject relation = relationMap.get(serialNoPlusColumn + SPLIT + instockNoPlusColumn);
                // Parts are serial number, invoice line seq, bill id and bill line uniqueid, in
                // that order, matching the layout of relationMap keys.
                String[] parts = (serialNoPlusColumn + SPLIT + instockNoPlusColumn).trim().split(SPLIT);
                String showSeq = columnMap.get(parts[1]);
                // 关系不存在时新建，已存在时提示先撤销
                DynamicObject matchRelation = null;
                if (relation == null) {
                    matchRelation =
                            BusinessDataServiceHelper.newDynamicObject(
                                    "rim_bill_match_relation");
                    matchRelation.set("materialid", parts[3]);
                    // billid is stored as a long, so the page's bill id must be numeric;
                    // buildMapInstock has already parsed it once.
                    matchRelation.set("billid", Long.parseLong(parts[2]));
                    matchRelation.set("invoice_seq", parts[1]);
                    matchRelation.set("serial_no", parts[0]);
                    matchRelation.set("match_degree", finalMatchDegree);
                    // 匹配类型
                    matchRelation.set("match_type", "1");
                    //显示顺序
                    matchRelation.set("show_seq", showSeq);
                    matchRelation.set("match_time", new Date());
                    matchRelation.set("update_time", new Date());
                    matchRelationsObjects.add(matchRelation);
                } else {
                    //发票明细：发票号码+显示顺序，已经存在匹配关系，请撤销匹配后再进行操作
                    throw new MsgException(String.format(ResManager.loadKDString(
                            "发票明细%1$s已经存在匹配关系，请撤销匹配后再进行操作。", "BillMatchService_52",
                            "imc-rim-formplugin"), invoiceNo + " " + showSeq));
                }
            }
        }
        return matchRelationsObjects;
    }

    // 保存到发票表，修改匹配状态
    public static Map<String, List<DynamicObject>> saveMatchStatusInvoice(
            DynamicObject invoiceOrInstock,
            Map<String, List<Pair<String, String>>> serialNoToColumnsMap,
            String type, Map<String, DynamicObject> detailMap) {
        DynamicObjectCollection items;
        String identifier;
        DynamicObject invoiceSubTable;
        Map<String, List<DynamicObject>> invoiceSubAndMain = new HashMap<>(8);
        List<DynamicObject> matchedInvoiceObjects = new ArrayList<>(8);
        List<DynamicObject> matchedInvoiceSubObjects = new ArrayList<>(8);
        identifier = invoiceOrInstock.getString("serial_no");
        invoiceSubTable = detailMap.get(identifier);
        if (invoiceSubTable == null) {
            return null;
        }
        items = (DynamicObjectCollection) invoiceSubTable.get("items");
        Map<Integer, Pair<Integer, String>> showSeqAndDiscount = BillMatchRuleUtil.getShowSeqAndDiscount(items);
        if (items == null || items.isEmpty()) {
            return null;
        }

        // The page columns for this invoice; on withdrawal they come from convertListToMap, which
        // holds only the seqs of deleted relations.
        List<Pair<String, String>> columnPair = serialNoToColumnsMap.get(identifier);
        List<String> columns =
                columnPair.stream().map(Pair::getLeft).collect(Collectors.toList());
        int count = 0;
        for (DynamicObject item : items) {
            if (item == null) {
                continue;
            }
            String column = item.getString("seq");

            Pair<Integer, String> pair =
                    showSeqAndDiscount.get(Integer.parseInt(column));
            // Discount lines (type "1") are never marked and never counted, so they can't keep a
            // header from reaching MATCHED.
            if ("1".equals(pair.getRight())) {
                continue;
            }
            if (columns.contains(column)) {
                item.set("line_match_status", MATCHED);
                if (WITHDRAW.equals(type)) {
                    // 撤回匹配
                    item.set("line_match_status", WITHDRAWMATCHED);
                }
            }
            // count is the number of non-discount lines still not MATCHED after this update. For
            // example, three such lines, two already matched and the page sending the third, give
            // count 0 and a MATCHED header; sending one of three unmatched lines gives count 2,
            // and the header keeps its status.
            if (!MATCHED.equals(item.getString("line_match_status"))) {
                count++;
            }
        }
        if (count == 0) {
            invoiceOrInstock.set("match_status", MATCHED);
        }
        // On withdrawal the header becomes WITHDRAWMATCHED, however many lines are still matched.
        if (WITHDRAW.equals(type)) {
            invoiceOrInstock.set("match_status", WITHDRAWMATCHED);
        }
        matchedInvoiceSubObjects.add(invoiceSubTable);
        matchedInvoiceObjects.add(invoiceOrInstock);
        invoiceSubAndMain.put("main", matchedInvoiceObjects);
        invoiceSubAndMain.put("sub", matchedInvoiceSubObjects);
        return invoiceSubAndMain;
    }

    // 保存到入库单，修改匹配状态
    public static Map<String, List<DynamicObject>> saveMatchStatusInstock(
            DynamicObject invoiceOrInstock,
            Map<String, List<String>> billNoToColumnsMap,
            String type) {
        DynamicObjectCollection items;
        String identifier;
        Map<String, List<DynamicObject>> invoiceSubAndMain = new HashMap<>(8);
        List<DynamicObject> matchedInvoiceObjects = new ArrayList<>(8);
        identifier = invoiceOrInstock.getString("id");
        items =
                (DynamicObjectCollection) invoiceOrInstock.get("items");
        if (items == null || items.isEmpty()) {
            return null;
        }
        // Looked up by the bill id as a string, matching the instockBillId keys that
        // buildMapInstock stores.
        List<String> columns = billNoToColumnsMap.get(identifier);
        int count = 0;
        for (DynamicObject item : items) {
            if (item == null) {
                continue;
            }
            String column = item.getString("uniqueid");
            if (columns.contains(column)) {
                item.set("line_match_status", MATCHED);
                if (WITHDRAW.equals(type)) {
                    // 撤回匹配
                    item.set("line_match_status", WITHDRAWMATCHED);
                }
            }
            if (!MATCHED.equals(item.getString("line_match_status"))) {
                count++;
            }
        }
        if (count == 0) {
            invoiceOrInstock.set("match_status", MATCHED);
        }
        if (WITHDRAW.equals(type)) {
            invoiceOrInstock.set("match_status", WITHDRAWMATCHED);
        }
        matchedInvoiceObjects.add(invoiceOrInstock);
        invoiceSubAndMain.put("instock", matchedInvoiceObjects);
        return invoiceSubAndMain;
    }

    // 获取锁
    public static String getLockKey(DynamicObject instockOrInvoice, String type) {
        if (WITHDRAW.equals(type)) {
            // 入库单号+系统标识
            return instockOrInvoice.getString("billno") + "_" + instockOrInvoice.getString(
                    "system");
        }
        return instockOrInvoice.getString("serial_no") + instockOrInvoice.getString("invoice_no");
    }

    /**
     * Despite the parameter name, this reads the bill array from the page. Each element's
     * instockBillId is added to billNoList as a long and mapped, as a string, to the itemId (bill
     * line uniqueid) of each of its items.
     */
    public static void buildMapInstock(JSONArray invoicesData,
            Map<String, List<String>> billNoToColumnsMap,
            List<Long> billNoList) {
        for (int i = 0; i < invoicesData.size(); i++) {
            JSONObject obj = invoicesData.getJSONObject(i);
            String instockBillId = obj.getString("instockBillId");
            billNoList.add(Long.parseLong(instockBillId));
            JSONArray items = obj.getJSONArray("items");
            List<String> columns = new ArrayList<>(8);
            for (int j = 0; j < items.size(); j++) {
                JSONObject item = items.getJSONObject(j);
                columns.add(item.getString("itemId"));
            }
            billNoToColumnsMap.put(instockBillId, columns);
        }
    }

    /**
     * Reads the invoice array from the page, mapping each serialNo to pairs of itemId (the line
     * seq) and column (the display number). A serial number sent twice keeps the later entry in
     * the map but appears twice in serialNoList.
     */
    public static void buildMapInvoice(JSONArray invoicesData,
            Map<String, List<Pair<String, String>>> serialNoToColumnsMap,
            List<String> serialNoList) {
        for (int i = 0; i < invoicesData.size(); i++) {
            JSONObject obj = invoicesData.getJSONObject(i);
            String serialNo = obj.getString("serialNo");
            serialNoList.add(serialNo);
            JSONArray items = obj.getJSONArray("items");
            List<Pair<String, String>> columns = new ArrayList<>(8);
            for (int j = 0; j < items.size(); j++) {
                JSONObject item = items.getJSONObject(j);
                columns.add(Pair.of(item.getString("itemId"), item.getString("column")));
            }
            serialNoToColumnsMap.put(serialNo, columns);
        }
    }

    /**
     * Opens the shared match dialog with the page data, the common parameters, and supplierId
     * passed under the matchRule key. The title is the manual-match one only when data.type is
     * "match" and the result-view one otherwise. The dialog reports back with handMatchCallBack.
     */
    public static void openHandMatchPage(JSONObject pushDataHandMatch, JSONObject commonParam,
            String supplierId, AbstractFormPlugin plugin) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("data", pushDataHandMatch);
        map.put("matchRule", supplierId);
        map.put("commonParam", commonParam);
        String tipMsg = ResManager.loadKDString("匹配结果查看",
                "BillMatchService_5", "imc-rim-formplugin");
        if ("match".equals(pushDataHandMatch.getString("type"))) {
            tipMsg = ResManager.loadKDString("手工匹配",
                    "StartMatchPlugin_0", "imc-rim-formplugin");
        }
        ViewUtil.openDialog(plugin, tipMsg, map, "rim_bill_match_handle", "handMatchCallBack");
    }

    /**
     * A custom store date range is shown as two yyyy-MM-dd dates joined by a hyphen; any other
     * code is shown as its DateRangeEnum name.
     */
    public static String getInstockDate(DynamicObject matchRule) {
        String storDate = matchRule.getString("store_date");
        if (DateRangeEnum.CUSTOMIZE.getCode().equals(storDate)) {
            String startDate = convertDate((Date) matchRule.get("store_start_date"));
            String endDate = convertDate((Date) matchRule.get("store_end_date"));
            return startDate + "-" + endDate;
        }
        return DateRangeEnum.fromCode(storDate).getName();
    }

    private static String convertDate(Date date) {
        // The date is converted in the JVM's default time zone, so the shown day can differ
        // between servers in different zones.
        LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return formatter.format(localDate);
    }

    /**
     * Asks the user to confirm a withdrawal with localized Yes and No labels. The type argument
     * becomes the confirm callback id, so the plugin's confirm handler can tell which withdrawal
     * asked.
     */
    public static void withdrawConfirmNotify(AbstractFormPlugin plugin, String type) {
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(
                MessageBoxResult.No.getValue(),
                ResManager.loadKDString("取消", "BillMatchService_10",
                        "imc-rim-formplugin"));
        btnNameMaps.put(
                MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("确认", "BillMatchService_9",
                        "imc-rim-formplugin"));
        plugin.getView()
              .showConfirm(
                      ResManager.loadKDString("是否确认撤销匹配？", "BillMatchService_8",
                              "imc-rim-formplugin"),
                      "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                      new ConfirmCallBackListener(type), btnNameMaps);
    }

    /**
     * Adds three groups of localized labels (supplier, invoice and bill sections) to data for the
     * match page; a null data argument leaves nothing set. Some labels share a resource key
     * between groups, so one translation change updates both places.
     */
    public static void setShowTitleInfo(JSONObject data) {
        JSONObject supplierFieldInfo = new JSONObject();
        supplierFieldInfo.put("supplierInfo", ResManager.loadKDString("供应商信息", "BillMatchService_11",
                "imc-rim-formplugin"));
        supplierFieldInfo.put("name", ResManager.loadKDString("名称", "BillMatchService_12",
                "imc-rim-formplugin"));
        supplierFieldInfo.put("number", ResManager.loadKDString("编码", "BillMatchService_13",
                "imc-rim-formplugin"));
        supplierFieldInfo.put("invoiceTotalNumName",
                ResManager.loadKDString("发票数量", "BillMatchService_45",
                        "imc-rim-formplugin"));
        supplierFieldInfo.put("noDataNotification",
                ResManager.loadKDString("暂无匹配成功的入库单信息，可选择发票进行手工匹配",
                        "BillMatchService_46", "imc-rim-formplugin"));
        supplierFieldInfo.put("expand", ResManager.loadKDString("展开", "BillMatchService_49",
                "imc-rim-formplugin"));
        supplierFieldInfo.put("fold", ResManager.loadKDString("收起", "BillMatchService_50",
                "imc-rim-formplugin"));

        JSONObject invoiceFieldInfo = new JSONObject();
        invoiceFieldInfo.put("invoiceInfo", ResManager.loadKDString("发票信息",
                "BillMatchService_14", "imc-rim-formplugin"));
        invoiceFieldInfo.put("invoiceNoName",
                ResManager.loadKDString("发票号码", "BillMatchService_15",
                        "imc-rim-formplugin"));
        invoiceFieldInfo.put("matchDegreeName",
                ResManager.loadKDString("匹配度", "BillMatchService_16",
                        "imc-rim-formplugin"));
        invoiceFieldInfo.put("invoiceDateName",
                ResManager.loadKDString("开票日期", "BillMatchService_17",
                        "imc-rim-formplugin"));
        invoiceFieldInfo.put("rowName", ResManager.loadKDString("行号", "BillMatchService_18",
                "imc-rim-formplugin"));
        invoiceFieldInfo.put("projectName",
                ResManager.loadKDString("项目名称", "BillMatchService_19",
                        "imc-rim-formplugin"));
        invoiceFieldInfo.put("numName", ResManager.loadKDString("数量", "BillMatchService_20",
                "imc-rim-formplugin"));
        invoiceFieldInfo.put("unitName", ResManager.loadKDString("单位", "BillMatchService_21",
                "imc-rim-formplugin"));
        invoiceFieldInfo.put("unitPriceName",
                ResManager.loadKDString("单价", "BillMatchService_22",
                        "imc-rim-formplugin"));
        invoiceFieldInfo.put("detailAmonutName",
                ResManager.loadKDString("不含税金额", "BillMatchService_23",
                        "imc-rim-formplugin"));
        invoiceFieldInfo.put("TotalNumName", ResManager.loadKDString("总数量",
                "BillMatchService_24", "imc-rim-formplugin"));
        invoiceFieldInfo.put("TotalAmountName",
                ResManager.loadKDString("总金额", "BillMatchService_25",
                        "imc-rim-formplugin"));
        invoiceFieldInfo.put("numTotalName",
                ResManager.loadKDString("数量合计", "BillMatchService_26",
                        "imc-rim-formplugin"));
        invoiceFieldInfo.put("amountTotalName",
                ResManager.loadKDString("金额合计", "BillMatchService_27",
                        "imc-rim-formplugin"));
        invoiceFieldInfo.put("specModelName",
                ResManager.loadKDString("规格型号", "BillMatchService_95",
                        "imc-rim-formplugin"));

        JSONObject instockFieldInfo = new JSONObject();
        instockFieldInfo.put("instockInfo", ResManager.loadKDString("入库单信息",
                "BillMatchService_28", "imc-rim-formplugin"));
        instockFieldInfo.put("instockNoName",
                ResManager.loadKDString("入库单号", "BillMatchService_29",
                        "imc-rim-formplugin"));
        instockFieldInfo.put("instockDateName",
                ResManager.loadKDString("入库日期", "BillMatchService_30",
                        "imc-rim-formplugin"));
        instockFieldInfo.put("matchDegreeName",
                ResManager.loadKDString("匹配度", "BillMatchService_16",
                        "imc-rim-formplugin"));

        instockFieldInfo.put("rowName", ResManager.loadKDString("行号", "BillMatchService_18",
                "imc-rim-formplugin"));
        instockFieldInfo.put("orderIdRowName",
                ResManager.loadKDString("订单号/行", "BillMatchService_31",
                        "imc-rim-formplugin"));
        instockFieldInfo.put("materialIdName",
                ResManager.loadKDString("物料编码", "BillMatchService_32",
                        "imc-rim-formplugin"));
        instockFieldInfo.put("materialNameName",
                ResManager.loadKDString("物料名称", "BillMatchService_33",
                        "imc-rim-formplugin"));
        instockFieldInfo.put("numName", ResManager.loadKDString("数量", "BillMatchService_20",
                "imc-rim-formplugin"));
        instockFieldInfo.put("unitName", ResManager.loadKDString("单位", "BillMatchService_21",
                "imc-rim-formplugin"));
        instockFieldInfo.put("detailAmonutName",
                ResManager.loadKDString("不含税金额", "BillMatchService_51",
                        "imc-rim-formplugin"));

        instockFieldInfo.put("matchedInvoiceNoAndRow",
                ResManager.loadKDString("匹配发票号/行", "BillMatchService_34",
                        "imc-rim-formplugin"));
        instockFieldInfo.put("TotalNumName", ResManager.loadKDString("总数量",
                "BillMatchService_24", "imc-rim-formplugin"));
        instockFieldInfo.put("TotalAmountName",
                ResManager.loadKDString("总金额", "BillMatchService_25",
                        "imc-rim-formplugin"));
        instockFieldInfo.put("unmatchedInstockName",
                ResManager.loadKDString("待匹配入库单", "BillMatchService_35",
                        "imc-rim-formplugin"));
        instockFieldInfo.put("queryInstockName",
                ResManager.loadKDString("查询订单号或入库单号或物料名称",
                        "BillMatchService_36",
                        "imc-rim-formplugin"));
        instockFieldInfo.put("numTotalName",
                ResManager.loadKDString("数量合计", "BillMatchService_26",
                        "imc-rim-formplugin"));
        instockFieldInfo.put("amountTotalName",
                ResManager.loadKDString("金额合计", "BillMatchService_27",
                        "imc-rim-formplugin"));
        instockFieldInfo.put("orderIdName",
                ResManager.loadKDString("订单号", "BillMatchService_47",
                        "imc-rim-formplugin"));
        instockFieldInfo.put("unitPriceName",
                ResManager.loadKDString("单价", "BillMatchService_22",
                        "imc-rim-formplugin"));
        if (null != data) {
            data.put("supplierFieldInfo", supplierFieldInfo);
            data.put("invoiceFieldInfo", invoiceFieldInfo);
            data.put("instockFieldInfo", instockFieldInfo);
        }
    }

}
