// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.entity.report;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public class FilterItemInfo {
    private Object fValue;
    public String getPropName() { return null; }
    public Object getValue() { return (Object) fValue; }
    public void setValue(boolean a0) { this.fValue = a0; kd.host.Host.call(this, "setValue", a0); }
}
