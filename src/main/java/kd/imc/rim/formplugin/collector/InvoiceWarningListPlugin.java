/*
 * Lists the invoices behind one kind of invoice warning in an entry grid, driven by custom
 * parameters passed when the form opens. On new data, loadData sets the visible date range, builds
 * the shared qFilter for invoices (delete flag, creation-time window, organisation) and a filter
 * on warning-detail rows, then turns the requested warning kind into a numeric warning_type code.
 * getSerialNoResult or getAllRiskSerialNo collect serial numbers from rim_inv_warning_detail,
 * fetch the matching rim_invoice rows with qFilter applied, and pass them to updateModel, which
 * fills the grid and the count-and-total label. Grid hyperlink clicks and closed child forms are
 * routed to an InvoiceOperateService chosen by field name or action id.
 */
package kd.imc.rim.formplugin.collector;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.formplugin.fpzs.FpzsMainPlugin;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateFactory;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

import org.apache.commons.collections.CollectionUtils;

/**
 * Form plugin and hyperlink listener for the warning list; qFilter is per-instance state written
 * by loadData and read by every later query, so loadData must run before any of the lookup
 * methods.
 */
public class InvoiceWarningListPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * Log entries from this class are written under the FpzsMainPlugin logger name.
     */
    private static Log logger = LogFactory.getLog(FpzsMainPlugin.class);
    /**
     * 当前页面标识
     */
    public static final String BILL_LIST_AP = "billlistap";

    private static final String RIM_FORMPLUGIN = "imc-rim-formplugin";
    /**
     * Warning-detail entity; its rows link a serial_no to a warning_type code for a detail_period
     * and org.
     */
    private static final String RIM_WARNING_DETAIL = "rim_inv_warning_detail";
    private static final String CREATE_TIME = "createtime";
    /**
     * Warning_type codes queried together for the "new_risk" and "exception_num" kinds; the switch
     * in getAllRiskSerialNo has a label for each of them, and codes such as 4, 6 and 7 are not
     * included.
     */
    private String[] ALL_RISK_TYPE = {"1", "2", "3", "5", "9", "10", "11", "12", "13", "14", "15", "16"};
    /**
     * Columns read from rim_invoice; updateModel copies each into the grid, and serial_no is
     * needed there to look up the risk description.
     */
    private static final String SELECT_FIELDS = "id, invoice_info,saler_name, buyer_name,invoice_code,invoice_no,total_amount,expense_num,"
            + "createtime,org,vouch_no,authenticate_flag,resource,serial_no";
    /**
     * Live invoices of the create-time window and the org, built by loadData for the invoice queries.
     */
    private QFilter qFilter;

    @Override
    public void registerListener(EventObject e) {
        // Subscribes to the toolbar so its item clicks reach this plugin.
        addItemClickListeners("toolbarap");
        EntryGrid gird = this.getView().getControl("entryentity");
        // Routes hyperlink clicks in the entryentity grid to hyperLinkClick below.
        gird.addHyperClickListener(this);
    }


    @Override
    public void initialize() {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The grid is filled once, when the form's data is first created, from the parameters the
        // form was opened with.
        loadData();
    }

    /**
     * 点击分录中的超链接触发事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        String fieldName = args.getFieldName();
        // The clicked field name doubles as the operation key, so each hyperlink column maps to
        // its own operation service.
        InvoiceOperateService service = InvoiceOperateFactory.newInstance(fieldName, null, this);
        int currentIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        // main_id holds the invoice primary key that updateModel wrote into the current row.
        String mainId = this.getModel().getValue("main_id", currentIndex).toString();
        if (ObjectUtils.isEmpty(mainId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("发票主键不存在。", "InvoiceWarningListPlugin_0", RIM_FORMPLUGIN, new Object[0]));
            return;
        }
        Long id = Long.valueOf(mainId);
        // The operation service expects list-style selected rows, so the single invoice id is
        // wrapped as one selected row.
        ListSelectedRow selectedRows = new ListSelectedRow();
        selectedRows.setPrimaryKeyValue(id);
        service.operate(selectedRows);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String key = e.getActionId();
        // The action id is used as the operation key, so the callback reaches a service of the
        // same kind the factory builds for that key; when the factory returns null the callback is
        // ignored.
        InvoiceOperateService operateService = InvoiceOperateFactory.newInstance(key, null, this);
        if (operateService != null) {
            operateService.closedCallBack(e);
        }

    }

    /**
     * 填充数据
     */
    private void loadData() {
        // First day of the current month, used both as the displayed start date and as the lower
        // creation-time bound for period "0".
        Date firstDateOfTheMonth = DateUtils.getFirstDateOfMonth(new Date());
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Boolean isShowTips = ((Boolean) customParams.get("isShowTips"));
        String dataPeriod = (String) customParams.get("dataPeriod");
        // The start field and its separator are shown only when tips are off and the period is not
        // "1"; for example isShowTips false with dataPeriod "0" shows a range from the first of
        // the month to endTime, otherwise only endTime is shown.
        if (!isShowTips && !"1".equals(dataPeriod)) {
            this.getModel().setValue("startdatefield", firstDateOfTheMonth);
            this.getView().setVisible(true, "startdatefield");
            this.getView().setVisible(true, "midword");
            this.getModel().setValue("createdatefield", customParams.get("endTime"));
            this.getView().setVisible(true, "flexpanelap5");
        } else {
            this.getView().setVisible(false, "startdatefield");
            this.getView().setVisible(false, "midword");
            this.getModel().setValue("createdatefield", customParams.get("endTime"));
            this.getView().setVisible(true, "flexpanelap5");
        }
        Date warningExecuteDate = null;
        // The time the warning job last ran is read from the cache; when present it caps creation
        // time so invoices created after that run are not listed.
        String warningDateStr = CacheHelper.get("rim_warning_execute_time");
        if (!ObjectUtils.isEmpty(warningDateStr)) {
            warningExecuteDate = DateUtils.stringToDate(warningDateStr, "yyyy-MM-dd HH:mm:ss");
        }
        String warningType = (String) customParams.get("warningType"); // 异常提醒类型
        List<Long> orgList = (List<Long>) customParams.get("orgList"); // 组织
        // Warning-detail rows are limited to the same period as the caller asked for; orgFilter
        // further down omits this condition.
        QFilter warningDetailCommonFilter = new QFilter("detail_period", QCP.equals, dataPeriod);

        // Period "0" keeps only invoices created from the first of this month; any other period
        // has no lower bound on creation time.
        if ("0".equals(dataPeriod)) { // 当期
            qFilter = new QFilter("delete", QCP.equals, "1").and(CREATE_TIME, QCP.large_equals, firstDateOfTheMonth);
        } else {
            qFilter = new QFilter("delete", QCP.equals, "1");
        }
        if (!ObjectUtils.isEmpty(warningExecuteDate)) {
            qFilter.and(CREATE_TIME, QCP.less_equals, warningExecuteDate);
        }

        // With no org list passed, both the invoice filter and the detail filter fall back to the
        // current request's org.
        if (!CollectionUtils.isEmpty(orgList)) { // 切换组织后
            //`qFilter`已经初始化了，需要用`and`
            qFilter.and("org", QCP.in, orgList);
            warningDetailCommonFilter.and("org", QCP.in, orgList);
        } else {
            //`qFilter`已经初始化了，需要用`and`
            qFilter.and("org", QCP.equals, RequestContext.get().getOrgId());
            warningDetailCommonFilter.and("org", QCP.equals, RequestContext.get().getOrgId());
        }
        // Each branch below compares warningType with a localized label, so the caller must pass
        // the label in the same language; a match turns it into the detail warning_type code, e.g.
        // the void label gives "10".
        String invoiceStatus = "0";
        //异常发票
        if (ResManager.loadKDString("作废", "InvoiceWarningListPlugin_1", RIM_FORMPLUGIN, new Object[0]).equals(warningType)) {
            invoiceStatus = "10";
            //查询异常明细表状态为10的作废流水号
            getSerialNoResult(warningDetailCommonFilter, invoiceStatus);
        } else if (ResManager.loadKDString("红冲", "InvoiceWarningListPlugin_2", RIM_FORMPLUGIN, new Object[0]).equals(warningType)) {
            invoiceStatus = "11";
            //查询异常明细表状态为11的红冲流水
            getSerialNoResult(warningDetailCommonFilter, invoiceStatus);
        } else if (ResManager.loadKDString("异常", "InvoiceWarningListPlugin_3", RIM_FORMPLUGIN, new Object[0]).equals(warningType)) {
            invoiceStatus = "12";
            //查询异常明细表状态为12的流水
            getSerialNoResult(warningDetailCommonFilter, invoiceStatus);
        } else if (ResManager.loadKDString("失控", "InvoiceWarningListPlugin_4", RIM_FORMPLUGIN, new Object[0]).equals(warningType)) {
            invoiceStatus = "9";
            //查询异常明细表状态为9的流水
            getSerialNoResult(warningDetailCommonFilter, invoiceStatus);
        }
        //查验失败
        if (ResManager.loadKDString("查验失败", "InvoiceWarningListPlugin_5", RIM_FORMPLUGIN, new Object[0]).equals(warningType)) {
            invoiceStatus = "13";
            getSerialNoResult(warningDetailCommonFilter, invoiceStatus);
        }
        if (ResManager.loadKDString("黑名单", "InvoiceWarningListPlugin_6", RIM_FORMPLUGIN, new Object[0]).equals(warningType)) {
            invoiceStatus = "1";
            getSerialNoResult(warningDetailCommonFilter, invoiceStatus);
        }
        if (ResManager.loadKDString("敏感词发票", "InvoiceWarningListPlugin_7", RIM_FORMPLUGIN, new Object[0]).equals(warningType)) {
            invoiceStatus = "2";
            getSerialNoResult(warningDetailCommonFilter, invoiceStatus);
        }
        if (ResManager.loadKDString("电票非源文件", "InvoiceWarningListPlugin_8", RIM_FORMPLUGIN, new Object[0]).equals(warningType)) {
            invoiceStatus = "14";
            getSerialNoResult(warningDetailCommonFilter, invoiceStatus);
        }
        if (ResManager.loadKDString("专票购方信息不完整", "InvoiceWarningListPlugin_9", RIM_FORMPLUGIN, new Object[0]).equals(warningType)) {
            invoiceStatus = "3";
            getSerialNoResult(warningDetailCommonFilter, invoiceStatus);
        }
        if (ResManager.loadKDString("节假日发票报销", "InvoiceWarningListPlugin_10", RIM_FORMPLUGIN, new Object[0]).equals(warningType)) {
            invoiceStatus = "4";
            getSerialNoResult(warningDetailCommonFilter, invoiceStatus);
        }
        if (ResManager.loadKDString("超期限报销发票", "InvoiceWarningListPlugin_11", RIM_FORMPLUGIN, new Object[0]).equals(warningType)) {
            invoiceStatus = "5";
            getSerialNoResult(warningDetailCommonFilter, invoiceStatus);
        }
        if (ResManager.loadKDString("全额红冲", "InvoiceWarningListPlugin_24", RIM_FORMPLUGIN, new Object[0]).equals(warningType)) {
            invoiceStatus = "15";
            getSerialNoResult(warningDetailCommonFilter, invoiceStatus);
        }
        if (ResManager.loadKDString("部分红冲", "InvoiceWarningListPlugin_25", RIM_FORMPLUGIN, new Object[0]).equals(warningType)) {
            invoiceStatus = "16";
            getSerialNoResult(warningDetailCommonFilter, invoiceStatus);
        }
        // Both risk kinds load every code in ALL_RISK_TYPE at once and fill the risk-description
        // column.
        if ("new_risk".equals(warningType)||("exception_num".equals(warningType))) { // 风险发票
            getAllRiskSerialNo(warningDetailCommonFilter);
        }

        // 仅按组织过滤的预警明细
        QFilter orgFilter;
        // Filter by org alone, without detail_period, used for the big-amount, undeducted and
        // selected kinds (codes 21, 20 and 22).
        if (!CollectionUtils.isEmpty(orgList)) {
            orgFilter = new QFilter("org", QCP.in, orgList);
        } else {
            orgFilter = new QFilter("org", QCP.equals, RequestContext.get().getOrgId());
        }

        if ("big_amount".equals(warningType)) { // 大额
            getSerialNoResult(orgFilter, "21");
        }

        if ("beyond60".equals(warningType)) {
            // The beyond-60 and beyond-90 kinds keep the period condition and use codes 6 and 7.
            getSerialNoResult(warningDetailCommonFilter, "6");
        }

        if ("beyond90".equals(warningType)) {
            getSerialNoResult(warningDetailCommonFilter, "7");
        }

        // 未扣费用
        if ("undeduction".equals(warningType)) {
            getSerialNoResult(orgFilter, "20");
        }

        if ("selected".equals(warningType)) { // 选单结果提示
            getSerialNoResult(orgFilter, "22");
        }
    }

    /**
     * 按预警类型查询流水号并刷新列表
     *
     * @param warningDetailCommonFilter
     */
    private void getSerialNoResult(QFilter warningDetailCommonFilter, String warningType) {
        List<String> serialNos = new ArrayList<>(16);
        // The condition is added to the caller's filter object, which is changed by this call;
        // filter2 is the copy that is logged and queried.
        warningDetailCommonFilter.and("warning_type", QCP.equals, warningType);
        QFilter filter2 = warningDetailCommonFilter.copy();
        filter2.and("warning_type", QCP.equals, warningType);
        logger.info("进项统计明细参数:" + filter2);
        DynamicObjectCollection coll = QueryServiceHelper.query(RIM_WARNING_DETAIL,
                "serial_no, warning_type", filter2.toArray());
        // No detail rows for this code shows a not-found notification and leaves the grid empty.
        if (!coll.isEmpty()) {
            for (DynamicObject item : coll) {
                if (ObjectUtils.isEmpty(item)) {
                    continue;
                }
                serialNos.add(item.getString("serial_no"));
            }
            // Reached only when every returned row was null; the same not-found notification is
            // shown.
            if (CollectionUtils.isEmpty(serialNos)) {
                this.getView().showErrorNotification(ResManager.loadKDString("发票不存在。", "InvoiceWarningListPlugin_12", RIM_FORMPLUGIN, new Object[0]));
                return;
            }
            // Duplicate serial numbers are harmless in the IN list; freshBillList then adds
            // qFilter, so invoices outside the period, org or delete-flag window are dropped
            // without any message.
            QFilter invoiceFilter = new QFilter("serial_no", QCP.in, serialNos);
            freshBillList(invoiceFilter);

        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("发票不存在。", "InvoiceWarningListPlugin_12", RIM_FORMPLUGIN, new Object[0]));
        }
    }

    /**
     * 全部风险发票
     *
     * @param warningDetailCommonFilter
     */
    private void getAllRiskSerialNo(QFilter warningDetailCommonFilter) {
        // Like getSerialNoResult, this changes the caller's filter by adding the code condition.
        warningDetailCommonFilter.and("warning_type", QCP.in, ALL_RISK_TYPE);
        DynamicObjectCollection coll = QueryServiceHelper.query(RIM_WARNING_DETAIL, "serial_no, warning_type", warningDetailCommonFilter.toArray());
        Map<String, String> serialWarnType = new HashMap<>(16);
        if (coll != null && coll.size() != 0) {
            for (DynamicObject cell : coll) {
                if (cell == null) {
                    continue;
                }
                String serialNo = cell.getString("serial_no");
                String warningType = cell.getString("warning_type");
                // Each code is replaced by its display label; a code with no case keeps its raw
                // value.
                switch (warningType) {
                    case "1":
                        warningType = ResManager.loadKDString("黑名单发票", "InvoiceWarningListPlugin_13", RIM_FORMPLUGIN, new Object[0]);
                        break;
                    case "2":
                        warningType = ResManager.loadKDString("敏感词发票", "InvoiceWarningListPlugin_7", RIM_FORMPLUGIN, new Object[0]);
                        break;
                    case "3":
                        warningType = ResManager.loadKDString("专票信息不完整发票", "InvoiceWarningListPlugin_14", RIM_FORMPLUGIN, new Object[0]);
                        break;
                    case "5":
                        warningType = ResManager.loadKDString("超期限报销发票", "InvoiceWarningListPlugin_11", RIM_FORMPLUGIN, new Object[0]);
                        break;
                    case "9":
                        warningType = ResManager.loadKDString("失控发票", "InvoiceWarningListPlugin_15", RIM_FORMPLUGIN, new Object[0]);
                        break;
                    case "10":
                        warningType = ResManager.loadKDString("作废发票", "InvoiceWarningListPlugin_16", RIM_FORMPLUGIN, new Object[0]);
                        break;
                    case "11":
                        warningType = ResManager.loadKDString("红冲发票", "InvoiceWarningListPlugin_17", RIM_FORMPLUGIN, new Object[0]);
                        break;
                    case "12":
                        warningType = ResManager.loadKDString("异常发票", "InvoiceWarningListPlugin_18", RIM_FORMPLUGIN, new Object[0]);
                        break;
                    case "13":
                        warningType = ResManager.loadKDString("查验失败发票", "InvoiceWarningListPlugin_19", RIM_FORMPLUGIN, new Object[0]);
                        break;
                    case "14":
                        warningType = ResManager.loadKDString("电票非源文件", "InvoiceWarningListPlugin_8", RIM_FORMPLUGIN, new Object[0]);
                        break;
                    case "15":
                        warningType = ResManager.loadKDString("全额红冲", "InvoiceWarningListPlugin_24", RIM_FORMPLUGIN, new Object[0]);
                        break;
                    case "16":
                        warningType = ResManager.loadKDString("部分红冲", "InvoiceWarningListPlugin_25", RIM_FORMPLUGIN, new Object[0]);
                        break;
                    default:
                        break;
                }
                // One serial number can carry several codes; their labels are joined with commas
                // in row order, e.g. rows "1" then "9" for the same serial give the blacklist
                // label, a comma, then the out-of-control label.
                String allWarnType = serialWarnType.get(serialNo);
                if (StringUtils.isEmpty(allWarnType)) {
                    allWarnType = warningType;
                } else {
                    allWarnType = allWarnType.concat(",").concat(warningType);
                }
                serialWarnType.put(serialNo, allWarnType);
            }
            // The map keys are the distinct serial numbers; qFilter restricts them to invoices in
            // the window, and an empty result leaves the grid unchanged with no notification.
            QFilter invoiceFilter = new QFilter("serial_no", QCP.in, serialWarnType.keySet()).and(qFilter);
            DynamicObjectCollection invoices = QueryServiceHelper.query("rim_invoice", SELECT_FIELDS, invoiceFilter.toArray());
            updateModel(invoices, serialWarnType);
            // The map is emptied after updateModel has read the descriptions from it.
            serialWarnType.clear();
        }
    }

    /**
     * 刷新列表
     *
     * @param filter
     */
    private void freshBillList(QFilter filter) {
        // An empty filter is replaced by one matching invoice number and code "0".
        if (ObjectUtils.isEmpty(filter)) {
            filter = new QFilter("invoice_no", QCP.equals, "0").and("invoice_code", QCP.equals, "0");
        }
        // and() adds qFilter to the passed filter object itself before querying; a null or empty
        // result leaves the grid unchanged.
        DynamicObjectCollection coll = QueryServiceHelper.query("rim_invoice", SELECT_FIELDS, filter.and(qFilter).toArray());
        if (coll != null && coll.size() != 0) {
            updateModel(coll, null);
        }
    }

    /**
     * 修改entity
     *
     * @param coll
     * @param serialWarnType
     */
    private void updateModel(DynamicObjectCollection coll, Map<String, String> serialWarnType) {
        IDataModel model = this.getModel();
        //风险描述
        if (serialWarnType != null) {
            // The risk-description column is shown only on the all-risk path, the only caller that
            // passes a map.
            this.getView().setVisible(true, "risk_describe");
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String warningType = (String) customParams.get("warningType");
        BigDecimal totalAmountSum = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        if (coll != null && coll.size() != 0) {
            // One grid row is created for every element up front; row advances only for non-null
            // elements, so filled rows are packed from the first new row and any rows left over
            // stay blank.
            int[] rows = model.batchCreateNewEntryRow("entryentity", coll.size());
            int row = 0;
            for (DynamicObject cell : coll) {
                if (ObjectUtils.isEmpty(cell)) {
                    continue;
                }
                int index = rows[row];
                if (serialWarnType != null) {
                    String serialNo = cell.getString("serial_no");
                    model.setValue("risk_describe", serialWarnType.get(serialNo), index);
                }
                // Each invoice's total is written to its row and added to the running sum shown in
                // the label.
                totalAmount = cell.getBigDecimal("total_amount");
                model.setValue("main_id", cell.get("id"), index);
                model.setValue("invoice_info", cell.get("invoice_info"), index);
                model.setValue("saler_name", cell.get("saler_name"), index);
                model.setValue("buyer_name", cell.get("buyer_name"), index);
                model.setValue("invoice_code", cell.get("invoice_code"), index);
                model.setValue("invoice_no", cell.get("invoice_no"), index);
                model.setValue("total_amount", totalAmount, index);
                model.setValue("expense_num", cell.get("expense_num"), index);
                model.setValue("org", cell.get("org"), index);
                model.setValue("createtime", cell.get(CREATE_TIME), index);
                model.setValue("vouch_no", cell.get("vouch_no"), index);
                model.setValue("authenticate_flag", cell.get("authenticate_flag"), index);
                model.setValue("resource", cell.get("resource"), index);
                totalAmountSum = totalAmountSum.add(totalAmount);
                row++;
            }
            // The count is the grid's total row count after the batch insert, not the number of
            // non-null invoices.
            int invoiceCount = model.getEntryRowCount("entryentity");
            Label label = (Label) this.getControl("labelap");
            // 超大额发票金额
            if ("big_amount".equals(warningType)) {
                // The big-amount threshold defaults to 100000 and is replaced by the rim_config
                // large_amount value when set; it is shown with two decimals, e.g. "100000.00".
                BigDecimal largeAmount = BigDecimal.valueOf(100000); // 默认十万
                String largeAmountStr = RimConfigUtils.getConfig("rim_config", "large_amount");
                if (!StringUtils.isEmpty(largeAmountStr)) {
                    largeAmount = new BigDecimal(largeAmountStr);
                }
                Label attentionlabel = (Label) this.getControl("attention_label");
                attentionlabel.setText(ResManager.loadKDString("注：单张票面金额≥¥", "InvoiceWarningListPlugin_20", RIM_FORMPLUGIN, new Object[0]).concat(
                        largeAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString()).concat(
                        ResManager.loadKDString("元为大额发票", "InvoiceWarningListPlugin_21", RIM_FORMPLUGIN, new Object[0])));
            }

            // The pattern groups thousands and has no fraction digits, so the two-decimal sum is
            // rounded to a whole number, e.g. 1234567.89 shows as "1,234,568".
            DecimalFormat df = new DecimalFormat("###,###");
            String format = df.format(totalAmountSum.setScale(2, BigDecimal.ROUND_HALF_UP));
            // Label text is the "total" prefix, the row count, the "records, sum" text and the
            // formatted sum.
            label.setText(ResManager.loadKDString("共", "InvoiceWarningListPlugin_22", RIM_FORMPLUGIN, new Object[0]).concat(String.valueOf(invoiceCount)).concat(
                    ResManager.loadKDString("条数据，合计金额 ¥", "InvoiceWarningListPlugin_23", RIM_FORMPLUGIN, new Object[0])).concat(format));
        }

    }

}
