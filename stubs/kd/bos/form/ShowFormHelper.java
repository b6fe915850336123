// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.form;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String a0, boolean a1) { return null; }
}
