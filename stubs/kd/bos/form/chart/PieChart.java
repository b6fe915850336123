// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.form.chart;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.form.control.Control;

public class PieChart extends kd.bos.form.control.Control {
    private Object fShowTooltip;
    private Object fShowTitle;
    private Object fShowLegend;
    public void clearData() { kd.host.Host.call(this, "clearData"); }
    public PieSeries createPieSeries(String a0) {
        kd.host.Host.call(this, "createPieSeries", a0);
        PieSeries series = new PieSeries();
        series.setKey(getKey() + "." + a0);
        series.setView(getView());
        return series;
    }
    public void refresh() { kd.host.Host.call(this, "refresh"); }
    public void setLegendAlign(XAlign a0, YAlign a1) { kd.host.Host.call(this, "setLegendAlign", a0, a1); }
    public void setLegendPropValue(String a0, Object a1) { kd.host.Host.call(this, "setLegendPropValue", a0, a1); }
    public void setMargin(Position a0, String a1) { kd.host.Host.call(this, "setMargin", a0, a1); }
    public void setShowLegend(boolean a0) { this.fShowLegend = a0; kd.host.Host.call(this, "setShowLegend", a0); }
    public void setShowTitle(boolean a0) { this.fShowTitle = a0; kd.host.Host.call(this, "setShowTitle", a0); }
    public void setShowTooltip(boolean a0) { this.fShowTooltip = a0; kd.host.Host.call(this, "setShowTooltip", a0); }
}
