/*
 * Adds toolbar actions and link handling to the "rim_invoice_snapshot" list. "createimage" passes
 * the primary keys of the selected rows to SnapshotService.createSnapshot. "reset" resets
 * processing state so records can be handled again. Both actions do nothing when no row is
 * selected, and afterwards they clear the selection and reload the list. Clicking a link column
 * whose name ends in "url" replaces the default action with an attachment preview of that field's
 * stored value.
 */
package kd.imc.rim.formplugin.collector;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.recognitionnew.task.SnapshotService;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

public class InvoiceSnapshotListPlugin  extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e) {
        Toolbar functionToolBarLeft = this.getControl("toolbarap");
        functionToolBarLeft.addItemClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("createimage".equals(evt.getItemKey())) {
            ListSelectedRowCollection selectCollection = ((IListView) getView()).getSelectedRows();
            if (selectCollection.size() > 0) {
                // The primary keys are copied into a list because createSnapshot takes a List
                // rather than the array.
                Object[] pks = selectCollection.getPrimaryKeyValues();
                List<Object> pklist = new ArrayList<>(16);
                for (Object pk : pks) {
                    pklist.add(pk);
                }
                SnapshotService service = new SnapshotService();
                service.createSnapshot(pklist);
                refresh();
            }
        } else if ("reset".equals(evt.getItemKey())) {
            ListSelectedRowCollection selectCollection = ((IListView) getView()).getSelectedRows();
            if (selectCollection.size() > 0) {
                DynamicObject[] dataList = BusinessDataServiceHelper.load(selectCollection.getPrimaryKeyValues(),
                    EntityMetadataCache.getDataEntityType("rim_invoice_snapshot"));
                for (DynamicObject obj : dataList) {
                    // Only records whose status is not "0" get status "0", the current time and a
                    // deal count of 0. All loaded records are still saved.
                    if (!"0".equals(obj.get("status"))) {
                        obj.set("status", "0");
                        obj.set("update_time", new Date());
                        obj.set("deal_times", 0);
                    }
                }
                SaveServiceHelper.save(dataList);
                refresh();
            }
        }
    }

    private void refresh() {
        BillList billlist = this.getControl("billlistap");
        // Clearing the selection before the reload stops the next toolbar action from acting on
        // rows that were already processed.
        billlist.clearSelection();
        billlist.refresh();
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if (fieldName.endsWith("url")) {
            // Cancelling prevents the list's default hyperlink action, so only the preview URL
            // opens.
            args.setCancel(true);
            BillList billList = this.getControl("billlistap");
            ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
            Object pk = currentSelectedRowInfo.getPrimaryKeyValue();
            // The clicked column name is the single field queried for the current row's id, and
            // its stored value becomes the preview target.
            DynamicObject object = QueryServiceHelper.queryOne("rim_invoice_snapshot", fieldName, new QFilter[] {
                    new QFilter("id", "=", pk)
            });
            this.getView().openUrl(UrlServiceUtils.getAttachmentPreviewUrl(object.getString(fieldName)));
        }
    }

}
