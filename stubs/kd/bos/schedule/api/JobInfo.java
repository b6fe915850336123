// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.schedule.api;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public class JobInfo {
    private Object fTaskClassname;
    private Object fRunByUserId;
    private Object fParams;
    private Object fName;
    private Object fJobType;
    private Object fId;
    private Object fAppId;
    public JobInfo() {}
    public void setAppId(Object a0) { this.fAppId = a0; kd.host.Host.call(this, "setAppId", a0); }
    public void setId(String a0) { this.fId = a0; kd.host.Host.call(this, "setId", a0); }
    public void setJobType(JobType a0) { this.fJobType = a0; kd.host.Host.call(this, "setJobType", a0); }
    public void setName(String a0) { this.fName = a0; kd.host.Host.call(this, "setName", a0); }
    public void setParams(Map<String, Object> a0) { this.fParams = a0; kd.host.Host.call(this, "setParams", a0); }
    public void setRunByUserId(long a0) { this.fRunByUserId = a0; kd.host.Host.call(this, "setRunByUserId", a0); }
    public void setTaskClassname(String a0) { this.fTaskClassname = a0; kd.host.Host.call(this, "setTaskClassname", a0); }
}
