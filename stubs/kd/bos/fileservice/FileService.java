// Stand-in for the host platform (not the real platform): the attachment file service, kept in the host file folder.
package kd.bos.fileservice;

import java.io.InputStream;

import kd.host.Host;
import kd.host.HostFiles;

public class FileService {
    public void delete(String url) {
        HostFiles.delete(url);
        Host.print("[file service] deleted " + url);
    }

    public boolean exists(String url) {
        return HostFiles.exists(url);
    }

    public FileServiceExt getFileServiceExt() {
        return new FileServiceExt();
    }

    public InputStream getInputStream(String url) {
        return HostFiles.open(url);
    }

    /** keeps the stream under the path and returns it */
    public String upload(String path, InputStream in) {
        String url = HostFiles.put(path, in);
        Host.print("[file service] uploaded " + url);
        return url;
    }

    /** keeps the item's content under its path and returns the path */
    public String upload(FileItem item) {
        String url = HostFiles.put(item.getPath(), item.getInputStream());
        Host.print("[file service] uploaded " + url + " (" + item.getFileName() + ")");
        return url;
    }
}
