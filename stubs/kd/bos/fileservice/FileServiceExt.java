// Stand-in for the host platform (not the real platform): the file service's real paths.
package kd.bos.fileservice;

import java.nio.file.Path;

import kd.host.HostFiles;

public class FileServiceExt {
    public String getRealPath(String url) {
        Path p = HostFiles.path(url);
        return p == null ? url : url;
    }

    /** the attachment's content as stored; the stand-in keeps files unencrypted, so the stream is returned as it is */
    public java.io.InputStream getDecryptedStream(java.io.InputStream in) {
        return in;
    }
}
