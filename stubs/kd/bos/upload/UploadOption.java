// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.upload;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public class UploadOption {
    private Object fLimitSize;
    public UploadOption() {}
    public void setLimitSize(int a0) { this.fLimitSize = a0; kd.host.Host.call(this, "setLimitSize", a0); }
}
