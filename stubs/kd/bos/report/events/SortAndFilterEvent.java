// Stand-in for the host platform (not the real platform): the arguments of a platform event.
package kd.bos.report.events;

import java.util.*;

public class SortAndFilterEvent {
    private boolean filter;
    private boolean sort;
    public SortAndFilterEvent(boolean filter, boolean sort) {
        this.filter = filter;
        this.sort = sort;
    }
    public boolean getFilter() { return filter; }
    public void setFilter(boolean filter) { this.filter = filter; }
    public boolean getSort() { return sort; }
    public void setSort(boolean sort) { this.sort = sort; }
}
