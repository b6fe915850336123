// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.ext.form.control;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.form.control.Control;

public class CustomControl extends kd.bos.form.control.Control {
    private Object fData;
    public void setData(Map<String, Object> a0) { this.fData = a0; kd.host.Host.call(this, "setData", a0); }
}
