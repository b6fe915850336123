// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.form;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** a list of entity a0 to pick from (a lookup: the picked rows come back to the close callback), multi-select when a1 */
    public static ListShowParameter createShowListForm(String a0, boolean a1) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(a0);
        p.setMultiSelect(a1);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
