// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.entity.list.column;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public class DynamicTextColumnDesc extends AbstractColumnDesc {
    public Object getFieldKey() { return getKey(); }
}
