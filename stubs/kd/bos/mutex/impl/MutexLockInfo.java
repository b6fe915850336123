// Stand-in for the host platform (not the real platform): what a data lock is asked for.
package kd.bos.mutex.impl;

public class MutexLockInfo {
    private String dataObjId;
    private String dataObjNumber;
    private String entityNumber;
    private String groupId;
    private String operationKey;

    public String getDataObjId() {
        return dataObjId;
    }

    public void setDataObjId(String dataObjId) {
        this.dataObjId = dataObjId;
    }

    public String getDataObjNumber() {
        return dataObjNumber;
    }

    public void setDataObjNumber(String dataObjNumber) {
        this.dataObjNumber = dataObjNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }
}
