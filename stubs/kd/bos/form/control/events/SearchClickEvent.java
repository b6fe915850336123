// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.form.control.events;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.entity.datamodel.IFilterModel;

public class SearchClickEvent {
    public Map<String, List<Object>> getCurrentCommonFilter() { return null; }
    public IFilterModel getFilterModel() { return null; }
    public Map<String, List<Map<String, List<Object>>>> getFilterValues() { return null; }
}
