// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.entity.api;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public class ApiResult {
    private Object fSuccess;
    private Object fMessage;
    private Object fErrorCode;
    private Object fData;
    public ApiResult() {}
    public static ApiResult fail(String message, String errorCode) { ApiResult r = new ApiResult(); r.setSuccess(false); r.setMessage(message); r.setErrorCode(errorCode); return r; }
    public static ApiResult success(Object data) { ApiResult r = new ApiResult(); r.setSuccess(true); r.setData(data); r.setErrorCode("0"); return r; }
    public boolean getSuccess() { return Boolean.TRUE.equals(fSuccess); }
    public Object getData() { return (Object) fData; }
    public Object getErrorCode() { return (Object) fErrorCode; }
    public String getMessage() { return (String) fMessage; }
    public void setData(Object a0) { this.fData = a0; kd.host.Host.call(this, "setData", a0); }
    public void setErrorCode(String a0) { this.fErrorCode = a0; kd.host.Host.call(this, "setErrorCode", a0); }
    public void setMessage(String a0) { this.fMessage = a0; kd.host.Host.call(this, "setMessage", a0); }
    public void setSuccess(boolean a0) { this.fSuccess = a0; kd.host.Host.call(this, "setSuccess", a0); }
}
