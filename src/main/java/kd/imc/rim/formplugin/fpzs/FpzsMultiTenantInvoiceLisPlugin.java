/*
 * Shows invoices in an entry grid, filtered by a date range, status, original state and search
 * text. From the grid, the user can send the selected invoice ids back to the calling form, open
 * an invoice's detail by double-clicking it, or remove one invoice's relation after confirming.
 * loadData is the central path: it copies the filter values from the model into the form's custom
 * parameters, then either posts those parameters to a remote service in multi-tenant mode or
 * queries locally, and finally rebuilds the grid rows from the result. The listType custom
 * parameter decides two things: whether the delete column shows and deletion is allowed, and
 * whether supplier names are written into the search box.
 */
package kd.imc.rim.formplugin.fpzs;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.multitenant.helper.RimInvoiceHelper;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.InvoiceConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.formplugin.query.OpenInvoiceDetailService;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 多租户场景：发票列表界面
 */
public class FpzsMultiTenantInvoiceLisPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Key of the entry grid, used both as the grid control and as the model's entry entity that
     * holds the rows.
     */
    public static final String BILL_LIST_AP = "entryentity";
    public static final String DELETE_USER_INVOICE_BUTTON = "bardelete";

    /**
     * Column keys for the batch row insert; loadData fills its value array by position, so index 0
     * is id and index 7 is buyer_name, and the two orders must stay aligned.
     */
    private static final String[] FIELDS = {"id", "invoice_info", "saler_name", "invoice_no", "total_amount", "total_tax_amount", "invoice_date", "buyer_name"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this toolbar listener, itemClick would never receive the baritemap1 click that
        // returns the selection.
        this.addItemClickListeners("toolbarap");
        EntryGrid billList = this.getControl(BILL_LIST_AP);
        // Registers this plugin for row events so that entryRowDoubleClick opens invoice details.
        billList.addRowClickListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //发票信息
        if (!InvoiceConfigUtils.showInvoiceInfo()) {
            // Hides only the invoice_info column of the grid when the configuration says not to
            // show invoice info.
            this.getView().setVisible(Boolean.FALSE, new String[]{"entryentity.invoice_info"});
        }

        IDataModel model = this.getModel();
        // The default range is set between beginInit and endInit, and the list is then loaded once
        // by an explicit call rather than through property-change handling.
        model.beginInit();

        // The start date defaults to exactly one year before the current moment, and the end date
        // defaults to now.
        model.setValue("start_date", DateUtils.addYear(new Date(), -1));

        model.setValue("end_date", new Date());

        model.endInit();

        this.loadData();

        initDeleteOperateColumnVisible();
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        // baritemap1 returns the primary keys of the selected rows, together with the caller's
        // isPerson flag, to the parent form and then closes this form.
        if (StringUtils.equals("baritemap1", evt.getItemKey())) {
            EntryGrid entryGrid = this.getControl(BILL_LIST_AP);
            int[] selectRows = entryGrid.getSelectRows();

            Map<String, Object> customParams = new HashMap<>(8);

            // An empty selection stops here with a tip, so the later map is never sent without
            // invoiceIds.
            if (selectRows.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条数据再执行导入操作", "FpzsMultiTenantAttachListPlugin_4", "imc-rim-formplugin", new Object[0]));
                return;
            }

            List<Long> primaryKeys = new ArrayList<>(8);
            DynamicObjectCollection entity = this.getModel().getEntryEntity(BILL_LIST_AP);

            for (int selectedRow : selectRows) {
                // Each selected row index is mapped back to its model row, and its primary key is
                // cast to Long.
                primaryKeys.add((Long) entity.get(selectedRow).getPkValue());
            }

            if (!CollectionUtils.isEmpty(primaryKeys)) {
                customParams.put("invoiceIds", primaryKeys);
                Map<String, Object> preCustomParams = getView().getFormShowParameter().getCustomParams();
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
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // A change to any one of these five filter fields reloads the whole grid from the query.
        if ("status".equals(name) || "start_date".equals(name) || "end_date".equals(name) || "search_text".equals(name)
                || "original_state".equals(name)) {
            loadData();
        }
    }

    private void loadData() {
        //发票归属日期
        Date start = (Date) getModel().getValue("start_date");
        Date end = (Date) getModel().getValue("end_date");
        String status = (String) getModel().getValue("status");

        // 原始状态
        String originalState = (String) getModel().getValue("original_state");
        String searchText = (String) getModel().getValue("search_text");

        // The filters are written into the form's custom parameters, and that same map is the
        // request for both the remote call and the local query.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        customParams.put("entity", "rim_invoice");
        customParams.put("start_date", start);
        customParams.put("end_date", end);
        customParams.put("status", status);
        customParams.put("original_state", originalState);
        customParams.put("search_text", searchText);

        // 供应商发票列表
        if ("operate_supplier_invoice".equals(customParams.get("listType"))) {
            List<String> salerTaxNo = (List<String>) customParams.get("salerTaxNo");
            List<String> salerNames = (List<String>) customParams.get("salerName");

            // 过滤开票方名称和税号中的空字符串
            salerNames = filterEmptyString(salerNames);
            salerTaxNo = filterEmptyString(salerTaxNo);
            customParams.put("salerTaxNo", salerTaxNo);
            customParams.put("salerName", salerNames);

            if (!CollectionUtils.isEmpty(salerNames)) {
                // Names take priority, joined with semicolons; for example, ["A", "", "B"] becomes
                // "A;B".
                setSalerNameText(String.join(";", salerNames));
            } else if (!CollectionUtils.isEmpty(salerTaxNo)) {
                // Without names, a company name is looked up from the tax numbers; with neither,
                // the search text is cleared.
                String salerName = TenantUtils.getCompanyNameByTaxNo(salerTaxNo);
                setSalerNameText(salerName);
            } else {
                setSalerNameText("");
            }
        }
        Object[] dynamicObjectCollection = null;

        // 多租户查询发票列表
        MultiTenantService service = new MultiTenantService();
        if (service.isMultiTenant()) {
            // 远程查询并反序列化结果
            String result = (String) service.doPost("RimInvoiceListServiceOpenApiImpl", "queryFpzsInvoiceList", customParams);
            MainEntityType type = EntityMetadataCache.getDataEntityType("rim_invoice");
            dynamicObjectCollection = DynamicObjectSerializeUtil.deserialize(result, type);
        } else {
            // 本地查询发票列表
            dynamicObjectCollection = RimInvoiceHelper.getRimInvoiceList("rim_invoice", customParams);
        }

        IDataModel model = this.getModel();

        // 清空列表
        model.deleteEntryData(BILL_LIST_AP);
        model.beginInit();

        if (dynamicObjectCollection != null && dynamicObjectCollection.length > 0) {

            // All rows are collected and then created in one batch call, which needs the model to
            // be an AbstractFormDataModel.
            TableValueSetter vs = new TableValueSetter(FIELDS);
            for (int i = 0; i < dynamicObjectCollection.length; i++) {

                DynamicObject rimInfo = (DynamicObject) dynamicObjectCollection[i];

                Object[] value = new Object[FIELDS.length];
                value[0] = rimInfo.getString("id");
                value[1] = rimInfo.getString("invoice_info");
                value[2] = rimInfo.getString("saler_name");
                value[3] = rimInfo.getString("invoice_no");
                value[4] = rimInfo.getBigDecimal("total_amount");
                value[5] = rimInfo.getBigDecimal("total_tax_amount");
                value[6] = rimInfo.getDate("invoice_date");
                value[7] = rimInfo.getString("buyer_name");

                vs.addRow(value);
            }
            AbstractFormDataModel dataModel = (AbstractFormDataModel) model;
            dataModel.batchCreateNewEntryRow(BILL_LIST_AP, vs);
        }

        model.endInit();
        // Clearing the changed flag means the rows filled by this reload are not treated as
        // unsaved edits.
        model.setDataChanged(false);
        this.getView().updateView(BILL_LIST_AP);
    }


    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        // The clicked row index selects the model row, and its Long primary key is passed to the
        // detail opener that matches the tenant mode.
        int row = evt.getRow();
        DynamicObjectCollection entity = this.getModel().getEntryEntity(BILL_LIST_AP);

        // 多租户时打开多租户发票详情
        if (new MultiTenantService().isMultiTenant()) {
            OpenInvoiceDetailService.openEditViewByMultitenantMainId(this, (Long) entity.get(row).getPkValue());
        } else {
            OpenInvoiceDetailService.openEditViewByMainId(this, (Long) entity.get(row).getPkValue());
        }
    }

    /**
     * 初始化删除按钮
     */
    private void initDeleteOperateColumnVisible() {
        // The delete column is visible only for the personal invoice list.
        this.getView().setVisible(isPersonInvoice(), new String[]{"listdeletenap"});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The donothing operation acts as the delete trigger; the enterprise list is refused, and
        // an empty selection is refused with a tip shown for 2000 ms.
        if ("donothing".equals(afterDoOperationEventArgs.getOperateKey())) {
            // 企业单不允许删除
            if (!isPersonInvoice()) {
                this.getView().showTipNotification(ResManager.loadKDString("企业票夹列表不支持删除发票", "FpzsMultiTenantInvoiceLisPlugin_1", "imc-rim-formplugin", new Object[0]));
                return;
            }
            EntryGrid entryGrid = this.getControl(BILL_LIST_AP);
            // 获取选中的行
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DownloadElectricOperateService_0", "imc-rim-formplugin", new Object[0]), 2000);
                return;
            }
            // 弹框提示确定删除
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            // No is labelled as cancel and Yes as confirm; the callback id ties the answer to
            // confirmCallBack.
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "FpzsMultiTenantAttachListPlugin_1", "imc-rim-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "FpzsMultiTenantAttachListPlugin_2", "imc-rim-formplugin", new Object[0]));
            this.getView().showConfirm(ResManager.loadKDString("删除后数据无法查看，是否确认删除？", "FpzsMultiTenantAttachListPlugin_3",
                            "imc-rim-formplugin", new Object[0]), "",
                    MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener(DELETE_USER_INVOICE_BUTTON, this), btnNameMaps);
        }
    }

    /**
     * 是否是个人票夹
     *
     * @return true 个人票夹 false 企业票夹
     */
    private boolean isPersonInvoice() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // String.valueOf turns a missing listType into "null", so a list opened without listType
        // counts as an enterprise list.
        String listType = String.valueOf(customParams.get("listType"));
        return "operate_person_invoice".equals(listType);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes answer to the delete confirmation acts; any other answer or callback id is
        // ignored here.
        if (DELETE_USER_INVOICE_BUTTON.equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 获取选中的行
            EntryGrid entryGrid = this.getControl(BILL_LIST_AP);
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection columnCollection = this.getModel().getEntryEntity(BILL_LIST_AP);
            // Only the first selected row is removed, even when several rows are selected.
            Long primaryKeyValue = (Long) columnCollection.get(selectRows[0]).getPkValue();
            MultiTenantService service = new MultiTenantService();
            if (service.isMultiTenant()) {
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                // In multi-tenant mode, the key rides along with the current custom parameters to
                // the remote deleteRelation call.
                customParams.put("primaryKeyValue", primaryKeyValue);
                service.doPost("RimInvoiceListServiceOpenApiImpl", "deleteRelation", customParams);
            } else {
                // 根据主键删除关联关系
                InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
                // Locally, the relation is removed for the current user id, with 0L as the third
                // argument.
                invoiceSaveService.deleteRelation(primaryKeyValue, RequestContext.get().getCurrUserId(), 0L);
            }
            // After the delete, the grid is reloaded and a success notice is shown for 2000 ms.
            this.loadData();
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功","FpzsMultiTenantAttachListPlugin_5",
                    "imc-rim-formplugin", new Object[0]),2000);
        }
    }

    /**
     * 过滤空字符串
     * @param list 原始列表
     * @return 过滤后的列表，原始列表为null时返回null
     */
    public static List<String> filterEmptyString(List<String> list) {
        // A null list passes through as null; otherwise only zero-length strings are dropped, so
        // ["A", "", " "] gives ["A", " "].
        if (list == null) {
            return null;
        }
        return list.stream()
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }
    //设置search_text字段名称 且不可编辑
    private void setSalerNameText(String salerNameText) {
        // The derived supplier text is written into the search box, and the box is disabled so the
        // user cannot change that filter.
        getModel().setValue("search_text", salerNameText);
        getView().setEnable(Boolean.valueOf(false),new String[]{"search_text"});
    }

}
