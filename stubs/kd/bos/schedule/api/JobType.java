// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.schedule.api;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public enum JobType {
    REALTIME;
}
