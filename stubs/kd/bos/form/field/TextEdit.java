// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.form.field;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.form.control.Control;

public class TextEdit extends kd.bos.form.control.Control {
    private Object fMustInput;
    public void setMustInput(boolean a0) { this.fMustInput = a0; kd.host.Host.call(this, "setMustInput", a0); }
}
