// Stand-in for the host platform (not the real platform): the arguments of a platform event.
package kd.bos.form.events;

import java.util.*;

public class BeforeClosedEvent extends EventObject {
    public BeforeClosedEvent(Object source) {
        super(source == null ? "" : source);
    }
}
