/*
 * A list plugin that starts batch deduction for the selected rim_batch_deduct rows and keeps a
 * toolbar badge counting recent batch deduction logs. On batch_deduct it queries the selected
 * rows' taxpayer data and keys it by tax number. It then deducts at once, or first opens a
 * login-check dialog whose closed callback feeds the returned data back into batchDeduct.
 * batchDeduct reuses or inserts one select log per tax number, adds the new ones to the badge,
 * then passes the log ids to BatchDeductService on a pool thread. The badge total is shared state
 * in the page cache under RESULT_SUM; refresh recounts it from the database.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BadgeInfo;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.ImcConfigEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.SelectAccountService;
import kd.imc.rim.common.invoice.model.SelectLog;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

public class BatchDeductListPlugin extends AbstractListPlugin {
    private static Log LOGGER = LogFactory.getLog(BatchDeductListPlugin.class);

    /**
     * Page-cache key for the running total shown as the badge on the view_result toolbar item.
     */
    private static final String RESULT_SUM = "result_sum";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Seeds the badge from the user's stored batch deduction logs when the list opens.
        refresh();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if (StringUtils.equals(operateKey, "batch_deduct")) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BatchDeductListPlugin_1", "imc-rim-formplugin"));
                return;
            }

            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            //选中数据的主键过滤
            QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
            // 批量查询
            DynamicObjectCollection collection =
                    QueryServiceHelper.query("rim_batch_deduct",
                            "id,name,userorg.taxpayer_org AS taxpayer_org,userorg.taxpayer_name AS taxpayer_name," +
                                    "userorg.taxpayer_tax_no AS taxpayer_tax_no,userorg.confirm_secret AS confirm_secret",
                            qFilter.toArray());
            // 所选的纳税人信息
            JSONObject cacheJson = new JSONObject();
            // A later row with the same tax number overwrites an earlier one, so cacheJson holds
            // one entry per distinct tax number.
            for (DynamicObject dynamicObject : collection) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.putAll(DynamicObjectUtil.dynamicObjectToMap(dynamicObject));
                cacheJson.put(dynamicObject.getString("taxpayer_tax_no"), jsonObject);
            }

            Set<String> taxNos = cacheJson.keySet();
            String verifySwitch = ImcConfigEnum.TAX_NO_VERIFY_SWITCH.getConfigValue();
            // When the switch is "1" the login status check short-circuits and is never called.
            if ("1".equals(verifySwitch) || DeductInvoiceOperateService.bathchCheckTaxLoginStatus(taxNos,cacheJson)) {
                // 开关打开或已全部登录
                batchDeduct(cacheJson);
            } else {
                // 未登录，则先执行登录界面
                Map<String, Object> customParams = new HashMap<>(8);
                customParams.put("taxNoInfos", cacheJson);
                // The dialog's result returns through closedCallBack under the action id
                // tax_login_check.
                ViewUtil.openDialog(this, null, customParams, "rim_check_login", "tax_login_check");
            }

        } else if (StringUtils.equals(operateKey, "view_result")) {
            // 打开列表
            ListShowParameter showParameter = new ListShowParameter();
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            List<QFilter> filters = new ArrayList<>(2);
            // The list shows only the current user's select logs created on or after getStartDate,
            // without the operate_type filter that refresh applies.
            filters.add(new QFilter("creater.id", QCP.equals, Long.parseLong(RequestContext.get().getUserId())));
            filters.add(new QFilter("create_time", QCP.large_equals, this.getStartDate()));
            showParameter.setFormId("bos_list");
            showParameter.setBillFormId("rim_select_log_layout");
            showParameter.setCustomParam("goupanddown", "1");
            listFilterParameter.setQFilters(filters);
            showParameter.setListFilterParameter(listFilterParameter);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        } else if ("refresh".equals(operateKey)) {
            // 刷新
            this.refresh();
        }
    }

    /**
     * 批量执行抵扣
     */
    private void batchDeduct(JSONObject cacheJson) {
        if (ObjectUtils.isEmpty(cacheJson)) {
            return;
        }

        // One task number is shared by every log created or reused in this run.
        String taskNo = UUID.randomUUID();
        List<Long> logIdList = new ArrayList<>(cacheJson.size());
        // Counts only logs inserted in this run; a reused log adds nothing, so the badge grows
        // only by logs not already counted.
        AtomicInteger sumNum = new AtomicInteger();
        for (Map.Entry<String, Object> entry : cacheJson.entrySet()) {
            JSONObject value = (JSONObject) entry.getValue();
            // 纳税主体
            Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(value.get("taxpayer_org"));
            long logId = insertLog(taskNo, value.getString("taxpayer_tax_no"), orgId, sumNum, value.getString("confirm_secret"));
            logIdList.add(logId);
        }
        // 刷新查看结果的角标数量
        refreshViewResultBadgeInfo(sumNum.get());

        // 异步执行批量抵扣
        ThreadPools.executeOnceIncludeRequestContext("BatchDeductListPlugin.deductSync", () -> {
            // The id list is filled on the calling thread before the task is submitted; the task
            // only reads it.
            BatchDeductService.batchDeduct(logIdList.toArray(), null);
        });
        // The notice is shown as soon as the task is scheduled, before any deduction has finished.
        this.getView().showSuccessNotification(ResManager.loadKDString("批量处理中，请耐心等待。稍后点击“查看抵扣结果”查看进度并下载结果。",
                "BatchDeductListPlugin_4", "imc-rim-formplugin"));
    }


    private void refresh() {
        QFilter userFilter = new QFilter("creater.id", QCP.equals, Long.parseLong(RequestContext.get().getUserId()));
        QFilter timeFilter = new QFilter("create_time", QCP.large_equals, this.getStartDate());
        QFilter operateFilter = new QFilter("operate_type", QCP.equals, "9");
        DynamicObjectCollection objects
                = QueryServiceHelper.query("rim_select_log", "id", new QFilter[]{userFilter, timeFilter, operateFilter});
        // Clearing the cached total first makes the recount an absolute value instead of being
        // added to the previous total.
        getPageCache().remove(RESULT_SUM);
        refreshViewResultBadgeInfo(objects.size());
    }

    /**
     * 计算过滤条件开始日期
     */
    private Date getStartDate() {
        // The window length in days comes from the batch_deduct_days config with 30 as the passed
        // default; with 30, the filter starts at the beginning of the day 30 days before today.
        int maxDateInt = InvoiceDownloadConstant.getPageSizeFromConfig(30, "batch_deduct_days");
        return DateUtils.getDayStart(DateUtils.addDay(new Date(), 0 - maxDateInt));
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("tax_login_check".equals(closedCallBackEvent.getActionId())) {
            // The return data is serialized and parsed again so batchDeduct receives the same
            // tax-number-keyed JSON shape it gets on the direct path.
            JSONObject cacheJson = JSONObject.parseObject(SerializationUtils.toJsonString(closedCallBackEvent.getReturnData()));
            batchDeduct(cacheJson);
        }
    }




    /**
     * Adds sum to the cached total and shows the result, e.g. cached "4" plus sum 2 gives a badge
     * of 6 and stores "6"; counts over 99 use the badge's overflow display.
     */
    private void refreshViewResultBadgeInfo(int sum) {

        Toolbar functionToolBarRight = this.getControl("toolbarap");
        String cachedSum = getPageCache().get(RESULT_SUM);
        if (StringUtils.isNotEmpty(cachedSum)) {
            sum += Integer.parseInt(cachedSum);
        }
        getPageCache().put(RESULT_SUM, String.valueOf(sum));
        BadgeInfo checkFailInfo = new BadgeInfo();
        checkFailInfo.setOverflowCount(99);
        checkFailInfo.setOffset(new String[]{"-5px", "-5px"});
        checkFailInfo.setDot(false);
        checkFailInfo.setCount(sum);
        functionToolBarRight.setBadgeInfo("view_result", checkFailInfo);
    }


    /**
     * Returns the id of an existing log for this tax number, current user and date window with
     * operate_type 9 and handle_status 3; only when none exists does it insert a new log and bump
     * sumNum.
     */
    private long insertLog(String taskNo, String taxNo, Long orgId, AtomicInteger sumNum, String confirmSecret) {

        QFilter userFilter = new QFilter("creater.id", QCP.equals, Long.parseLong(RequestContext.get().getUserId()));
        QFilter timeFilter = new QFilter("create_time", QCP.large_equals, this.getStartDate());
        QFilter taxNoFilter = new QFilter("tax_no", QCP.equals, taxNo);
        QFilter operateFilter = new QFilter("operate_type", QCP.equals, "9");
        QFilter handleFilter = new QFilter("handle_status", QCP.equals, "3");
        DynamicObject object = QueryServiceHelper.queryOne("rim_select_log", "id", new QFilter[]{taxNoFilter, userFilter, timeFilter, operateFilter, handleFilter});
        if (object != null) {
            return object.getLong("id");
        }

        // Incremented only on the insert path, which is what keeps reused logs out of the badge
        // count.
        sumNum.addAndGet(1);
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        SelectLog selectLog = new SelectLog();
        selectLog.setTaskNo(taskNo);
        selectLog.setBatchNo(batchNo);
        selectLog.setSelectType("6");
        selectLog.setOperateType("9");
        selectLog.setSelectOperaType("1");
        selectLog.setOrgId(orgId);
        selectLog.setTaxNo(taxNo);
        selectLog.setHandleStatus("3");
        selectLog.setSelectType("6");
        // The confirm secret is stored in the log's result JSON only when it is non-blank.
        if (StringUtils.isNotBlank(confirmSecret)) {
            JSONObject statisticData = new JSONObject();
            statisticData.put("confirm_secret", confirmSecret);
            selectLog.setResultJson(statisticData);
        }
        return SelectAccountService.insertSelectLog(selectLog);
    }
}
