// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.entity.report;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public class ReportQueryParam {
    private Object fSortInfo;
    public Filter getFilter() { return null; }
    public void setSortInfo(String a0) { this.fSortInfo = a0; kd.host.Host.call(this, "setSortInfo", a0); }
}
