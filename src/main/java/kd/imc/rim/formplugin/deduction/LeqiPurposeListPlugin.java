/*
 * Manages the list of rim_leqi_purpose records through three entry points. The addinvoice button
 * opens a dialog, and its returned criteria are turned into a query for each organization that
 * adds matching invoices to this list. The reset button sets the selected records' handle_status
 * back to "0". After a successful try_handle operation, each selected record with status "0" is
 * sent as a LeqiPurposeServiceTask to a shared pool. Successful actions end in refresh(), but
 * adding invoices refreshes only when something was added.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.invoice.download.LeqiPurposeServiceTask;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.ViewUtil;

public class LeqiPurposeListPlugin extends AbstractListPlugin {

    private static final String CACHE_START_KEY = "LeqiPurposeListPlugin-startFlag";
    private static final String ADD_INVOICE = "addinvoice";

    private static final int QUERY_SIZE = 500;
    private static final int THREADPOOL_SIZE = 3;
    /**
     * The pool is static, so all instances of this plugin share its three threads.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("LeqiPurposeListPluginTask", THREADPOOL_SIZE);

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (ADD_INVOICE.equals(itemKey)) {
            // The action id ADD_INVOICE is what lets closedCallBack recognize this dialog's return
            // data.
            ViewUtil.openDialog(this, null, "rim_leqi_add_invoice", ADD_INVOICE);
        } else if ("reset".equals(itemKey)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择发票数据。", "LeqiPurposeListPlugin_1", "imc-rim-formplugin"));
                return;
            }
            QFilter qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
            // Full objects are loaded rather than queried because they are saved back, and only
            // the two fields being changed are read.
            DynamicObject[] objects = BusinessDataServiceHelper.load("rim_leqi_purpose", "handle_status,modifytime", qFilter.toArray());
            for(DynamicObject object : objects) {
                // Records already at "0" are skipped so their modifytime stays unchanged, and each
                // changed record is saved on its own.
                if (!"0".equals(object.getString("handle_status")) ) {
                    object.set("handle_status", "0");
                    object.set("modifytime", new Date());
                    ImcSaveServiceHelper.save(object);
                }
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("操作完成。", "LeqiPurposeListPlugin_4", "imc-rim-formplugin"));
            this.refresh();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Only a successful operation goes on, and a null result counts as failure.
        if (afterDoOperationEventArgs.getOperationResult() == null
                || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("try_handle".equals(operateKey)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择发票数据。", "LeqiPurposeListPlugin_1", "imc-rim-formplugin"));
                return;
            }
            QFilter qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
            // A read-only query is enough here, because each task receives only the record id.
            DynamicObjectCollection objects = QueryServiceHelper.query("rim_leqi_purpose", "id,handle_status,modifytime",
                    qFilter.toArray());
            // The current request context is captured once on this thread and handed to every
            // task, so each task runs with the caller's context.
            RequestContext requestContext = RequestContext.get();
            int index = 0;
            List<Future<Boolean>> futureList = new ArrayList<>(8);
            for(DynamicObject object : objects) {
                // Only records with status "0" are submitted, so records already handled or in
                // progress are left alone.
                if (!"0".equals(object.getString("handle_status")) ) {
                    continue;
                }
                LeqiPurposeServiceTask task = new LeqiPurposeServiceTask(requestContext, object.get("id"));
                futureList.add(threadPool.submit(task));
                ++index;
                // futureWait is called after each submission with the pool size and the running
                // count of submitted tasks.
                CommonUtils.futureWait(futureList, THREADPOOL_SIZE, index);
            }
            // The closing wait passes the pool size as the index. The notification asks the user
            // to check the status column because it does not report task outcomes.
            CommonUtils.futureWait(futureList, THREADPOOL_SIZE, THREADPOOL_SIZE);
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("操作完成，请查看列表处理状态。", "LeqiPurposeListPlugin_0", "imc-rim-formplugin"));
            this.refresh();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A close with empty return data adds nothing and shows no message.
        if (ADD_INVOICE.equals(actionId) && !ObjectUtils.isEmpty(returnData)) {
            // Serializing and re-parsing the return data turns any map-like result into a
            // JSONObject.
            JSONObject addInvoiceParam = JSONObject.parseObject(JSONObject.toJSONString(returnData));
            int size = addInvoice(addInvoiceParam);
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("添加%1$s张发票，操作成功。", "LeqiPurposeListPlugin_2", "imc-rim-formplugin"), size));
        }
    }

    private int addInvoice(JSONObject addInvoiceParam) {
        if (ObjectUtils.isEmpty(addInvoiceParam)) {
            return 0;
        }
        String orgIdStr = addInvoiceParam.getString("orgId");
        // orgId holds a JSON array of id strings. Each id is converted through BigDecimal to a
        // long, and non-positive ids are dropped, so ["100","0"] becomes [100].
        List<String> orgIds = SerializationUtils.fromJsonString(orgIdStr, List.class);
        List<Long> orgIdList = orgIds.stream().map(id -> BigDecimalUtil.transDecimal(id).longValue())
                    .filter(orgId -> orgId > 0).collect(Collectors.toList());

        String taxNoStr = addInvoiceParam.getString("taxno");
        List<String> taxNos = SerializationUtils.fromJsonString(taxNoStr, List.class);

        int total = 0;
        for(Long orgId : orgIdList) {
            QFilter filter = new QFilter("org", "=", orgId);
            // The filter is rebuilt for each organization, and the optional number and code
            // criteria are added only when present.
            String invoiceNo = addInvoiceParam.getString("invoiceNo");
            String invoiceCode = addInvoiceParam.getString("invoiceCode");
            if (StringUtils.isNotEmpty(invoiceNo)) {
                // The trimmed input goes through getMultiValues to build the values for the
                // in-condition.
                filter.and("invoice_no", "in", CommonUtils.getMultiValues(invoiceNo.trim()));
            }
            if (StringUtils.isNotEmpty(invoiceCode)) {
                filter.and("invoice_code", "in", CommonUtils.getMultiValues(invoiceCode.trim()));
            }
            Date startDate = addInvoiceParam.getDate("startDate");
            if (startDate != null) {
                filter.and("invoice_date", ">=", startDate);
            }
            Date endDate = addInvoiceParam.getDate("endDate");
            if (endDate != null) {
                // The end date becomes exclusive: end day D turns into "< D+1", so invoices at any
                // time on D are still included.
                endDate = DateUtils.addDay(endDate, 1);
                filter.and("invoice_date", "<", endDate);
            }
            filter.and("invoice_type", "in", InputInvoiceTypeEnum.getDeductionAllTypes());
            // Only invoices whose buyer tax number is in the dialog's taxno list qualify.
            filter.and("buyer_tax_no", "in", taxNos);
            Date taxperiod = addInvoiceParam.getDate("taxperiod");
            // With a tax period, only invoices of that period with authenticate_flag 1, 2 or 3
            // qualify. Without a period, flag "0" is required only when no invoice number was
            // given, so a number search skips the flag test.
            if (taxperiod != null) {
                filter.and("tax_period", "=", taxperiod);
                filter.and("authenticate_flag", "in", new String[]{"1", "2", "3"});
            } else if (StringUtils.isEmpty(invoiceNo)) {
                filter.and("authenticate_flag", "=", "0");
            }
            // The returned count for this organization is added to the total shown in the success
            // message.
            int num = DeductStatisticsService.addInvoiceToLqPurposeList(filter, orgId, "");
            total += num;
        }
        // The list is refreshed only when at least one invoice was added.
        if (total > 0) {
            this.refresh();
        }
        return total;
    }

    private void refresh() {
        BillList billlist = this.getControl("billlistap");
        // The selection is cleared before reloading so that rows processed by the previous action
        // do not stay selected.
        billlist.clearSelection();
        billlist.refresh();
    }
}
