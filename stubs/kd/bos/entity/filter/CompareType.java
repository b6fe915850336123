// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.entity.filter;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.dataentity.entity.LocaleString;

public class CompareType {
    private Object fName;
    private Object fId;
    public CompareType() {}
    /**
     * Setters also report each call to the host runner.
     */
    public void setId(String a0) { this.fId = a0; kd.host.Host.call(this, "setId", a0); }
    public void setName(LocaleString a0) { this.fName = a0; kd.host.Host.call(this, "setName", a0); }
}
