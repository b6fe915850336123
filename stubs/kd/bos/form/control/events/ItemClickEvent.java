// Stand-in for the host platform (not the real platform): the arguments of a platform event.
package kd.bos.form.control.events;

import java.util.*;

public class ItemClickEvent extends EventObject {
    private String itemKey;
    public ItemClickEvent(Object source, String itemKey) {
        super(source == null ? "" : source);
        this.itemKey = itemKey;
    }
    public String getItemKey() { return itemKey; }
    public void setItemKey(String itemKey) { this.itemKey = itemKey; }
}
