// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.list;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public interface IListView {
    ListSelectedRowCollection getCurrentListAllRowCollection();
    ListSelectedRowCollection getSelectedRows();
    void refresh();
}
