// Stand-in for the host platform (not the real platform): deletes data entities from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.host.Host;

public class DeleteServiceHelper {
    public static int delete(Object entityType, Object[] pksOrFilters) {
        String entity = entityType instanceof MainEntityType ? ((MainEntityType) entityType).getName() : String.valueOf(entityType);
        int n = 0;
        if (pksOrFilters instanceof QFilter[]) {
            for (DynamicObject d : Host.STORE.select(entity, (QFilter[]) pksOrFilters)) {
                n += Host.STORE.delete(entity, d.getPkValue()) ? 1 : 0;
            }
            return n;
        }
        for (Object pk : pksOrFilters) {
            n += Host.STORE.delete(entity, pk) ? 1 : 0;
        }
        return n;
    }
}
