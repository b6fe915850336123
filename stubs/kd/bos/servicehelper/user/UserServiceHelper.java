// Stand-in for the host platform (not the real platform): users, read from the store's bos_user rows.
package kd.bos.servicehelper.user;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.host.Host;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static Map<String, Object> getUserInfoByID(long userId) {
        DynamicObject user = Host.STORE.get("bos_user", userId);
        Map<String, Object> info = new LinkedHashMap<>();
        if (user != null) {
            info.putAll(user.values());
        }
        return info;
    }
}
