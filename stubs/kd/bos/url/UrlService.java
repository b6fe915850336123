// Stand-in for the host platform (not the real platform): the address the platform is reached at (setting "domain.url").
package kd.bos.url;

import kd.host.Host;

public class UrlService {
    public static String getDomainContextUrl() {
        Object url = Host.SETTINGS.get("domain.url");
        return url == null ? "http://127.0.0.1:8080/ierp" : url.toString();
    }
}
