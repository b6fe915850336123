// Stand-in for the host platform (not the real platform): flat queries over the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.host.Host;

public class QueryServiceHelper {
    public static boolean exists(String entity, QFilter[] filters) {
        return !Host.STORE.select(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Host.STORE.get(entity, pk) != null;
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return Host.STORE.query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Host.STORE.query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return Host.STORE.query(entity, selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Host.STORE.query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject d : Host.STORE.query(entity, "id", filters, orderBy, top)) {
            pks.add(d.get("id"));
        }
        return pks;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, Object orderBy) {
        return new DataSet(Host.STORE.query(entity, selectFields, filters, orderBy == null ? null : orderBy.toString(), -1));
    }
}
