/*
 * Handles a click in the mail batch list by opening the mail tasks of the clicked batch. It loads
 * the batch's number by the selected row's key and queries the ids of all "rim_mail_task" records
 * with that number. It then opens a standard list of "rim_mail_task" in a new main tab, filtered
 * to exactly those ids.
 */
package kd.imc.rim.formplugin.supplierticket;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SupplierMailBatchListPlugin extends AbstractListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Any hyperlink click in this list is taken over, and the default action is always
        // cancelled.
        args.setCancel(true);
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();

        // Only "batch_no" is loaded, because the tasks are linked to a batch by its number, not by
        // its id.
        DynamicObject logDynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "rim_mail_batch", "batch_no");

        QFilter batchNoFilter = new QFilter("batch_no", "=", logDynamicObject.getString("batch_no"));

        DynamicObjectCollection accountCollection = QueryServiceHelper.query("rim_mail_task", "id", new QFilter[]{batchNoFilter});
        // A batch with no matching tasks gets a tip instead of an empty list page.
        if (CollectionUtils.isEmpty(accountCollection)) {
            this.getView().showTipNotification(ResManager.loadKDString("该批次无关联邮件信息。", "SupplierMailTaskListPlugin_0", "imc-rim-formplugin"), 2000);
        } else {
            List<Object> idList = accountCollection.stream().map(s -> s.get("id")).collect(Collectors.toList());
            //打开邮件信息查询界面
            ListShowParameter showParameter = new ListShowParameter();
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            showParameter.setFormId("bos_list");
            showParameter.setBillFormId("rim_mail_task");

            // The opened list is limited to the ids collected above rather than filtering again by
            // batch number.
            QFilter filter = new QFilter("id", "in", idList);
            listFilterParameter.setFilter(filter);
            showParameter.setCustomParam("goupanddown", "1");
            showParameter.setListFilterParameter(listFilterParameter);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }

    }
}
