/*
 * Removes leftover work directories in the system temp directory. delete lists top-level
 * directories whose names match the work-dir pattern, keeps those last modified before the
 * retention cutoff, removes each with deleteDir and logs how many were removed.
 */
package kd.imc.rim.common.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.CommonUtils;

/**
 * 本地临时文件清理：打包下载（rim_zip_）、压缩包导入（zip_import_）、OFD 解包（ofd+数字）在系统临时目录下建的工作目录，
 * 正常用完即删；节点中断时会留下。超过临时文件保留时长（rim_config.temp_file_timeout，默认一天）的删除。
 */
public class TempFileService {

    private static final Log LOGGER = LogFactory.getLog(TempFileService.class);

    /** 本产品在系统临时目录下建的工作目录名 */
    private static final Pattern WORK_DIR = Pattern.compile("(rim_zip_|zip_import_|ofd\\d).*");

    public TempFileService() {
    }

    public void delete() {
        File[] found = new File(System.getProperty("java.io.tmpdir")).listFiles(
                f -> f.isDirectory() && WORK_DIR.matcher(f.getName()).matches());
        if (found == null) {
            return;
        }
        // getTempFileMaxTimeout is taken as seconds; e.g. 86400 puts the cutoff one day before
        // now.
        long cutoff = System.currentTimeMillis() - CommonUtils.getTempFileMaxTimeout() * 1000L;
        int deleted = 0;
        for (File dir : found) {
            if (dir.lastModified() < cutoff && deleteDir(dir.toPath())) {
                deleted++;
            }
        }
        LOGGER.info("清除本地临时目录{}个", deleted);
    }

    private boolean deleteDir(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse path order puts every child before its parent, so files and subdirectories
            // are gone before the directory itself is deleted.
            List<Path> paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
            for (Path p : paths) {
                Files.deleteIfExists(p);
            }
            return true;
        } catch (IOException e) {
            LOGGER.error("删除本地临时目录失败：" + dir, e);
            return false;
        }
    }
}
