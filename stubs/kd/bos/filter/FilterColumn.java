// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.filter;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class FilterColumn {
    public OrmLocaleValue getCaption() { return null; }
    public List<Object> getDefaultValues() { return null; }
    public String getFieldName() { return null; }
}
