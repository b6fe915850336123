// Stand-in for the host platform (not the real platform): the arguments of a platform event.
package kd.bos.form.control.events;

import java.util.*;

public class RowClickEvent extends EventObject {
    private int row;
    public RowClickEvent(Object source, int row) {
        super(source == null ? "" : source);
        this.row = row;
    }
    public int getRow() { return row; }
    public void setRow(int row) { this.row = row; }
}
