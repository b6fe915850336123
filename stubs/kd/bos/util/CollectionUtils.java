// Stand-in for the host platform (not the real platform): plain string and collection checks.
package kd.bos.util;

import java.util.List;

public class CollectionUtils {
    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
