// Stand-in for the host platform (not the real platform): the arguments of a platform event.
package kd.bos.form.events;

import java.util.*;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Holds an operation key and result; a null source becomes an empty string, unlike
 * java.util.EventObject, which throws.
 */
public class AfterDoOperationEventArgs extends EventObject {
    private String operateKey;
    private OperationResult operationResult;
    public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult) {
        super(source == null ? "" : source);
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }
    public String getOperateKey() { return operateKey; }
    public void setOperateKey(String operateKey) { this.operateKey = operateKey; }
    public OperationResult getOperationResult() { return operationResult; }
    public void setOperationResult(OperationResult operationResult) { this.operationResult = operationResult; }
}
