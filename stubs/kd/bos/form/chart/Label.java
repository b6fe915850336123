// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.form.chart;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public class Label {
    private Object fShow;
    private Object fPosition;
    private Object fFormatter;
    private Object fColor;
    public Label() {}
    public void setColor(String a0) { this.fColor = a0; kd.host.Host.call(this, "setColor", a0); }
    public void setFormatter(String a0) { this.fFormatter = a0; kd.host.Host.call(this, "setFormatter", a0); }
    public void setPosition(Position a0) { this.fPosition = a0; kd.host.Host.call(this, "setPosition", a0); }
    public void setShow(boolean a0) { this.fShow = a0; kd.host.Host.call(this, "setShow", a0); }
}
