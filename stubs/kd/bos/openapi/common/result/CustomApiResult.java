// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.openapi.common.result;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public class CustomApiResult<T> {
    private Object fStatus;
    private Object fMessage;
    private Object fErrorCode;
    private Object fData;
    public CustomApiResult() {}
    public boolean getStatus() { return Boolean.TRUE.equals(fStatus); }
    public String getErrorCode() { return (String) fErrorCode; }
    public String getMessage() { return (String) fMessage; }
    public Object getData() { return fData; }
    public void setData(Object a0) { this.fData = a0; kd.host.Host.call(this, "setData", a0); }
    public void setErrorCode(String a0) { this.fErrorCode = a0; kd.host.Host.call(this, "setErrorCode", a0); }
    public void setMessage(String a0) { this.fMessage = a0; kd.host.Host.call(this, "setMessage", a0); }
    public void setStatus(boolean a0) { this.fStatus = a0; kd.host.Host.call(this, "setStatus", a0); }
}
