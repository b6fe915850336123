// Stand-in for the host platform (not the real platform): the view of a form, bill, list or report. It holds the
// model, page cache and controls, and prints every call that shows, opens, returns, closes, downloads or invokes something.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.list.IListView;
import kd.host.Host;
import kd.host.PageCache;

public class ListView implements IFormView, IListView {
    private static int pages;
    private final String formId;
    private final String prefix;
    private FormShowParameter showParameter;
    private final AbstractFormDataModel model;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    /** control key -> class name, from the scenario */
    public final Map<String, String> controlTypes = new HashMap<>();
    private ListView parent;
    private final String pageId = "page-" + (++pages);
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private final ReportQueryParam queryParam = new ReportQueryParam();
    /** forms shown from this view, in order */
    public final List<FormShowParameter> shown = new ArrayList<>();
    public final List<ConfirmCallBackListener> confirms = new ArrayList<>();
    private String listEntity;
    private Object focusRowPk;

    public ListView(String formId, String prefix) {
        this.formId = formId;
        this.prefix = prefix;
        this.model = new AbstractFormDataModel(formId);
        this.showParameter = new FormShowParameter();
        this.showParameter.setFormId(formId);
        this.showParameter.setPageId(pageId);
        this.listEntity = formId;
    }

    private void print(String what) {
        Host.print("[" + prefix + "] " + what);
    }

    public void setFormShowParameter(FormShowParameter p) {
        this.showParameter = p;
        p.setPageId(pageId);
    }

    public void setParent(ListView parent) {
        this.parent = parent;
    }

    public String getListEntity() {
        return listEntity;
    }

    public void setListEntity(String listEntity) {
        this.listEntity = listEntity;
    }

    public Object getFocusRowPk() {
        return focusRowPk != null ? focusRowPk : (selected.isEmpty() ? null : selected.get(0).getPrimaryKeyValue());
    }

    public void setFocusRowPk(Object pk) {
        this.focusRowPk = pk;
    }

    public void select(List<?> pks) {
        selected.clear();
        for (Object pk : pks) {
            selected.add(new ListSelectedRow(pk));
        }
    }

    public Map<String, Control> controls() {
        return controls;
    }

    @Override
    public void close() {
        print("close");
    }

    @Override
    public void download(String url) {
        print("download " + url);
    }

    @Override
    public void executeClientCommand(String command, Object[] args) {
        print("executeClientCommand " + command + " " + Host.text(args));
    }

    /**
     * This builds a control for any key not marked none, or throws when no class is found; the
     * platform's view gives null for a key the form lacks.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <R> R getControl(String key) {
        if ("none".equals(controlTypes.get(key))) {
            // the scenario's "controls" says the form has no such control
            return null;
        }
        Control c = controls.get(key);
        if (c == null) {
            try {
                c = (Control) Class.forName(controlType(key)).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("control type of " + key, e);
            }
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (R) c;
    }

    /** the control class for a key: the scenario's "controls" first, then the usual key names */
    private String controlType(String key) {
        String t = controlTypes.get(key);
        if (t != null) {
            return t.contains(".") ? t : Host.controlClass(t);
        }
        String k = key.toLowerCase();
        String[][] rules = {
            {"billlist", "kd.bos.list.BillList"}, {"reportlist", "kd.bos.report.ReportList"},
            {"toolbar", "kd.bos.form.control.Toolbar"}, {"tbmain", "kd.bos.form.control.Toolbar"},
            {"entry", "kd.bos.form.control.EntryGrid"}, {"tree", "kd.bos.form.control.TreeView"},
            {"piechart", "kd.bos.form.chart.PieChart"}, {"barchart", "kd.bos.form.chart.BarChart"},
            {"label", "kd.bos.form.control.Label"}, {"tabap", "kd.bos.form.container.Tab"},
            {"filtercontainer", "kd.bos.form.filter.FilterContainer"}, {"filtergrid", "kd.bos.form.control.FilterGrid"},
            {"customcontrol", "kd.bos.ext.form.control.CustomControl"}, {"attachmentpanel", "kd.bos.form.control.AttachmentPanel"},
            {"richtext", "kd.bos.form.control.RichTextEditor"}, {"search", "kd.bos.form.control.Search"},
            {"seach", "kd.bos.list.MobileSearch"}, {"btn", "kd.bos.form.control.Button"}, {"button", "kd.bos.form.control.Button"}};
        for (String[] r : rules) {
            if (k.contains(r[0])) {
                return r[1].replace("kd.bos.form.filter", "kd.bos.filter");
            }
        }
        return "kd.bos.form.control.Control";
    }

