// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.form.chart;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public class ItemValue {
    public ItemValue(String a0, BigDecimal a1) {}
    public ItemValue(String a0, Number a1, String a2) {}
}
