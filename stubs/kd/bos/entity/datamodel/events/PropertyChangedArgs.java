// Stand-in for the host platform (not the real platform): the arguments of a platform event.
package kd.bos.entity.datamodel.events;

import java.util.*;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs {
    private IDataEntityProperty property;
    private ChangeData[] changeSet;
    public PropertyChangedArgs(IDataEntityProperty property, ChangeData[] changeSet) {
        this.property = property;
        this.changeSet = changeSet;
    }
    public IDataEntityProperty getProperty() { return property; }
    public void setProperty(IDataEntityProperty property) { this.property = property; }
    public ChangeData[] getChangeSet() { return changeSet; }
    public void setChangeSet(ChangeData[] changeSet) { this.changeSet = changeSet; }
}
