// Stand-in for the host platform (not the real platform): the arguments of a platform event.
package kd.bos.form.control.events;

import java.util.*;

public class MobileSearchTextChangeEvent extends EventObject {
    private String text;
    public MobileSearchTextChangeEvent(Object source, String text) {
        super(source == null ? "" : source);
        this.text = text;
    }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
