// Stand-in for the host platform (not the real platform): a user's saved settings of a form.
package kd.bos.servicehelper.user;

import kd.host.Host;

public class UserConfigServiceHelper {
    public static void clearSetting(long userId, String key) {
        Host.print("[user config] clearSetting " + userId + " " + key);
    }
}
