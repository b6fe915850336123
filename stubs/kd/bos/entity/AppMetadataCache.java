// Stand-in for the host platform (not the real platform): applications, read from the store's bos_app rows {number,
// name}; an application without a row is named by its id.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.host.Host;

public class AppMetadataCache {
    public static AppInfo getAppInfo(Object appId) {
        for (DynamicObject app : Host.STORE.table("bos_app").values()) {
            if (String.valueOf(appId).equals(app.getString("number"))) {
                return new AppInfo(app.getString("name"));
            }
        }
        return new AppInfo(String.valueOf(appId));
    }
}
