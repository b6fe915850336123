/*
 * Handles toolbar clicks on the overseas invoice collection list. Each of the three buttons first
 * checks its own permission item. Two of them open another list in a new main tab. The third
 * queries enabled mailbox configs and hands them to GetPullEmailService on a static thread pool
 * that every instance of this plugin shares, so the click returns before mail pulling finishes.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.invoice.supplierticket.GetPullEmailService;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 海外发票采集列表
 */
public class InvoiceCollectOverSeaListPlugin extends AbstractListPlugin {

    //邮箱取票线程池，最大并发6条线程
    private static ThreadPool supplierTicketThreadPool = ThreadPools.newFixedThreadPool("InvoiceCollectOverSeaListPlugin", 6);

    @Override
    public void itemClick(ItemClickEvent evt) {
        String button = evt.getItemKey();
        if ("mail_config".equals(button)) {//启用邮箱配置
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_SUPPLIER_MAIL_CONFIG, button);//权限判断
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setFormId("bos_list");
            showParameter.setBillFormId("rim_supplier_mail");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // When the rim_supplier config not_filter_default equals "1", the list opens
            // unfiltered. For any other value, the two listed config numbers are hidden through
            // one not-in filter on number.
            String notFilter =  ImcConfigUtil.getValue("rim_supplier", "not_filter_default");
            if(!StringUtils.equals("1", notFilter)){
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                List<QFilter> filters = new ArrayList<>(1);
                List<String> hideConfigList = new ArrayList<>(2);
                hideConfigList.add("SPYXSZ0000_S");
                hideConfigList.add("SPYXSZ000125");
                filters.add(new QFilter("number", "not in", hideConfigList));
                listFilterParameter.setQFilters(filters);
                showParameter.setListFilterParameter(listFilterParameter);
            }
            // Marks the opened mail config list with is_oversea=1. The task management list opened
            // below gets no such marker.
            showParameter.setCustomParam("is_oversea","1");
            getView().showForm(showParameter);
        } else if ("task_manage".equals(button)) {//任务管理
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_SUPPLIERL_TASK_MANAGE, button);//权限判断
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setFormId("bos_list");
            showParameter.setBillFormId("rim_mail_batch");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
        } else if ("start_pull_ticket".equals(button)) {//邮箱取票
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_SUPPLIERL_PULL_TICKET, button);//权限判断
            // Only enabled mailbox configs are read, at most 1000 rows ordered by id, so rows
            // beyond that are not pulled in this run.
            QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                    "rim_supplier_mail",
                    "id, createorg, mail_address, syn_time", qFilter.toArray(), "id", 1000);
            // With no enabled config, the user gets a two-second tip and no task is submitted.
            if (CollectionUtils.isEmpty(dynamicObjects)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("启动失败，未配置取票邮箱，请检查", "InvoiceCollectOverSeaListPlugin_0",
                                "imc-rim-formplugin"), 2000);
                return;
            }

            GetPullEmailService getPullEmailService = new GetPullEmailService();
            JSONObject batchParam = new JSONObject();
            batchParam.put("task_type", "2");//手动
            batchParam.put("mail_type", "1");//0-supplier、1-oversea
            batchParam.put("getFile", "1");
            // The task runs asynchronously on the pool using the rows queried above. The success
            // tip below therefore appears as soon as the task is handed over, not when pulling
            // ends, and progress has to be read from the task management list.
            supplierTicketThreadPool.execute(() -> getPullEmailService.manualGetEmail(dynamicObjects, batchParam));

            this.getView().showSuccessNotification(
                    ResManager.loadKDString("邮箱取票任务执行中，请稍后前往“任务管理”查看进度", "InvoiceCollectOverSeaListPlugin_1",
                            "imc-rim-formplugin"), 2000);
        }
    }
}
