// Stand-in for the host platform (not the real platform): a filter container; it keeps its init and search listeners so
// the host runner can fire them.
package kd.bos.filter;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainer extends kd.bos.form.control.Control {
    private Object fNeedShareScheme;
    private Object fBillFormId;
    private final List<Consumer<FilterContainerInitEvent>> initListeners = new ArrayList<>();
    private final List<Consumer<SearchClickEvent>> searchListeners = new ArrayList<>();
    public void addFilterContainerInitListener(Consumer<FilterContainerInitEvent> a0) { initListeners.add(a0); kd.host.Host.listen(this, a0); }
    public void addSearchClickListener(Consumer<SearchClickEvent> a0) { searchListeners.add(a0); kd.host.Host.listen(this, a0); }
    public void setBillFormId(String a0) { this.fBillFormId = a0; kd.host.Host.call(this, "setBillFormId", a0); }
    public void setNeedShareScheme(boolean a0) { this.fNeedShareScheme = a0; kd.host.Host.call(this, "setNeedShareScheme", a0); }
    /** the container initialising its columns (fired by the host runner) */
    public void fireInit(FilterContainerInitEvent e) { for (Consumer<FilterContainerInitEvent> l : new ArrayList<>(initListeners)) { l.accept(e); } }
    /** the user's search on the container (fired by the host runner) */
    public void fireSearch(SearchClickEvent e) { for (Consumer<SearchClickEvent> l : new ArrayList<>(searchListeners)) { l.accept(e); } }
}
