// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.service;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public enum ResultCodeEnum {
    LIST_FAILED_APPID_NULL("1200", "appId不能为空"), SUCCESS("0000", "成功");
    private final String code;
    private final String message;
    ResultCodeEnum(String code, String message) { this.code = code; this.message = message; }
    public String getCode() { return code; }
    public String getMessage() { return message; }
}
