// Stand-in for the host platform (not the real platform): the arguments of a platform event.
package kd.bos.form.events;

import java.util.*;

public class BeforeBindDataEvent extends EventObject {
    public BeforeBindDataEvent(Object source) {
        super(source == null ? "" : source);
    }
}
