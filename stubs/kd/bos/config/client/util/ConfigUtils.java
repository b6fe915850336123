// Stand-in for the host platform (not the real platform): the deployment's configuration values, i.e. the host settings
// (a scenario's "settings", and "<server>.url" / "server.url" when its outside servers run).
package kd.bos.config.client.util;

import kd.host.Host;

public class ConfigUtils {
    public static String getConfigValue(String key) {
        Object value = Host.SETTINGS.get(key);
        return value == null ? null : value.toString();
    }
}
