/*
 * Limits the "rim_cb_config_item" entry to 10 rows. Before a click on the "advcontoolbarap"
 * toolbar is processed, the "advconbaritemap" item is cancelled with a tip once 10 rows already
 * exist.
 */
package kd.imc.rim.formplugin.config;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class InvoiceCallBackSettingPlugin extends AbstractFormPlugin implements ClickListener {
    private static final Log LOGGER = LogFactory.getLog(InvoiceCallBackSettingPlugin.class);

    public void registerListener(EventObject e) {
        // Routes clicks on this toolbar's items to beforeItemClick.
        addItemClickListeners("advcontoolbarap");
    }



    public void beforeItemClick(BeforeItemClickEvent evt) {
        Control source = (Control) evt.getSource();
        String key = evt.getItemKey();
        // 判断分录行数,最多10条
        switch (key) {
            case "advconbaritemap":
                int entryRowCount = getModel().getEntryRowCount("rim_cb_config_item");
                // With 9 rows the add goes ahead and makes a 10th row; with 10 or more rows the
                // click is cancelled and the tip shows for 3000 ms.
                if (entryRowCount >= 10) {
                    getView().showTipNotification(ResManager.loadKDString("头部信息不能超过10条", "InvoiceCallBackConfig_1", "imc-rim-formplugin"), 3000);
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }
}
