// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.form.field;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends kd.bos.form.control.Control {
    public void addBeforeF7SelectListener(BeforeF7SelectListener a0) { kd.host.Host.listen(this, a0); }
}
