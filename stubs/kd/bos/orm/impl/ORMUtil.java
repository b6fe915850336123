// Stand-in for the host platform (not the real platform): turns query rows into data entities.
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ORMUtil {
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet ds, String entity) {
        // Ignores entity; returns the data set's rows unconverted.
        return ds.rows();
    }
}
