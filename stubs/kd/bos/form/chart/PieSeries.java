// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.form.chart;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.form.control.Control;

public class PieSeries extends kd.bos.form.control.Control {
    private Object fRadius;
    private Object fLabel;
    private Object fData;
    public void setCenter(String a0, String a1) { kd.host.Host.call(this, "setCenter", a0, a1); }
    public void setData(ItemValue[] a0) { this.fData = a0; kd.host.Host.call(this, "setData", a0); }
    public void setLabel(kd.bos.form.chart.Label a0) { this.fLabel = a0; kd.host.Host.call(this, "setLabel", a0); }
    public void setRadius(String a0) { this.fRadius = a0; kd.host.Host.call(this, "setRadius", a0); }
}
