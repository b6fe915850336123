// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.form.container;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends kd.bos.form.control.Control {
    public void addTabSelectListener(TabSelectListener a0) { kd.host.Host.listen(this, a0); }
}
