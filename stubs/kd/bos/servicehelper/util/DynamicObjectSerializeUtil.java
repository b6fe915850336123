// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.servicehelper.util;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.entity.MainEntityType;

public class DynamicObjectSerializeUtil {
    public static Object[] deserialize(String a0, MainEntityType a1) { return null; }
}
