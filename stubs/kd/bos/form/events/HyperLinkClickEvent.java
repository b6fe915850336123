// Stand-in for the host platform (not the real platform): the arguments of a platform event.
package kd.bos.form.events;

import java.util.*;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Holds field, row index and row data; a null source becomes an empty string, unlike
 * java.util.EventObject, which throws.
 */
public class HyperLinkClickEvent extends EventObject {
    private String fieldName;
    private int rowIndex;
    private DynamicObject rowData;
    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex, DynamicObject rowData) {
        super(source == null ? "" : source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
        this.rowData = rowData;
    }
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public int getRowIndex() { return rowIndex; }
    public void setRowIndex(int rowIndex) { this.rowIndex = rowIndex; }
    public DynamicObject getRowData() { return rowData; }
    public void setRowData(DynamicObject rowData) { this.rowData = rowData; }
}
