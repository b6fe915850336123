// Stand-in for the host platform (not the real platform): the arguments of a platform event.
package kd.bos.form.control.events;

import java.util.*;

public class BeforeUploadEvent extends EventObject {
    private List<Map<String, Object>> attachInfos;
    public BeforeUploadEvent(Object source, List<Map<String, Object>> attachInfos) {
        super(source == null ? "" : source);
        this.attachInfos = attachInfos;
    }
    public List<Map<String, Object>> getAttachInfos() { return attachInfos; }
    public void setAttachInfos(List<Map<String, Object>> attachInfos) { this.attachInfos = attachInfos; }
}
