// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.openapi.common.custom.annotation;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface ApiModel {
}
