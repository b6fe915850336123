// Stand-in for the host platform (not the real platform): the arguments of a platform event.
package kd.bos.entity.plugin.args;

import java.util.*;
import kd.bos.dataentity.entity.DynamicObject;

public class EndOperationTransactionArgs {
    private String operationKey;
    private List<DynamicObject> dataEntities;
    public EndOperationTransactionArgs(String operationKey, List<DynamicObject> dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }
    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
    public List<DynamicObject> getDataEntities() { return dataEntities; }
    public void setDataEntities(List<DynamicObject> dataEntities) { this.dataEntities = dataEntities; }
}
