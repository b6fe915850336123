// Stand-in for the host platform (not the real platform): loads data entities from the in-memory store (copies, saved back
// only through SaveServiceHelper).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.host.Host;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Host.STORE.type(entity));
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return load(entity, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject d : Host.STORE.select(entity, filters)) {
            out.add(d.copy());
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject d = Host.STORE.get(type.getName(), pk);
            if (d != null) {
                out.add(d.copy());
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(MainEntityType type, QFilter[] filters) {
        return loadFromCache(type.getName(), filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject d : Host.STORE.select(entity, filters)) {
            out.put(d.getPkValue(), d.copy());
        }
        return out;
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject d = Host.STORE.get(entity, pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk);
        return d == null ? null : d.copy();
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = Host.STORE.select(entity, filters);
        return found.isEmpty() ? null : found.get(0).copy();
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, selectProperties, filters);
    }

    public static void removeCache(MainEntityType type) {
        // nothing is cached apart from the store
    }
}
