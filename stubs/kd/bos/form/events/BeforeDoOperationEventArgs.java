// Stand-in for the host platform (not the real platform): the arguments of a platform event.
package kd.bos.form.events;

import java.util.*;

public class BeforeDoOperationEventArgs extends EventObject {
    public BeforeDoOperationEventArgs(Object source) {
        super(source == null ? "" : source);
    }
    private boolean cancel;
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isCancel() { return cancel; }
}
