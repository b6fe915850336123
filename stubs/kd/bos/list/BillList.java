// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.list;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.plugin.AbstractListPlugin;

public class BillList extends kd.bos.form.control.Control {
    private Object fFilterParameter;
    private Object fClientQueryFilterParameter;
    public void addBeforeBindDataListener(BeforeBindDataListener a0) { kd.host.Host.listen(this, a0); }
    public void addHyperClickListener(HyperLinkClickListener a0) { kd.host.Host.listen(this, a0); }
    public void addListRowDoubleClickListener(AbstractListPlugin a0) { kd.host.Host.listen(this, a0); }
    public void addPackageDataListener(Consumer<PackageDataEvent> a0) { kd.host.Host.listen(this, a0); }
    public void clearData() { kd.host.Host.call(this, "clearData"); }
    public void clearSelection() { kd.host.Host.call(this, "clearSelection"); if (view instanceof kd.bos.mvc.list.ListView) { ((kd.bos.mvc.list.ListView) view).clearSelection(); } }
    public ListSelectedRow getCurrentSelectedRowInfo() { if (view instanceof kd.bos.mvc.list.ListView && ((kd.bos.mvc.list.ListView) view).getFocusRowPk() != null) { return new ListSelectedRow(((kd.bos.mvc.list.ListView) view).getFocusRowPk()); } ListSelectedRowCollection rows = getSelectedRows(); return rows.isEmpty() ? null : rows.get(0); }
    public ListSelectedRowCollection getSelectedRows() { return ((kd.bos.list.IListView) view).getSelectedRows(); }
    public FilterParameter getFilterParameter() { return (FilterParameter) fFilterParameter; }
    public void refresh() { kd.host.Host.call(this, "refresh"); }
    public void setClientQueryFilterParameter(FilterParameter a0) { this.fClientQueryFilterParameter = a0; kd.host.Host.call(this, "setClientQueryFilterParameter", a0); }
    public void setFilterParameter(FilterParameter a0) { this.fFilterParameter = a0; kd.host.Host.call(this, "setFilterParameter", a0); }
}
