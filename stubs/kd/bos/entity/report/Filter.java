// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.entity.report;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.orm.query.QFilter;

public class Filter {
    private Object fQFilters;
    public List<FilterItemInfo> getFilterItems() { return null; }
    public List<QFilter> getQFilters() { return (List<QFilter>) fQFilters; }
    public void setQFilters(List<QFilter> a0) { this.fQFilters = a0; kd.host.Host.call(this, "setQFilters", a0); }
}
