// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.service.upgrade;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public class UpgradeResult {
    private Object fSuccess;
    private Object fLog;
    private Object fErrorInfo;
    private Object fEl;
    public UpgradeResult() {}
    public void setEl(String a0) { this.fEl = a0; kd.host.Host.call(this, "setEl", a0); }
    public void setErrorInfo(String a0) { this.fErrorInfo = a0; kd.host.Host.call(this, "setErrorInfo", a0); }
    public void setLog(String a0) { this.fLog = a0; kd.host.Host.call(this, "setLog", a0); }
    public void setSuccess(boolean a0) { this.fSuccess = a0; kd.host.Host.call(this, "setSuccess", a0); }
}
