// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.form.field;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.form.control.Control;

public class DateEdit extends Control {
    private Object fMinDate;
    private Object fMaxDate;
    public void setMaxDate(Date a0) { this.fMaxDate = a0; kd.host.Host.call(this, "setMaxDate", a0); }
    public void setMinDate(Date a0) { this.fMinDate = a0; kd.host.Host.call(this, "setMinDate", a0); }
}
