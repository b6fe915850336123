// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.form;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public interface IPageCache {
    String get(String a0);
    void put(String a0, String a1);
    void remove(String a0);
}
