// Stand-in for the host platform (not the real platform): saves data entities into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.host.Host;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs == null ? 0 : objs.length];
        for (int i = 0; i < pks.length; i++) {
            // an entry row is stored inside its top data entity
            DynamicObject top = objs[i];
            while (top.getParent() != null) {
                top = top.getParent();
            }
            Host.STORE.save(top);
            pks[i] = objs[i].getPkValue();
        }
        return pks;
    }

    public static Object[] update(DynamicObject... objs) {
        return save(objs);
    }

    public static Object[] saveOperate(String entity, DynamicObject[] objs) {
        return save(objs);
    }
}
