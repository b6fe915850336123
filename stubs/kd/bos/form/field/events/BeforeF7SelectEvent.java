// Stand-in for the host platform (not the real platform): the arguments of a platform event.
package kd.bos.form.field.events;

import java.util.*;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

/**
 * Holds property, show parameter, cancel flag and filters; a null source becomes an empty string,
 * unlike java.util.EventObject, which throws.
 */
public class BeforeF7SelectEvent extends EventObject {
    private IDataEntityProperty property;
    private Object formShowParameter;
    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, Object formShowParameter) {
        super(source == null ? "" : source);
        this.property = property;
        this.formShowParameter = formShowParameter;
    }
    public IDataEntityProperty getProperty() { return property; }
    public void setProperty(IDataEntityProperty property) { this.property = property; }
    public Object getFormShowParameter() { return formShowParameter; }
    public void setFormShowParameter(Object formShowParameter) { this.formShowParameter = formShowParameter; }
    private boolean cancel;
    private final List<QFilter> customQFilters = new ArrayList<>();
    public List<QFilter> getCustomQFilters() { return customQFilters; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isCancel() { return cancel; }
}
