/*
 * Backs a form that lists several downloadable files and lets the user open them. beforeBindData
 * fills the entry grid from the "fileDetail" custom parameter, one row per file name and URL. The
 * "type" parameter decides how each stored URL is opened: "excel" opens it as given, and any other
 * value first expands it with UrlServiceUtils.getAttachmentFullUrl. The download button over the
 * selected rows and a click on a file name link both follow that same rule, while the cancel
 * button closes the view.
 */
package kd.imc.rim.formplugin.downloadcenter;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

public class BatchDownloadFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        // click handles only these two button keys; registering on the grid routes file name link
        // clicks to hyperLinkClick.
        addClickListeners(new String[]{"download_btn", "cancel_btn"});
        EntryGrid entryEntity = this.getControl("entryentity");
        entryEntity.addHyperClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object type = customParams.get("type");
        Object src = evt.getSource();
        // Events from controls other than buttons are ignored.
        if (!(src instanceof Button)) {
            return;
        }
        Button btn = (Button)src;
        String key = btn.getKey();
        if ("download_btn".equals(key)) {
            EntryGrid entryEntity = this.getControl("entryentity");
            int[] selectRows = entryEntity.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showErrorNotification(ResManager
                    .loadKDString("请至少选择一条任务进行下载。", "BatchDownloadFormPlugin_0", "imc-rim-formplugin",
                        new Object[0]));
                return;
            }
            IEntryOperate model = entryEntity.getModel();
            // Each selected row opens its own URL, so selecting three rows triggers three separate
            // openUrl calls.
            for (int selectRow : selectRows) {
                DynamicObject entry = model.getEntryRowEntity("entryentity", selectRow);
                String service_url = entry.getString("service_url");
                // The check compares the raw custom parameter, so a missing type falls through to
                // the full attachment URL branch.
                if ("excel".equals(type)) {
                    this.getView().openUrl(service_url);
                } else {
                    this.getView().openUrl(UrlServiceUtils.getAttachmentFullUrl(service_url));
                }
            }
        } else if ("cancel_btn".equals(key)) {
            this.getView().close();
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // If any row exists, only the row at index 0 is dropped before the file rows are appended.
        if (entryEntity.size() >= 1) {
            entryEntity.remove(0);
        }
        // fileDetail must be present as a JSON object mapping file name to service URL; rows are
        // added in its key iteration order.
        JSONObject fileDetail = (JSONObject)customParams.get("fileDetail");

        for (String fileName : fileDetail.keySet()) {
            DynamicObject dynamicObject = entryEntity.addNew();
            dynamicObject.set("filename", fileName);
            dynamicObject.set("service_url", fileDetail.get(fileName));
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent paramHyperLinkClickEvent) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object type = customParams.get("type");
        String fieldName = paramHyperLinkClickEvent.getFieldName();
        // Link clicks on any column other than the file name are ignored.
        if (fieldName.equals("filename")) {
            int row = paramHyperLinkClickEvent.getRowIndex();
            EntryGrid entryEntity = this.getControl("entryentity");
            IEntryOperate model = entryEntity.getModel();
            DynamicObject entry = model.getEntryRowEntity("entryentity", row);
            String service_url = entry.getString("service_url");
            if ("excel".equals(type)) {
                this.getView().openUrl(service_url);
            } else {
                this.getView().openUrl(UrlServiceUtils.getAttachmentFullUrl(service_url));
            }

        }
    }
}
