/*
 * Fills the source-history dialog when it opens: it reads the "resourceList" custom parameter and
 * writes one "entryentity" row per map. Each row gets the invoice number, invoice code, create
 * time and resource. Other keys in the maps, such as log_type or collect_type, are ignored.
 */
package kd.imc.rim.formplugin.query;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.collections.CollectionUtils;

public class ResourceRecordPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        List<Map<String, Object>> resourceList = (List<Map<String, Object>>) customParams.get("resourceList");

        viewList(resourceList);
    }

    private void viewList(List<Map<String, Object>> resourceList) {
        // The entry is cleared before new rows are added, so a missing or empty list leaves the
        // grid empty.
        this.getModel().deleteEntryData("entryentity");
        if (!CollectionUtils.isEmpty(resourceList)) {
            for (Map<String, Object> map : resourceList) {
                int index = this.getModel().createNewEntryRow("entryentity");

                this.getModel().setValue("invoice_no", map.get("invoice_no"), index);
                this.getModel().setValue("invoice_code", map.get("invoice_code"), index);
                this.getModel().setValue("create_time", map.get("create_time"), index);
                this.getModel().setValue("resource", map.get("resource"), index);
            }
        }
    }

}
