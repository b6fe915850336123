// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.form.chart;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public class ItemValue {
    private final String name;
    private final Number value;

    public ItemValue(String a0, BigDecimal a1) { this.name = a0; this.value = a1; }
    public ItemValue(String a0, Number a1, String a2) { this.name = a0; this.value = a1; }

    @Override
    public String toString() { return name + "=" + value; }
}
