// Stand-in for the host platform (not the real platform): the arguments of a platform event.
package kd.bos.list.events;

import java.util.*;
import kd.bos.bill.BillShowParameter;

public class BeforeShowBillFormEvent extends EventObject {
    private BillShowParameter parameter;
    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
        super(source == null ? "" : source);
        this.parameter = parameter;
    }
    public BillShowParameter getParameter() { return parameter; }
    public void setParameter(BillShowParameter parameter) { this.parameter = parameter; }
}
