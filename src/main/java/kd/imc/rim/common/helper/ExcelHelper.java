/*
 * Loads Excel templates bundled on the classpath and offers them for download from a form through
 * a temporary file URL.
 */
package kd.imc.rim.common.helper;

import java.io.IOException;
import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.CommonUtils;

/**
 * Excel 模板：随程序发布在类路径 目录/文件名 下的模板文件
 */
public class ExcelHelper {

    private static final Log LOGGER = LogFactory.getLog(ExcelHelper.class);

    private ExcelHelper() {
    }

    /**
     * 模板文件的内容，没有该模板时为 null；调用方负责关闭
     */
    public static InputStream getTemplate(String dir, String fileName) {
        // Dir "tpl" with "a.xlsx" gives "tpl/a.xlsx"; a null or empty dir gives the file name
        // alone.
        String path = (dir == null || dir.isEmpty() ? "" : dir + "/") + fileName;
        return ExcelHelper.class.getClassLoader().getResourceAsStream(path);
    }

    /**
     * 把模板存为临时文件并在页面打开下载；模板不存在时提示
     */
    public static void downloadTemplate(AbstractFormPlugin plugin, String dir, String fileName) {
        // try-with-resources closes the stream once the temporary file has been saved, including
        // on the not-found path.
        try (InputStream in = getTemplate(dir, fileName)) {
            if (in == null) {
                plugin.getView().showErrorNotification(String.format(
                        ResManager.loadKDString("模板文件%s不存在。", "ExcelHelper_0", "imc-rim-common"), fileName));
                return;
            }
            // The temporary file lives for CommonUtils.getTempFileMaxTimeout.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in,
                    CommonUtils.getTempFileMaxTimeout());
            plugin.getView().openUrl(url);
        } catch (IOException e) {
            LOGGER.error("模板下载失败：" + fileName, e);
            plugin.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("模板文件%s读取失败。", "ExcelHelper_1", "imc-rim-common"), fileName));
        }
    }
}
