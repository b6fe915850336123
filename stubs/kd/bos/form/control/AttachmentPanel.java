// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.form.control;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public class AttachmentPanel extends kd.bos.form.control.Control {
    /** the files uploaded into the panel (name, url, size), filled by the runner's "upload" event */
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public List<Map<String, Object>> getAttachmentData() { return attachments; }
}
