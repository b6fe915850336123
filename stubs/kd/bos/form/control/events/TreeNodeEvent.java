// Stand-in for the host platform (not the real platform): the arguments of a platform event.
package kd.bos.form.control.events;

import java.util.*;

public class TreeNodeEvent extends EventObject {
    private Object nodeId;
    public TreeNodeEvent(Object source, Object nodeId) {
        super(source == null ? "" : source);
        this.nodeId = nodeId;
    }
    public Object getNodeId() { return nodeId; }
    public void setNodeId(Object nodeId) { this.nodeId = nodeId; }
}
