// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.entity.filter;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public class FilterField {
    public Map<String, Object> createFilterColumn(boolean a0) { return null; }
}
