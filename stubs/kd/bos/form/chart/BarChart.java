// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.form.chart;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.form.control.Control;

public class BarChart extends kd.bos.form.control.Control {
    private Object fShowTooltip;
    private Object fShowTitle;
    private Object fShowLegend;
    public void clearData() { kd.host.Host.call(this, "clearData"); }
    public BarSeries createBarSeries(String a0) { kd.host.Host.call(this, "createBarSeries", a0); return part(new BarSeries(), a0); }
    public Axis createXAxis(String a0, AxisType a1) { kd.host.Host.call(this, "createXAxis", a0, a1); return part(new Axis(), "x"); }
    public Axis createYAxis(String a0, AxisType a1) { kd.host.Host.call(this, "createYAxis", a0, a1); return part(new Axis(), "y"); }

    /** a part of this chart (axis or series), printing its calls under "chart.part" */
    private <T extends kd.bos.form.control.Control> T part(T c, String name) {
        c.setKey(getKey() + "." + name);
        c.setView(getView());
        return c;
    }
    public void refresh() { kd.host.Host.call(this, "refresh"); }
    public void setLegendPropValue(String a0, Object a1) { kd.host.Host.call(this, "setLegendPropValue", a0, a1); }
    public void setMargin(Position a0, String a1) { kd.host.Host.call(this, "setMargin", a0, a1); }
    public void setShowLegend(boolean a0) { this.fShowLegend = a0; kd.host.Host.call(this, "setShowLegend", a0); }
    public void setShowTitle(boolean a0) { this.fShowTitle = a0; kd.host.Host.call(this, "setShowTitle", a0); }
    public void setShowTooltip(boolean a0) { this.fShowTooltip = a0; kd.host.Host.call(this, "setShowTooltip", a0); }
}
