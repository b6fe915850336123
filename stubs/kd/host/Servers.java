// Stand-in for the outside servers (not the real ones): starts the local replacement a scenario asks for.
package kd.host;

import com.alibaba.fastjson.JSONObject;

public final class Servers {
    private Servers() {
    }

    static void start(JSONObject servers) {
        kd.host.servers.InvoiceCloudServer.register();
        kd.host.servers.IntakeCloudServer.register();
        kd.host.servers.TenantServer.register();
        kd.host.servers.TaxServer.register();
        kd.host.servers.InvoiceCheckServer.register();
        kd.host.servers.TaxPoolServer.register();
        kd.host.servers.BillMatchServer.register();
        kd.host.servers.InStockServer.register();
        kd.host.servers.MailServer.register();
        OutsideServer.start(servers);
        kd.host.servers.StoredUrls.fill();
        kd.host.servers.MessageCloudServer.register();
    }

    static void stop() {
        OutsideServer.stop();
    }
}
