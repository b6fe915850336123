// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.form.control;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public class Label extends kd.bos.form.control.Control {
    private Object fText;
    public void setText(String a0) { this.fText = a0; kd.host.Host.call(this, "setText", a0); }
}
