// Stand-in for the host platform (not the real platform): the file service and temp files, kept in a temporary folder.
package kd.host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HostFiles {
    private static final Map<String, Path> FILES = new LinkedHashMap<>();
    private static Path dir;
    private static int seq;

    private HostFiles() {
    }

    /** a new run starts with no files, numbered from 1 again */
    static void clear() {
        FILES.clear();
        seq = 0;
    }

    private static Path dir() {
        try {
            if (dir == null) {
                dir = Files.createTempDirectory("host-files");
            }
            return dir;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** keeps the bytes under the url and returns it */
    public static String put(String url, byte[] bytes) {
        try {
            Path p = dir().resolve("f" + (++seq) + "-" + Paths.get(url.replaceAll("[?&=:]", "_")).getFileName());
            Files.write(p, bytes);
            FILES.put(url, p);
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String put(String url, InputStream in) {
        try {
            return put(url, org.apache.commons.io.IOUtils.toByteArray(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** a new url for a file of this name */
    public static String newUrl(String folder, String name) {
        return folder + "/" + (seq + 1) + "/" + name;
    }

    public static boolean exists(String url) {
        return FILES.containsKey(strip(url));
    }

    public static byte[] bytes(String url) {
        Path p = FILES.get(strip(url));
        if (p == null) {
            return null;
        }
        try {
            return Files.readAllBytes(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static InputStream open(String url) {
        byte[] b = bytes(url);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    public static Path path(String url) {
        return FILES.get(strip(url));
    }

    public static boolean delete(String url) {
        return FILES.remove(strip(url)) != null;
    }

    public static Map<String, Path> all() {
        return FILES;
    }

    private static String strip(String url) {
        if (url == null) {
            return null;
        }
        if (FILES.containsKey(url)) {
            return url;
        }
        for (String k : FILES.keySet()) {
            if (url.endsWith(k) || url.endsWith("path=" + k) || url.contains("id=" + k)) {
                return k;
            }
        }
        return url;
    }
}
