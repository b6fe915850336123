// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.form.control;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.entity.BadgeInfo;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;

public class Toolbar extends kd.bos.form.control.Control {
    public void addClickListener(ClickListener a0) { kd.host.Host.listen(this, a0); }
    public void addControls(List<Map<String, Object>> a0) { kd.host.Host.call(this, "addControls", a0); }
    public void addItemClickListener(Object a0) { kd.host.Host.listen(this, a0); }
    public void addUploadListener(UploadListener a0) { kd.host.Host.listen(this, a0); }
    public void setBadgeInfo(String a0, BadgeInfo a1) { kd.host.Host.call(this, "setBadgeInfo", a0, a1); }
}
