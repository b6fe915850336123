// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.form.field.events;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent a0);
}
