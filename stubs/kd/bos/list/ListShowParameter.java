// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.list;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.bill.OpenStyle;
import kd.bos.form.CloseCallBack;

public class ListShowParameter extends kd.bos.form.FormShowParameter {
    private Object fMultiSelect;
    private Object fListFilterParameter;
    private Object fBillFormId;
    public ListShowParameter() {}
    public ListFilterParameter getListFilterParameter() { if (fListFilterParameter == null) { fListFilterParameter = new ListFilterParameter(); } return (ListFilterParameter) fListFilterParameter; }
    public String getBillFormId() { return (String) fBillFormId; }
    @Override public String toString() { return super.toString() + (fBillFormId == null ? "" : " billFormId=" + fBillFormId) + (fListFilterParameter == null ? "" : " filter=" + ((ListFilterParameter) fListFilterParameter).getQFilters()); }
    public void setBillFormId(String a0) { this.fBillFormId = a0; kd.host.Host.call(this, "setBillFormId", a0); }
    public void setListFilterParameter(ListFilterParameter a0) { this.fListFilterParameter = a0; kd.host.Host.call(this, "setListFilterParameter", a0); }
    public void setMultiSelect(boolean a0) { this.fMultiSelect = a0; kd.host.Host.call(this, "setMultiSelect", a0); }
}
