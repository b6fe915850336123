/*
 * Drives an invoice list (billlistap) whose filter is rebuilt from the form's date range, status,
 * original state and search text, plus custom parameters from the opener. The listType parameter
 * scopes rows to a collecting org, to seller names or tax numbers within an org, or to the
 * collecting user. A change to one of those fields runs checkDate and then loadData, which sets
 * the list filter, refreshes the list and stores the serialized filter in the page cache under
 * "filters". The baritemap1 toolbar item returns the selected keys to the parent form. On a person
 * list, the "donothing" operation asks for confirmation, and confirmCallBack then removes the
 * user's relation to the current row.
 */
package kd.imc.rim.formplugin.fpzs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.service.InvoiceInfoLabelService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CurrencyUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.formplugin.query.OpenInvoiceDetailService;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class FpzsInvoiceLisNewtPlugin extends AbstractListPlugin implements Consumer<PackageDataEvent> {
    private static Log logger = LogFactory.getLog(FpzsInvoiceLisNewtPlugin.class);
    /**
     * Key of the list control; every list lookup in this class uses it.
     */
    public static final String BILL_LIST_AP = "billlistap";
    /**
     * Also used as the confirm callback id, so confirmCallBack can recognise the answer to the
     * delete prompt.
     */
    public static final String DELETE_USER_INVOICE_BUTTON = "bardelete";

    @Override
    public void registerListener(EventObject e) {
        // Toolbar clicks go to itemClick, and row double-clicks go to listRowDoubleClick.
        addItemClickListeners("toolbarap");
        BillList billList = (BillList) this.getControl(BILL_LIST_AP);
        billList.addListRowDoubleClickListener(this);
    }

    @Override
    public void initialize() {
        BillList billList = (BillList) this.getControl(BILL_LIST_AP);
        // Registers the packageData method reference, not this plugin's accept, so the amount
        // formatting runs for each cell.
        billList.addPackageDataListener(this::packageData);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The configuration can hide the raw invoice_info column here; the label check below never
        // shows it again.
        if (!InvoiceConfigUtils.showInvoiceInfo()) {
            this.getView().setVisible(Boolean.FALSE, "invoice_info");
        }

        InvoiceInfoLabelService service = new InvoiceInfoLabelService();
        // With labels on, the raw column is hidden and the label column (filled in beforeBindData)
        // stays visible; otherwise the label column is hidden.
        if (service.isShowLabel()) {
            this.getView().setVisible(false, "invoice_info");
        } else {
            this.getView().setVisible(false, "invoice_info_label");
        }

        // Fills the list from the model's initial field values before column visibility is set.
        loadData();
        initDeleteOperateColumnVisible();
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
    }

    @SdkDeprecated
    @Override
    public void itemClick(ItemClickEvent evt) {
        // baritemap1 returns the selected invoice ids to the parent form and closes this list.
        if (StringUtils.equals("baritemap1", evt.getItemKey())) {
            BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Map<String, Object> customParams = new HashMap<>(8);
            // With nothing selected, a tip is shown and the view stays open.
            if (CollectionUtils.isEmpty(selectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条数据再执行导入操作", "FpzsInvoiceLisNewtPlugin_0", "imc-rim-formplugin", new Object[0]));
                return;
            }
            List<Long> primaryKeys = new ArrayList<>(8);
            for (ListSelectedRow selectedRow : selectedRows) {
                // Empty rows are skipped; each primary key is cast to Long.
                if (ObjectUtils.isEmpty(selectedRow)) {
                    continue;
                }
                primaryKeys.add((Long) selectedRow.getPrimaryKeyValue());
            }
            // If no key was collected, an empty map is still returned and the view closes;
            // isPerson is copied from the opener's parameters only when keys exist.
            if (!CollectionUtils.isEmpty(primaryKeys)) {
                customParams.put("invoiceIds", primaryKeys);

                Map<String, Object> preCustomParams = this.getView().getFormShowParameter().getCustomParams();
                customParams.put("isPerson", preCustomParams.get("isPerson"));
            }
            this.getView().returnDataToParent(customParams);
            this.getView().close();
        }
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Runs on every property change, not only the five listed below. A KDBizException from it
        // stops the method, so loadData is skipped when the dates are invalid.
        checkDate();
        if ("status".equals(name) || "start_date".equals(name) || "end_date".equals(name) || "search_text".equals(name) || "original_state".equals(name)) {
            loadData();
        }
    }

    private void checkDate() {
        try {
            Date startDate = (Date) this.getModel().getValue("start_date");
            Date endDate = (Date) this.getModel().getValue("end_date");
            if (startDate == null || endDate == null) {
                throw new KDBizException(ResManager.loadKDString("日期范围不能为空，请选择", "FpzsInvoiceLisNewtPlugin_7", "imc-rim-formplugin", new Object[0]));
            }
            if (endDate.before(startDate)) {
                throw new KDBizException(ResManager.loadKDString("结束日期不能早于开始时间，请重新选择", "FpzsInvoiceLisNewtPlugin_9", "imc-rim-formplugin", new Object[0]));
            }
            // The configured limit defaults to "31" days. A difference equal to or above the limit
            // is rejected, so with 31 a difference of 31 fails and 30 passes. A non-numeric
            // setting makes parseInt throw.
            long diffDays = DateUtils.daysBetween(endDate, startDate);
            String dateDiffStr = ImcConfigUtil.getValue("rim_fpzs", "invoice_list_date_diff", "31");
            if (dateDiffStr != null) {
                int dateDiffInt = Integer.parseInt(dateDiffStr);
                //-1表示不做限制
                if (dateDiffInt != -1 && diffDays >= dateDiffInt) {
                    throw new KDBizException(String.format(ResManager.loadKDString("日期范围不能超过%1$s天，请重新选择", "FpzsInvoiceLisNewtPlugin_8", "imc-rim-formplugin", new Object[0]), dateDiffStr));
                }
            }
        } finally {
            // Runs on success and on rejection alike, so the "date" control is redrawn from the
            // model either way.
            this.getModel().updateCache();
            this.getView().updateView("date");
        }
    }

    private void loadData() {
        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
        Date start = (Date) this.getModel().getValue("start_date");
        Date end = (Date) this.getModel().getValue("end_date");
        String status = (String) this.getModel().getValue("status");
        String originalState = (String) this.getModel().getValue("original_state");
        String searchText = (String) this.getModel().getValue("search_text");

        // The delete = "1" condition is part of every filter built here.
        QFilter filter = new QFilter("delete", "=", "1");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long userId = FpzsMainService.getUserId(customParams);
        if ("operate_company_invoice".equals(customParams.get("listType"))) {
            // An orgId below 1 (for example 0, or a missing value converted by transDecimal) falls
            // back to the org of the current request.
            long orgId = BigDecimalUtil.transDecimal(customParams.get("orgId")).longValue();
            if (orgId < 1) {
                orgId = RequestContext.get().getOrgId();
            }
            filter = filter.and(new QFilter("collect_org_entry.collect_org", "=", orgId));
        } else if ("operate_supplier_invoice".equals(customParams.get("listType"))) {
            List<String> taxList = (List<String>) customParams.get("salerTaxNo");
            List<String> salerName = (List<String>) customParams.get("salerName");
            // Empty strings are dropped; a missing list stays null.
            salerName = filterEmptyString(salerName);
            taxList = filterEmptyString(taxList);

            // Seller names take precedence over tax numbers. The names are joined into the locked
            // search field, so ["A","B"] shows "A;B". For tax numbers, the company names are
            // looked up instead.
            if (!CollectionUtils.isEmpty(salerName)) {
                filter = filter.and(new QFilter("saler_name", "in", salerName));
                setSalerNameText(String.join(";", salerName));
            } else if (!CollectionUtils.isEmpty(taxList)) {
                filter = filter.and(new QFilter("saler_tax_no", "in", taxList));
                String salerNames = TenantUtils.getCompanyNameByTaxNo(taxList);
                setSalerNameText(salerNames);
            } else {
                // With no seller given, the list is cleared and only the base filter is cached. No
                // FilterParameter is set, so no query runs.
                this.getModel().setValue("search_text", "");
                this.getView().setEnable(Boolean.FALSE, "search_text");
                billList.clearData();
                this.getPageCache().put("filters", filter.toSerializedString());
                return;
            }

            // The supplier list also needs an org. Without one, the list is cleared in the same
            // way; a value below 1 falls back to the request org.
            if (customParams.get("orgId") != null) {
                long orgId = BigDecimalUtil.transDecimal(customParams.get("orgId")).longValue();
                logger.info("过滤的核算组织为：{}-销方信息-{}-{}", orgId, taxList, salerName);
                if (orgId < 1) {
                    orgId = RequestContext.get().getOrgId();
                }
                filter = filter.and(new QFilter("org", "=", orgId));
            } else {
                this.getModel().setValue("search_text", "");
                this.getView().setEnable(Boolean.FALSE, "search_text");
                billList.clearData();
                this.getPageCache().put("filters", filter.toSerializedString());
                return;
            }

        } else {
            // Person lists and any other or absent listType are scoped to the collecting user. The
            // rim_user condition is added only when that parameter is present.
            filter = filter.and(new QFilter("collect_user_entry.collect_user", "=", userId));
            Object rimUser = customParams.get("rim_user");
            if (rimUser != null) {
                filter = filter.and(new QFilter("collect_user_entry.rim_user", "=", rimUser));
            }
        }

        if (StringUtils.isNotEmpty(originalState)) {
            filter = filter.and(new QFilter("original_state", "=", originalState));
        }

        // Status "0" selects expense_status "1", any other non-empty status selects every other
        // expense_status, and an empty status adds no condition.
        if ("0".equals(status)) {
            filter = filter.and(new QFilter("expense_status", "=", "1"));
        } else if (!StringUtils.isEmpty(status)) {
            filter = filter.and(new QFilter("expense_status", "!=", "1"));
        }
        if (start != null) {
            filter = filter.and(new QFilter("createtime", ">=", DateUtils.trunc(start)));
        }
        if (end != null) {
            // The end bound is the start of the next day, inclusive, so the whole end day is
            // covered: an end of the 10th gives a bound of the 11th 00:00.
            filter = filter.and(new QFilter("createtime", "<=", DateUtils.trunc(DateUtils.addDay(end, 1))));
        }
        // Search text is skipped on the supplier list, because there the field holds the seller
        // names already filtered above.
        if (!StringUtils.isEmpty(searchText) &&
                !"operate_supplier_invoice".equals(customParams.get("listType"))) {
            filter = filter.and(new QFilter("saler_name", "like", "%" + searchText + "%"));
        }
        FilterParameter fp = new FilterParameter();
        fp.setFilter(filter);
        fp.setOrderBy("createtime desc");
        billList.setFilterParameter(fp);
        billList.refresh();

        // The serialized filter is cached after each refresh, just as the early exits above cache
        // theirs.
        this.getPageCache().put("filters", filter.toSerializedString());
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String key = columnDesc.getKey();
        // Only the two amount columns are reformatted. A null precision or a precision of 2 keeps
        // the default display; for example, precision 4 formats with the pattern returned for 4
        // digits.
        if ("total_amount".equals(key) || "total_tax_amount".equals(key)) {
            DynamicObject rowData = e.getRowData();
            BigDecimal amount = rowData.getBigDecimal(key);
            long currencyId = DynamicObjectUtil.getDynamicObjectLongValue(rowData.get("currencyid"));
            Integer amtPrecision = CurrencyUtils.getAmtPrecision(currencyId);
            if (null != amtPrecision && 2 != amtPrecision) {
                String format = CurrencyUtils.getDeliFormatByPrecision(amtPrecision);
                String result = BigDecimalUtil.format(amount, format);
                e.setFormatValue(result);
            }
        }
    }

    /**
     * Empty: initialize registers the packageData method reference, not this method.
     */
    @Override
    public void accept(PackageDataEvent packageDataEvent) {

    }

    public void listRowDoubleClick(ListRowClickEvent evt) {
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        //Calling a shared method
        OpenInvoiceDetailService.openEditViewByMainId(this, (Long) currentListSelectedRow.getPrimaryKeyValue());
    }


    private void initDeleteOperateColumnVisible() {
        // The delete column and mul_class_name are visible only on the personal invoice list.
        this.getView().setVisible(isPersonInvoice(), "listdeletenap");
        this.getView().setVisible(isPersonInvoice(), "mul_class_name");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The "donothing" operation is the row delete entry. Company and supplier lists only get a
        // tip.
        if ("donothing".equals(afterDoOperationEventArgs.getOperateKey())) {
            if (!isPersonInvoice()) {
                this.getView().showTipNotification(ResManager.loadKDString("企业票夹列表不支持删除。", "FpzsInvoiceLisNewtPlugin_1", "imc-rim-formplugin", new Object[0]));
                return;
            }
            BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
            ListSelectedRow currentListSelectedRow = billList.getCurrentSelectedRowInfo();
            if (currentListSelectedRow == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "FpzsInvoiceLisNewtPlugin_2", "imc-rim-formplugin", new Object[0]), 2000);
                return;
            }
            // Relabels the No and Yes buttons as cancel and confirm.
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "FpzsInvoiceLisNewtPlugin_3", "imc-rim-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "FpzsInvoiceLisNewtPlugin_4", "imc-rim-formplugin", new Object[0]));
            // The callback id routes the answer to confirmCallBack on this plugin.
            this.getView().showConfirm(ResManager.loadKDString("删除后数据无法查看，是否确认删除？", "FpzsInvoiceLisNewtPlugin_5",
                            "imc-rim-formplugin", new Object[0]), "", MessageBoxOptions.YesNo,
                    ConfirmTypes.Delete, new ConfirmCallBackListener(DELETE_USER_INVOICE_BUTTON, this), btnNameMaps);
        }
    }

    private boolean isPersonInvoice() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String listType = String.valueOf(customParams.get("listType"));
        return "operate_person_invoice".equals(listType);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes answer to the delete prompt proceeds. The current row is read again at answer
        // time, not kept from the prompt.
        if (DELETE_USER_INVOICE_BUTTON.equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            BillList billlistap = (BillList) this.getView().getControl(BILL_LIST_AP);
            Long primaryKeyValue = (Long) billlistap.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Long userId = FpzsMainService.getUserId(customParams);
            Long rimUser = FpzsMainService.getRimUser(customParams);
            // The user and rim user come from the same custom parameters loadData uses to scope
            // the list.
            invoiceSaveService.deleteRelation(primaryKeyValue, userId, rimUser);
            // The selection is cleared before the refresh, so the removed row is no longer
            // current.
            billlistap.clearSelection();
            billlistap.refresh();
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "FpzsInvoiceLisNewtPlugin_6", "imc-rim-formplugin", new Object[0]), 2000);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        BillList billList = (BillList) this.getControl(BILL_LIST_AP);
        InvoiceInfoLabelService service = new InvoiceInfoLabelService();
        // The label listener is added only when labels are shown; it turns each row's raw
        // invoice_info value into text for the invoice_info_label column.
        if (service.isShowLabel()) {
            billList.addPackageDataListener(new Consumer<PackageDataEvent>() {
                @Override
                public void accept(PackageDataEvent e) {
                    Object col = e.getSource();
                    if (col instanceof DynamicTextColumnDesc) {
                        DynamicTextColumnDesc column = (DynamicTextColumnDesc) col;
                        if ("invoice_info_label".equals(column.getFieldKey())) {
                            String lable = service.getInvoiceInfoText(e.getRowData().getString("invoice_info"));
                            e.setFormatValue(lable);
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns null for null, otherwise a new list without empty strings; ["", "A"] gives ["A"].
     */
    public static List<String> filterEmptyString(List<String> list) {
        if (list == null) {
            return null;
        }
        return list.stream().filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    /**
     * Writes the seller text and locks the field, so the user cannot type a search on the supplier
     * list.
     */
    private void setSalerNameText(String salerNameText) {
        this.getModel().setValue("search_text", salerNameText);
        this.getView().setEnable(Boolean.FALSE, "search_text");
    }
}
