// Stand-in for the host platform (not the real platform): the rows of a query, held in memory.
package kd.bos.algo;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Rows are DynamicObject here; the platform's DataSet yields Row objects.
 */
public class DataSet implements AutoCloseable, Iterable<DynamicObject> {
    private final DynamicObjectCollection rows;

    public DataSet(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    public DynamicObjectCollection rows() {
        return rows;
    }

    @Override
    public Iterator<DynamicObject> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
        // nothing to release
    }
}
