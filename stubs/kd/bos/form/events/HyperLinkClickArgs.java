// Stand-in for the host platform (not the real platform): the arguments of a platform event.
package kd.bos.form.events;

import java.util.*;

/**
 * A null source becomes an empty string here, unlike java.util.EventObject, which throws
 * IllegalArgumentException.
 */
public class HyperLinkClickArgs extends EventObject {
    private HyperLinkClickEvent hyperLinkClickEvent;
    public HyperLinkClickArgs(Object source, HyperLinkClickEvent hyperLinkClickEvent) {
        super(source == null ? "" : source);
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }
    public HyperLinkClickEvent getHyperLinkClickEvent() { return hyperLinkClickEvent; }
    public void setHyperLinkClickEvent(HyperLinkClickEvent hyperLinkClickEvent) { this.hyperLinkClickEvent = hyperLinkClickEvent; }
    private boolean cancel;
    public String getFieldName() { return hyperLinkClickEvent.getFieldName(); }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isCancel() { return cancel; }
}
