// Stand-in for the host platform (not the real platform): an entity's type, with the properties seen in the store.
package kd.bos.entity;

import kd.host.Host;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return Host.STORE.type(entity);
    }
}
