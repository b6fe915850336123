// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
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
    public void addFilterContainerInitListener(Consumer<FilterContainerInitEvent> a0) { kd.host.Host.listen(this, a0); }
    public void addSearchClickListener(Consumer<SearchClickEvent> a0) { kd.host.Host.listen(this, a0); }
    public void setBillFormId(String a0) { this.fBillFormId = a0; kd.host.Host.call(this, "setBillFormId", a0); }
    public void setNeedShareScheme(boolean a0) { this.fNeedShareScheme = a0; kd.host.Host.call(this, "setNeedShareScheme", a0); }
}
