// Stand-in for the host platform (not the real platform): plain string and collection checks.
package kd.bos.entity.plugin.support.util;

public class CollectionUtils {
    public static boolean isEmpty(Object c) {
        return kd.bos.dataentity.utils.ObjectUtils.isEmpty(c);
    }
}
