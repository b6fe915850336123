// Stand-in for the host platform (not the real platform): the arguments of a platform event.
package kd.bos.form.control.events;

import java.util.*;

public class UploadEvent extends EventObject {
    private Object[] urls;
    private Object[] names;
    public UploadEvent(Object source, Object[] urls, Object[] names) {
        super(source == null ? "" : source);
        this.urls = urls;
        this.names = names;
    }
    public Object[] getUrls() { return urls; }
    public void setUrls(Object[] urls) { this.urls = urls; }
    public Object[] getNames() { return names; }
    public void setNames(Object[] names) { this.names = names; }
}
