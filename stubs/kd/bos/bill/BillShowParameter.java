// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.bill;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public class BillShowParameter extends kd.bos.form.FormShowParameter {
    private Object fPkId;
    public BillShowParameter() {}
    public Object getPkId() { return fPkId; }
    @Override public String toString() { return super.toString() + " pkId=" + fPkId; }
    public void setPkId(Object a0) { this.fPkId = a0; kd.host.Host.call(this, "setPkId", a0); }
}
