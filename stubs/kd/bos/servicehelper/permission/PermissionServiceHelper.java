// Stand-in for the host platform (not the real platform): permissions are granted; admin users are the bos_user rows
// with isadmin set.
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.host.Host;

public class PermissionServiceHelper {
    public static int checkPermission(long userId, long orgId, String appId, String entity, String permItem) {
        return 1;
    }

    public static QFilter getDataPermission(Long userId, String appId, String entity) {
        return null;
    }

    public static boolean isAdminUser(long userId) {
        DynamicObject user = Host.STORE.get("bos_user", userId);
        return user != null && user.getBoolean("isadmin");
    }

    public static boolean isSuperUser(long userId) {
        return isAdminUser(userId);
    }

    /** the orgs in which the user holds the permission item of the entity: all of them (permissions are granted) */
    public static kd.bos.permission.api.HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId,
            String entityNum, String permItemId) {
        return new kd.bos.permission.api.HasPermOrgResult();
    }
}
