// Stand-in for the host platform (not the real platform): the arguments of a platform event.
package kd.bos.form.events;

import java.util.*;

public class ClosedCallBackEvent extends EventObject {
    private String actionId;
    private Object returnData;
    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source == null ? "" : source);
        this.actionId = actionId;
        this.returnData = returnData;
    }
    public String getActionId() { return actionId; }
    public void setActionId(String actionId) { this.actionId = actionId; }
    public Object getReturnData() { return returnData; }
    public void setReturnData(Object returnData) { this.returnData = returnData; }
}
