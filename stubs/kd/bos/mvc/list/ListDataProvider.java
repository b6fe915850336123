// Stand-in for the host platform (not the real platform): a list's data provider; it hands out the store rows of the list's
// entity that the host runner names.
package kd.bos.mvc.list;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListDataProvider {
    private String hostEntity;
    public ListDataProvider() {}
    /** the list entity whose rows getData hands out (set by the host runner) */
    public void setHostEntity(String entity) { this.hostEntity = entity; }
    /** rows start to start + limit - 1 of the entity, by id, as copies; null when no entity is named */
    public DynamicObjectCollection getData(int a0, int a1) {
        if (hostEntity == null) {
            return null;
        }
        DynamicObjectCollection all = kd.host.Host.STORE.query(hostEntity, "*", null, "id", -1);
        int from = Math.min(Math.max(a0, 0), all.size());
        int to = a1 < 0 ? all.size() : Math.min(from + a1, all.size());
        return new DynamicObjectCollection(all.getRowType(), null, new ArrayList<>(all.subList(from, to)));
    }
}
