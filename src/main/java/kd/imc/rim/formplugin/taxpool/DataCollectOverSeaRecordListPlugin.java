/*
 * Backs the overseas invoice collection list. setFilter limits rows to the overseas collection
 * sources from CollectTypeConstant. The collect_to_poll toolbar item sets the delete field to "1"
 * on every selected rim_inv_oversea record that still exists, then saves them all in one
 * transaction. That field value is exactly what the overseas pool list filters on, so collected
 * records appear there next. A failed save is rolled back and reported, and a successful one shows
 * a tip and reloads this list.
 */
package kd.imc.rim.formplugin.taxpool;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CollectTypeConstant;

/**
 * 海外发票采集记录列表
 *
 */
public class DataCollectOverSeaRecordListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        // 仅显示海外采集来源的数据
        QFilter resourceFilter = new QFilter("resource", "in", CollectTypeConstant.getOverseaCollectTypeList());
        e.getCustomQFilters().add(resourceFilter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 获取所有点击的 toolbarap 底下的操作项的 key, 这里就是 collect_to_poll
        String itemKey = evt.getItemKey();
        // Any other toolbar item only gets the default handling from super.itemClick.
        if ("collect_to_poll".equals(itemKey)) {
            // 获取所有被选中的行
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            if (selectedRows == null || selectedRows.size() < 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择记录后再进行操作",
                        "DataCollectOverSeaRecordListPlugin_0", "imc-rim-formplugin"));
                return;
            }

            // 如果选中了 1 条及以上的行
            List<DynamicObject> updateList = new ArrayList<>(selectedRows.size());
            for (ListSelectedRow selectedRow : selectedRows) {
                // 获取点击行的主键字段值
                Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
                // 以主键字段值作为参数, 查找到对应的 表单数据(完整字段) 记录
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue,
                        "rim_inv_oversea");
                // A selected row whose record can no longer be loaded is skipped without a
                // message; if every row is skipped, the check below reports it.
                if (dynamicObject == null) {
                    continue;
                }
                // The value "1" is the one InvoicePoolOverSeaRecordListPlugin filters on, which
                // moves the record into the pool view.
                dynamicObject.set("delete", "1");
                updateList.add(dynamicObject);
            }
            if (updateList.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("未找到可操作的记录",
                        "DataCollectOverSeaRecordListPlugin_2", "imc-rim-formplugin"));
                return;
            }
            // All records are saved in a single update call. On any exception the transaction is
            // marked for rollback, so none of them persist. The error tip is shown and the method
            // returns before the success tip and refresh.
            try (TXHandle h = TX.required()) {
                try {
                    // 保存更新后的记录
                    SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
                } catch (Exception ex) {
                    h.markRollback();
                    this.getView().showErrorNotification(ResManager.loadKDString("归集至企业票池失败，请稍候再试",
                            "DataCollectOverSeaRecordListPlugin_1", "imc-rim-formplugin"));
                    return;
                }
            }
            // 显示成功提示
            this.getView().showSuccessNotification("success");
            // 刷新列表视图
            ((IListView) this.getView()).refresh();
        }
    }
}
