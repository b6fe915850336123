// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.form.chart;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.form.control.Control;

public class BarSeries extends kd.bos.form.control.Control {
    private Object fStack;
    private Object fLabel;
    private Object fData;
    private Object fColor;
    private Object fBarWidth;
    public void setBarWidth(String a0) { this.fBarWidth = a0; kd.host.Host.call(this, "setBarWidth", a0); }
    public void setColor(String a0) { this.fColor = a0; kd.host.Host.call(this, "setColor", a0); }
    public void setData(Number[] a0) { this.fData = a0; kd.host.Host.call(this, "setData", a0); }
    public void setLabel(kd.bos.form.chart.Label a0) { this.fLabel = a0; kd.host.Host.call(this, "setLabel", a0); }
    public void setStack(String a0) { this.fStack = a0; kd.host.Host.call(this, "setStack", a0); }
}
