/*
 * Handles a click on the mail-task list's hyperlink by looking for mail-file rows that share the
 * clicked task's batch_no and task_id. When such rows exist, it opens them as a filtered list in a
 * new tab. Otherwise, unless the task's handle_status is "1", it hands the task to
 * GetPullEmailService on a background thread, tells the user to click again later, and refreshes
 * the list. The thread pool is static, so every instance of this plugin submits work to the same
 * six threads.
 */
package kd.imc.rim.formplugin.supplierticket;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.invoice.supplierticket.GetPullEmailService;

import org.apache.commons.lang3.StringUtils;

public class SupplierMailTaskListPlugin extends AbstractListPlugin {
    private static Log LOGGER = LogFactory.getLog(SupplierMailTaskListPlugin.class);
    /**
     * Shared by every instance of the plugin: at most six file fetches run at once, and further
     * submissions wait for a free thread.
     */
    private static ThreadPool getFileThreadPool = ThreadPools.newFixedThreadPool(SupplierMailTaskListPlugin.class.getSimpleName(), 6);

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The click is cancelled so that nothing opens except what this method chooses below.
        args.setCancel(true);
        BillList billList = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
        // Only the listed fields are loaded: batch_no and task_id drive the file lookup, and
        // handle_status decides whether a fetch is allowed.
        DynamicObject taskDynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue,"rim_mail_task"
                ,"id, mail_address, batch_no, mail_uuid, org, total_num, task_id, handle_status, description");
        String batchNo = taskDynamicObject.getString("batch_no");
        String taskId = taskDynamicObject.getString("task_id");
        QFilter batchNoFilter = new QFilter("batch_no", "=", batchNo);
        QFilter taskIdFilter = new QFilter("task_id", "=", taskId);
        // Both filters must match, so only files from this task's batch are counted; only ids are
        // read, because showDetail needs nothing else.
        DynamicObjectCollection accountCollection = QueryServiceHelper.query("rim_mail_file", "id",
                new QFilter[]{batchNoFilter,taskIdFilter});
        if(!CollectionUtils.isEmpty(accountCollection)){
            showDetail(accountCollection);
        }else{
            String handleStatus = taskDynamicObject.getString("handle_status");
            GetPullEmailService getPullEmailService = new GetPullEmailService();
            List<DynamicObject> taskDynamicObjects = new ArrayList<>(1);
            taskDynamicObjects.add(taskDynamicObject);
            // A status of "1" stops here with a tip that the mail has no files, so no fetch is
            // started for it.
            if(StringUtils.equals("1",handleStatus)){
                getView().showTipNotification(ResManager.loadKDString("该邮件无文件信息","SupplierMailDetailListPlugin_0",
                        "imc-rim-formplugin",new Object[0]),2000);
                return;
            }
            // The lock key is fixed, so one lock serves all tasks. The try block ends as soon as
            // execute returns, so the lock covers only the submission. If another holder has the
            // lock, nothing is submitted and only a log line records it.
            try (DLock lock = DLock.create("GetMailFileTask", "GetMailFileTask")) {
                if (lock.tryLock()) {
                    getFileThreadPool.execute(()-> {
                        // The service receives a one-element list and this plugin as its second
                        // argument.
                        getPullEmailService.queryDetail(taskDynamicObjects, this);
                    });
                } else {
                    LOGGER.info("GetMailFileTask-Lock-fail");
                }
            }
            // The "processing, click again later" tip appears whether or not the lock was taken.
            getView().showTipNotification(ResManager.loadKDString("正在对邮件的文件信息进行查询处理，请稍后点击超链接","SupplierMailDetailListPlugin_3",
                    "imc-rim-formplugin",new Object[0]),2000);
            refreash();
        }
    }

    /**
     * Clears the selection and reloads the list. It does nothing if the billlistap control is not
     * found.
     */
    private void refreash(){
        BillList billList = this.getControl("billlistap");
        if(billList !=null ){
            billList.clearSelection();
            billList.refresh();
        }
    }
    /**
     * Opens the generic bos_list form over rim_mail_file in a new main tab. An "id in" filter
     * limits it to the ids found for the clicked task, and the custom parameter goupanddown is set
     * to "1".
     */
    private void showDetail(DynamicObjectCollection accountCollection){
        //需要查出文件的Id放入参数
        List<Object> idList = accountCollection.stream().map(s->s.get("id")).collect(Collectors.toList());
        ListShowParameter showParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("rim_mail_file");
        QFilter filter = new QFilter("id","in",idList);
        listFilterParameter.setFilter(filter);
        showParameter.setCustomParam("goupanddown","1");
        showParameter.setListFilterParameter(listFilterParameter);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }
}
