// Stand-in for the host platform (not the real platform): the arguments of a platform event.
package kd.bos.form.control.events;

import java.util.*;

public class BeforeClickEvent extends EventObject {
    public BeforeClickEvent(Object source) {
        super(source == null ? "" : source);
    }
    private boolean cancel;
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isCancel() { return cancel; }
}
