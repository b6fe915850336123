// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.schedule.form;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

public class JobFormInfo {
    private Object fTimeout;
    private Object fCloseCallBack;
    private Object fClickClassName;
    private Object fCanBackground;
    public JobFormInfo(JobInfo a0) {}
    public void setCanBackground(boolean a0) { this.fCanBackground = a0; kd.host.Host.call(this, "setCanBackground", a0); }
    public void setClickClassName(String a0) { this.fClickClassName = a0; kd.host.Host.call(this, "setClickClassName", a0); }
    public void setCloseCallBack(CloseCallBack a0) { this.fCloseCallBack = a0; kd.host.Host.call(this, "setCloseCallBack", a0); }
    public void setTimeout(int a0) { this.fTimeout = a0; kd.host.Host.call(this, "setTimeout", a0); }
}
