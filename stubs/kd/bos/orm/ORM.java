// Stand-in for the host platform (not the real platform): paged queries over the in-memory store.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.host.Host;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /**
     * Ignores algoKey; reads every row, then pages in memory, not in the database.
     */
    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int from, int length) {
        DynamicObjectCollection all = Host.STORE.query(entity, selectFields, filters, orderBy, -1);
        DynamicObjectCollection page = new DynamicObjectCollection(all.getRowType(), null);
        for (int i = Math.max(0, from); i < all.size() && page.size() < length; i++) {
            page.add(all.get(i));
        }
        return new DataSet(page);
    }
}
