// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.form;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public class StyleCss {
    private Object fWidth;
    private Object fHeight;
    public StyleCss() {}
    public void setHeight(String a0) { this.fHeight = a0; kd.host.Host.call(this, "setHeight", a0); }
    public void setWidth(String a0) { this.fWidth = a0; kd.host.Host.call(this, "setWidth", a0); }
}
