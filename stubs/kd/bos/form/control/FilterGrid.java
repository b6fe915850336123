// Stand-in for the host platform (not the real platform): a filter grid; it holds the condition set on it.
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
    private final FilterGridState fState = new FilterGridState();
    public void SetValue(FilterCondition a0) { fState.condition = a0 == null ? new FilterCondition() : a0; kd.host.Host.call(this, "SetValue", a0); }
    /** what the grid holds: the condition last set on it (empty at first) */
    public FilterGrid.FilterGridState getFilterGridState() { return fState; }
    public void setEntityNumber(String a0) { this.fEntityNumber = a0; kd.host.Host.call(this, "setEntityNumber", a0); }
    public void setFilterColumns(List<Map<String, Object>> a0) { this.fFilterColumns = a0; kd.host.Host.call(this, "setFilterColumns", a0); }
    public void setFilterFieldKeys(List<String> a0) { this.fFilterFieldKeys = a0; kd.host.Host.call(this, "setFilterFieldKeys", a0); }
    public static class FilterGridState {
        private FilterCondition condition = new FilterCondition();
        public FilterCondition getFilterCondition() { return condition; }
    }
}
