// Stand-in for the host platform (not the real platform): temporary files with a download url, in the host file folder.
package kd.bos.cache;

import java.io.InputStream;

import kd.host.Host;
import kd.host.HostFiles;

public class TempFileCache {
    public InputStream getInputStream(String url) {
        return HostFiles.open(url);
    }

    public void remove(String url) {
        HostFiles.delete(url);
    }

    /**
     * The timeout is ignored here, so the file stays until removed.
     */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String url = HostFiles.put(HostFiles.newUrl("tempfile", name), in);
        Host.print("[temp file] saved " + url);
        return url;
    }
}