    @Override
    public Object getEntityId() {
        return formId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public AbstractFormDataModel model() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    /**
     * A placeholder parent is made when none was set, so this never gives null; the platform's
     * view gives null for a page opened with no parent.
     */
    @Override
    public IFormView getParentView() {
        if (parent == null) {
            parent = new ListView("parent", "parent view");
        }
        return parent;
    }

    @Override
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    @Override
    public void hideLoading() {
        print("hideLoading");
    }

    @Override
    public void invokeOperation(String key) {
        print("invokeOperation " + key);
    }

    @Override
    public void openUrl(String url) {
        print("openUrl " + url);
    }

    @Override
    public void previewAttachment(Map<String, Object> attachment) {
        print("previewAttachment " + Host.text(attachment));
    }

    @Override
    public void returnDataToParent(Object data) {
        print("returnDataToParent " + Host.text(data));
    }

    @Override
    public void setEnable(Boolean enable, Object... keys) {
        print("setEnable " + enable + " " + Arrays.toString(keys));
    }

    @Override
    public void setFormTitle(LocaleString title) {
        print("setFormTitle " + title);
    }

    @Override
    public void setVisible(Boolean visible, Object... keys) {
        print("setVisible " + visible + " " + Arrays.toString(keys));
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(listener);
        print("showConfirm " + msg + " [" + options + "] callback=" + (listener == null ? null : listener.getCallBackId()));
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttons) {
        confirms.add(listener);
        print("showConfirm " + msg + (detail == null ? "" : " / " + detail) + " [" + options + "] callback="
                + (listener == null ? null : listener.getCallBackId()));
    }

    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, detail, options, type, listener, null);
    }

    @Override
    public void showErrorNotification(String msg) {
        print("showErrorNotification " + msg);
    }

    @Override
    public void showForm(Object param) {
        if (param instanceof FormShowParameter) {
            shown.add((FormShowParameter) param);
        }
        print("showForm " + param);
    }

    @Override
    public void showLoading(LocaleString text) {
        print("showLoading " + text);
    }

    @Override
    public void showMessage(String msg) {
        print("showMessage " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        print("showSuccessNotification " + msg);
    }

    /**
     * The duration is ignored here, while the platform shows the notification for that many
     * milliseconds.
     */
    @Override
    public void showSuccessNotification(String msg, int millis) {
        showSuccessNotification(msg);
    }

    @Override
    public void showTipNotification(String msg) {
        print("showTipNotification " + msg);
    }

    /**
     * Here too the duration is ignored, unlike the platform.
     */
    @Override
    public void showTipNotification(String msg, int millis) {
        showTipNotification(msg);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> meta) {
        print("updateControlMetadata " + key + " " + Host.text(meta));
    }

    @Override
    public void updateView() {
        print("updateView");
    }

    @Override
    public void updateView(String key) {
        print("updateView " + key);
    }

    @Override
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (DynamicObject d : Host.STORE.table(listEntity).values()) {
            all.add(new ListSelectedRow(d.getPkValue()));
        }
        return all;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selected);
        return copy;
    }

    public void clearSelection() {
        selected.clear();
    }

    /**
     * This only prints, while the platform's list view reloads its rows.
     */
    @Override
    public void refresh() {
        print("refresh");
    }
}
