// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.service;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public enum ResultCodeEnum {
    LIST_FAILED_APPID_NULL, SUCCESS;
    public String getCode() { return null; }
    public String getMessage() { return null; }
}
