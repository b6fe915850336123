// Stand-in for the host platform (not the real platform): joins two filters with "and".
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterUtil {
    public static QFilter combineFilter(QFilter a, QFilter b) {
        if (a == null) {
            return b;
        }
        return b == null ? a : a.copy().and(b.copy());
    }
}
