/*
 * Builds one zip from files staged under a private temporary directory. writeFile stages entries
 * under entries/, and zipDirectory packs them into a zip beside that folder. The two upload
 * methods zip on demand before sending the archive to the temp file cache or the attachment
 * service. The instance holds the directory until close deletes it, so it belongs in
 * try-with-resources. Staging more files after a zip exists does not change that zip unless
 * zipDirectory is called again.
 */
package kd.imc.rim.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.FileUploadUtils;

/**
 * 打包下载：文件先写入一个临时目录，再整体压成一个 zip，上传为临时文件或附件。用完 close 删除临时目录。
 */
public class ZipService implements AutoCloseable {

    private static final Log LOGGER = LogFactory.getLog(ZipService.class);

    /** 临时目录：entries 下放待压缩的文件，压好的 zip 放在它旁边 */
    private final Path workDir;
    private final Path entryDir;

    public ZipService() {
        try {
            // A failure to create the directories is rethrown unchecked, so no instance exists
            // without its working folders.
            workDir = Files.createTempDirectory("rim_zip_");
            entryDir = Files.createDirectories(workDir.resolve("entries"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 把流的内容写成压缩包中的一个文件；名称可带子目录（a/b.pdf），越出压缩包根目录的名称不写。同名文件覆盖。
     */
    public void writeFile(String fileName, InputStream in) {
        if (in == null || fileName == null || fileName.trim().isEmpty()) {
            return;
        }
        // After normalize, a name such as ../x.pdf resolves outside entries and is skipped, as are
        // names like . or a/.. that resolve to entries itself.
        Path target = entryDir.resolve(fileName).normalize();
        if (!target.startsWith(entryDir) || target.equals(entryDir)) {
            LOGGER.warn("压缩文件名不合法，跳过：{}", fileName);
            return;
        }
        try {
            // Parent folders are created for names with subdirectories; the caller's stream is
            // left open.
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 把已写入的全部文件（含子目录）压成名为 zipName 的压缩包，条目名为相对路径
     */
    public void zipDirectory(String zipName) {
        Path zip = zipPath(zipName);
        List<Path> files;
        try (Stream<Path> walk = Files.walk(entryDir)) {
            // Sorting gives a stable entry order; only regular files are kept, so empty folders do
            // not appear in the archive.
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // An existing zip of the same name is overwritten.
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zos = new ZipOutputStream(out)) {
            for (Path file : files) {
                // Backslashes become forward slashes so that entry names use the zip separator on
                // every platform.
                String entryName = entryDir.relativize(file).toString().replace('\\', '/');
                zos.putNextEntry(new ZipEntry(entryName));
                Files.copy(file, zos);
                zos.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 压缩包存为临时文件，返回下载地址；还没压缩时先压缩
     */
    public String uploadTempFile(String zipName, int timeoutSeconds) {
        Path zip = ensureZip(zipName);
        try (InputStream in = Files.newInputStream(zip)) {
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipName, in, timeoutSeconds);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 压缩包上传到附件服务（发票下载目录），返回文件地址；还没压缩时先压缩
     */
    public String uploadAttachment(String zipName) {
        Path zip = ensureZip(zipName);
        try (InputStream in = Files.newInputStream(zip)) {
            return FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("download") + zipName, zipName, in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        try (Stream<Path> walk = Files.walk(workDir)) {
            // Reverse order deletes children before their parents; an error stops the walk and is
            // only logged.
            for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.deleteIfExists(p);
            }
        } catch (IOException e) {
            LOGGER.warn("删除压缩临时目录失败：{}", workDir);
        }
    }

    private Path ensureZip(String zipName) {
        Path zip = zipPath(zipName);
        // The zip is built only when its file is missing, so an earlier zip is reused as is.
        if (!Files.exists(zip)) {
            zipDirectory(zipName);
        }
        return zip;
    }

    /** 压缩包放在工作目录下（不在 entries 中），名称只取文件名部分 */
    private Path zipPath(String zipName) {
        String name = zipName == null || zipName.trim().isEmpty() ? "download.zip" : zipName;
        // Only the part after the last slash is kept, so a/b/c.zip gives c.zip; a null or blank
        // name gives download.zip.
        return workDir.resolve(name.substring(name.lastIndexOf('/') + 1));
    }
}
