// Stand-in for the host platform (not the real platform): the arguments of a platform event.
package kd.bos.form.events;

import java.util.*;
import kd.bos.orm.query.QFilter;

/**
 * A null source becomes an empty string here, unlike java.util.EventObject, which throws
 * IllegalArgumentException.
 */
public class SetFilterEvent extends EventObject {
    private List<QFilter> qFilters;
    private List<QFilter> customQFilters;
    public SetFilterEvent(Object source, List<QFilter> qFilters, List<QFilter> customQFilters) {
        super(source == null ? "" : source);
        this.qFilters = qFilters;
        this.customQFilters = customQFilters;
    }
    public List<QFilter> getQFilters() { return qFilters; }
    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters; }
    public List<QFilter> getCustomQFilters() { return customQFilters; }
    public void setCustomQFilters(List<QFilter> customQFilters) { this.customQFilters = customQFilters; }
}
