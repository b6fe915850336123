// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.form.control;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public class AttachmentPanel extends kd.bos.form.control.Control {
    public List<Map<String, Object>> getAttachmentData() { return null; }
}
