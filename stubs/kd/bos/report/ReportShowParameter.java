// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.report;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.bill.OpenStyle;
import kd.bos.form.CloseCallBack;

public class ReportShowParameter extends kd.bos.form.FormShowParameter {
    public ReportShowParameter() {}
}
