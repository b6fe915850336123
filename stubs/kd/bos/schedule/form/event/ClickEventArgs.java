// Stand-in for the host platform (not the real platform): the arguments of a platform event.
package kd.bos.schedule.form.event;

import java.util.*;

public class ClickEventArgs extends EventObject {
    public ClickEventArgs(Object source) {
        super(source == null ? "" : source);
    }
}
