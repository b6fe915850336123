// Stand-in for the host platform (not the real platform): the arguments of a platform event.
package kd.bos.form.events;

import java.util.*;
import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends EventObject {
    private String callBackId;
    private MessageBoxResult result;
    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
        super(source == null ? "" : source);
        this.callBackId = callBackId;
        this.result = result;
    }
    public String getCallBackId() { return callBackId; }
    public void setCallBackId(String callBackId) { this.callBackId = callBackId; }
    public MessageBoxResult getResult() { return result; }
    public void setResult(MessageBoxResult result) { this.result = result; }
}
