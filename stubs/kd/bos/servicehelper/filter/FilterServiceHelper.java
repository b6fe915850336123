// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.servicehelper.filter;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.entity.filter.FilterScheme;

public class FilterServiceHelper {
    public static FilterScheme getDefaultScheme(String a0) { return null; }
}
