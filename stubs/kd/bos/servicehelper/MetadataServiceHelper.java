// Stand-in for the host platform (not the real platform): an entity's type, with the properties seen in the store.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.host.Host;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entity) {
        return Host.STORE.type(entity);
    }
}
