// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.entity;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public class BadgeInfo {
    private Object fOverflowCount;
    private Object fOffset;
    private Object fDot;
    private Object fCount;
    public BadgeInfo() {}
    public void setCount(int a0) { this.fCount = a0; kd.host.Host.call(this, "setCount", a0); }
    public void setDot(boolean a0) { this.fDot = a0; kd.host.Host.call(this, "setDot", a0); }
    public void setOffset(String[] a0) { this.fOffset = a0; kd.host.Host.call(this, "setOffset", a0); }
    public void setOverflowCount(int a0) { this.fOverflowCount = a0; kd.host.Host.call(this, "setOverflowCount", a0); }
}
