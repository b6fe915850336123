// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.bill;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;

public class OpenStyle {
    private Object fTargetKey;
    private Object fShowType;
    private Object fInlineStyleCss;
    public void setInlineStyleCss(StyleCss a0) { this.fInlineStyleCss = a0; kd.host.Host.call(this, "setInlineStyleCss", a0); }
    public void setShowType(ShowType a0) { this.fShowType = a0; kd.host.Host.call(this, "setShowType", a0); }
    public void setTargetKey(String a0) { this.fTargetKey = a0; kd.host.Host.call(this, "setTargetKey", a0); }
}
