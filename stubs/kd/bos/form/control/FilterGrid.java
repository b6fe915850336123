// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.form.control;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends kd.bos.form.control.Control {
    private Object fFilterFieldKeys;
    private Object fFilterColumns;
    private Object fEntityNumber;
    public void SetValue(FilterCondition a0) { kd.host.Host.call(this, "SetValue", a0); }
    public FilterGrid.FilterGridState getFilterGridState() { return null; }
    public void setEntityNumber(String a0) { this.fEntityNumber = a0; kd.host.Host.call(this, "setEntityNumber", a0); }
    public void setFilterColumns(List<Map<String, Object>> a0) { this.fFilterColumns = a0; kd.host.Host.call(this, "setFilterColumns", a0); }
    public void setFilterFieldKeys(List<String> a0) { this.fFilterFieldKeys = a0; kd.host.Host.call(this, "setFilterFieldKeys", a0); }
    public static class FilterGridState {
        public FilterCondition getFilterCondition() { return null; }
    }
}
