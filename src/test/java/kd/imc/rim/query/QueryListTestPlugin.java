/*
 * A test list plugin that turns every list event into a call on an InvoiceOperateService built for
 * that event's key. This lets one operation class run without the real invoice list. A new service
 * instance is created for each event, so a service keeps no state between a click and its later
 * callback. With the "toolbar" parameter, creating the list also builds its toolbar and saves a
 * query log.
 */
package kd.imc.rim.query;

import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/**
 * Test-only invoice list: routes toolbar items, callbacks, uploads and hyperlinks to the operation service class that
 * the list's custom parameter "services" (key -> class) or "service" names, created with (key, this) as the invoice
 * list does through its factory.
 */
public class QueryListTestPlugin extends AbstractListPlugin {

    /**
     * Finds the class by key in the map first, then falls back to the single "service" parameter.
     * For example, services {export: X} with key refresh uses "service".
     */
    private InvoiceOperateService service(String key) {
        Object services = getView().getFormShowParameter().getCustomParam("services");
        // A services parameter that is missing or not a map, or that lacks the key, gives null and
        // so the fallback.
        String cls = services instanceof Map ? (String) ((Map<?, ?>) services).get(key) : null;
        if (cls == null) {
            cls = (String) getView().getFormShowParameter().getCustomParam("service");
        }
        try {
            // The class needs a public (String, AbstractFormPlugin) constructor. A missing class
            // or constructor is rethrown as IllegalStateException carrying the class name. With
            // neither parameter set, cls is null and Class.forName throws NullPointerException,
            // which is not caught.
            return (InvoiceOperateService) Class.forName(cls).getConstructor(String.class, AbstractFormPlugin.class)
                    .newInstance(key, this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(cls, e);
        }
    }

    /** with the custom parameter "toolbar", builds the list's toolbar and logs the query as the invoice list does */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // Only the presence of "toolbar" is tested; its value is not read.
        if (params.get("toolbar") != null) {
            String queryType = (String) params.get("querytype");
            // The toolbar is built for the current request's org only.
            InvoiceOperateService.addToolItems(queryType, (String) params.get("invoicetype"), getControl("toolbarap"),
                    Collections.singletonList(RequestContext.get().getOrgId()));
            // Uses the same query type as the toolbar, with a null third argument.
            InvoiceOperateService.saveQueryLog(this, queryType, null);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        service(evt.getItemKey()).operate();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // The action id of the closed dialog picks the service, so a dialog must be opened with
        // the operation key as its action id.
        service(evt.getActionId()).closedCallBack(evt);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // The message box's callback id is the routing key, as with closed callbacks.
        service(evt.getCallBackId()).confirmCallBack(evt);
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // The upload control's own key picks the service.
        service(((Control) evt.getSource()).getKey()).afterUpload(evt);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The list control must be keyed "billlistap", or getControl will not find it.
        BillList list = getControl("billlistap");
        // The service gets the list's current selected row, not a row taken from the click
        // arguments.
        service(args.getFieldName()).operate(list.getCurrentSelectedRowInfo());
    }
}
