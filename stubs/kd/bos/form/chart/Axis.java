// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.form.chart;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.form.control.Control;

public class Axis extends kd.bos.form.control.Control {
    public void setPropValue(String a0, Object... a1) { kd.host.Host.call(this, "setPropValue", a0, a1); }
}
