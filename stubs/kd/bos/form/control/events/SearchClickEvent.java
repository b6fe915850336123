// Stand-in for the host platform (not the real platform): a search on a filter container: the common filter row
// ({FieldName: [...], Value: [...]}), the filter values by kind (fastfilter, customfilter, schemefilter) and the filter model.
package kd.bos.form.control.events;

import java.util.*;
import kd.bos.entity.datamodel.IFilterModel;

public class SearchClickEvent {
    private final Map<String, List<Object>> currentCommonFilter;
    private final Map<String, List<Map<String, List<Object>>>> filterValues;
    private final IFilterModel filterModel;
    public SearchClickEvent() { this(null, new HashMap<>(), null); }
    public SearchClickEvent(Map<String, List<Object>> currentCommonFilter, Map<String, List<Map<String, List<Object>>>> filterValues,
            IFilterModel filterModel) {
        this.currentCommonFilter = currentCommonFilter;
        this.filterValues = filterValues;
        this.filterModel = filterModel;
    }
    public Map<String, List<Object>> getCurrentCommonFilter() { return currentCommonFilter; }
    public IFilterModel getFilterModel() { return filterModel; }
    public Map<String, List<Map<String, List<Object>>>> getFilterValues() { return filterValues; }
}
