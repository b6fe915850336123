// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.mvc.list;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListDataProvider {
    public ListDataProvider() {}
    public DynamicObjectCollection getData(int a0, int a1) { return null; }
}
