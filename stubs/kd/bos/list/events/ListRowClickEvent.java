// Stand-in for the host platform (not the real platform): the arguments of a platform event.
package kd.bos.list.events;

import java.util.*;
import kd.bos.entity.datamodel.ListSelectedRow;

public class ListRowClickEvent extends EventObject {
    private ListSelectedRow currentListSelectedRow;
    public ListRowClickEvent(Object source, ListSelectedRow currentListSelectedRow) {
        super(source == null ? "" : source);
        this.currentListSelectedRow = currentListSelectedRow;
    }
    public ListSelectedRow getCurrentListSelectedRow() { return currentListSelectedRow; }
    public void setCurrentListSelectedRow(ListSelectedRow currentListSelectedRow) { this.currentListSelectedRow = currentListSelectedRow; }
}
