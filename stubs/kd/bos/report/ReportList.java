// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.report;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends kd.bos.form.control.Control {
    public void addHyperClickListener(HyperLinkClickListener a0) { kd.host.Host.listen(this, a0); }
}
