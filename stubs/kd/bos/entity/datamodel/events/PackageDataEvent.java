// Stand-in for the host platform (not the real platform): the arguments of a platform event.
package kd.bos.entity.datamodel.events;

import java.util.*;
import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private DynamicObject rowData;
    public PackageDataEvent(Object source, DynamicObject rowData) {
        super(source == null ? "" : source);
        this.rowData = rowData;
    }
    public DynamicObject getRowData() { return rowData; }
    public void setRowData(DynamicObject rowData) { this.rowData = rowData; }
    private String formatValue;
    /**
     * The stub also prints the value; the platform event only stores it.
     */
    public void setFormatValue(String formatValue) { this.formatValue = formatValue; kd.host.Host.print("[list] formatValue " + formatValue); }
    public String getFormatValue() { return formatValue; }
}
