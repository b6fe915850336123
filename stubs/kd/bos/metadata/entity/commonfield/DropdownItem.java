// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.metadata.entity.commonfield;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public class DropdownItem {
    private Object fIsSwitch;
    public DropdownItem(String a0, String a1, String a2, String a3, String a4) {}
    public void setIsSwitch(boolean a0) { this.fIsSwitch = a0; kd.host.Host.call(this, "setIsSwitch", a0); }
}
