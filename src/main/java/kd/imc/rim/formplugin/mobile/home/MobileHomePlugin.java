/*
 * Sends every event to an operation object built fresh from a key. A click uses the control's key,
 * a custom event uses the key the last click saved in the page cache, and a closed callback uses
 * the action id. Because services are recreated for each event, the page cache is the only state
 * this plugin keeps between events.
 */
package kd.imc.rim.formplugin.mobile.home;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;
import kd.imc.rim.formplugin.mobile.home.operate.HandworkOperateService;
import kd.imc.rim.formplugin.mobile.home.operate.ScanOperateService;

/**
 * The mobile business-entry page: its buttons run their operation (operate_handwork: add by hand, operate_scan: scan
 * a QR code); the mobile app's answers and the closing of opened forms go back to the operation that caused them.
 */
public class MobileHomePlugin extends AbstractMobFormPlugin {
    public static final String HANDWORK = "operate_handwork";
    public static final String SCAN = "operate_scan";
    /** page cache: the operation last started */
    private static final String OPERATE_KEY = "operate_key";
    /** callback of the check-info form the scan opens */
    private static final String CHECK_INFO_CALLBACK = "mobile_min";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(HANDWORK, SCAN);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        AbstractOperateService service = newService(key);
        if (service != null) {
            // The key is cached only when it maps to an operation, so clicks on other controls
            // leave the last operation in place.
            getPageCache().put(OPERATE_KEY, key);
            service.operate();
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        AbstractOperateService service = newService(getPageCache().get(OPERATE_KEY));
        if (service != null) {
            service.customEvent(e);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The check-info form that the scan opens closes with action id mobile_min, which is
        // mapped back to the scan; other forms must close with the operation key as action id to
        // be routed.
        String key = CHECK_INFO_CALLBACK.equals(e.getActionId()) ? SCAN : e.getActionId();
        AbstractOperateService service = newService(key);
        if (service != null) {
            service.closedCallBack(e);
        }
    }

    private AbstractOperateService newService(String key) {
        if (HANDWORK.equals(key)) {
            return new HandworkOperateService(key, this);
        }
        if (SCAN.equals(key)) {
            return new ScanOperateService(key, this);
        }
        // An unknown or null key gives null, and every caller then ignores the event.
        return null;
    }
}
