// Stand-in for the host platform (not the real platform): a report's filter panel values and the filters set for its query.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class Filter {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> filters) {
        this.qFilters = filters == null ? new ArrayList<>() : filters;
    }

    public FilterItemInfo getFilterItem(String name) {
        for (FilterItemInfo f : filterItems) {
            if (f.getPropName().equals(name)) {
                return f;
            }
        }
        return null;
    }
}
