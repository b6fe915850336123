// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.metadata.form.control;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.upload.UploadOption;

public class BarItemAp {
    private Object fUploadable;
    private Object fUploadConfig;
    private Object fOperationStyle;
    private Object fOperationKey;
    private Object fName;
    private Object fKey;
    public BarItemAp() {}
    public Map<String, Object> createControl() { return null; }
    public List<DropdownItem> getDropdownItems() { return null; }
    public String getKey() { return (String) fKey; }
    public void setKey(String a0) { this.fKey = a0; kd.host.Host.call(this, "setKey", a0); }
    public void setName(LocaleString a0) { this.fName = a0; kd.host.Host.call(this, "setName", a0); }
    public void setOperationKey(String a0) { this.fOperationKey = a0; kd.host.Host.call(this, "setOperationKey", a0); }
    public void setOperationStyle(int a0) { this.fOperationStyle = a0; kd.host.Host.call(this, "setOperationStyle", a0); }
    public void setUploadConfig(UploadOption a0) { this.fUploadConfig = a0; kd.host.Host.call(this, "setUploadConfig", a0); }
    public void setUploadable(Boolean a0) { this.fUploadable = a0; kd.host.Host.call(this, "setUploadable", a0); }
}
