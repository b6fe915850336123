// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.list;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchCancelListener;
import kd.bos.form.control.events.MobileSearchTextChangeListener;

public class MobileSearch extends kd.bos.form.control.Control {
    public void addMobileSearchCancelListener(MobileSearchCancelListener a0) { kd.host.Host.listen(this, a0); }
    public void addMobileSearchTextChangeListener(MobileSearchTextChangeListener a0) { kd.host.Host.listen(this, a0); }
}
