// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.form.control;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public class Button extends kd.bos.form.control.Control {
    public void addClickListener(Object a0) { kd.host.Host.listen(this, a0); }
}
