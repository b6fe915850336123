// Stand-in for the outside servers (not the real ones): a url setting kept in a scenario's data as the text
// "$server.url" (e.g. an invsm_param_configuration value that code reads without a fallback) reads as the url of
// the outside-server replacement once it has started on its free port.
package kd.host.servers;

import kd.bos.dataentity.entity.DynamicObject;
import kd.host.Host;
import kd.host.OutsideServer;

public final class StoredUrls {
    private StoredUrls() {
    }

    /** called by Servers.start after the server has started */
    public static void fill() {
        for (String entity : Host.STORE.entities()) {
            for (DynamicObject row : Host.STORE.table(entity).values()) {
                row.values().replaceAll((k, v) -> "$server.url".equals(v) ? OutsideServer.url() : v);
            }
        }
    }
}
