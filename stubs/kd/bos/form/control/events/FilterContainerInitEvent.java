// Stand-in for the host platform (not the real platform): a filter container's init, with its common filter columns.
package kd.bos.form.control.events;

import java.util.*;
import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent {
    private final List<FilterColumn> commonFilterColumns;
    public FilterContainerInitEvent() { this(new ArrayList<>()); }
    public FilterContainerInitEvent(List<FilterColumn> columns) { this.commonFilterColumns = columns; }
    public List<FilterColumn> getCommonFilterColumns() { return commonFilterColumns; }
}
