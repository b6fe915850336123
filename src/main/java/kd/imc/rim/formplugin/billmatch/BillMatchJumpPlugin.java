/*
 * Shows the caller's "message" custom parameter in a label and, on a click, returns a map to the
 * parent view and closes itself. The map carries the caller's "supplierId" only when the click
 * came from button_jump; otherwise it is empty.
 */
package kd.imc.rim.formplugin.billmatch;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BillMatchJumpPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("button_jump");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> params = showParameter.getCustomParams();
        // The value is cast to String, so a caller passing another type causes a
        // ClassCastException here.
        String message = (String) params.get("message");
        Label label = this.getView().getControl("message");
        label.setText(message);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> params = showParameter.getCustomParams();
        HashMap<String, String> map = new HashMap<>();
        // supplierId is passed back exactly as the caller supplied it, so it may be null.
        if ("button_jump".equals(key)) {
            String supplierIdStr = (String) params.get("supplierId");
            map.put("supplierId", supplierIdStr);
        }
        // The data is handed to the parent before the view closes.
        this.getView().returnDataToParent(map);
        this.getView().close();
    }
}
