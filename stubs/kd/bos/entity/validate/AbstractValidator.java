// Stand-in for the host platform (not the real platform): the base of operation validators; messages are printed and
// the rows with an error are left out of the operation.
package kd.bos.entity.validate;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.Option;
import kd.host.Host;

public class AbstractValidator {
    public ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    public String entityKey;
    private String operateKey;
    private Option option = new Option();
    private final Map<Object, String> errors = new LinkedHashMap<>();

    public void setContext(String entityKey, String operateKey, ExtendedDataEntity[] rows, Option option) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.dataEntities = rows;
        this.option = option;
    }

    public Map<Object, String> errors() {
        return errors;
    }

    public void addErrorMessage(ExtendedDataEntity row, String msg) {
        errors.put(row.getDataEntity().getPkValue(), msg);
        Host.print("[validator] error #" + row.getDataEntity().getPkValue() + " " + msg);
    }

    public void addFatalErrorMessage(ExtendedDataEntity row, String msg) {
        addErrorMessage(row, msg);
    }

    public void addMessage(ExtendedDataEntity row, String msg) {
        // an error for that row, as addErrorMessage is
        errors.put(row.getDataEntity().getPkValue(), msg);
        Host.print("[validator] message #" + row.getDataEntity().getPkValue() + " " + msg);
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public Object getOperateKey() {
        return operateKey;
    }

    public Object getOperateType() {
        return operateKey;
    }

    public Option getOption() {
        return option;
    }

    public void initialize() {
    }

    public void initializeConfiguration() {
    }

    public void validate() {
    }
}
