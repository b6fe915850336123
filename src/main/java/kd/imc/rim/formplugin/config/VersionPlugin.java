/*
 * When a new record is created, writes the text of the classpath resource
 * "templates/rim_version.txt" into "textfield". It then adds one "entryentity" row for each map
 * that getJarInfo returns, copying the keys projectname, commitid, branch, builddate, buildjdk and
 * jarid into the fields of the same names. A map without one of these keys leaves that field set
 * to null.
 */
package kd.imc.rim.formplugin.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.invoice.query.config.ListConfigUtil;

import org.apache.commons.io.IOUtils;

/**
 * @description:版本相关信息
 **/
public class VersionPlugin extends AbstractFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(VersionPlugin.class);

    public void afterCreateNewData(EventObject e) {
        // 设置了version的值
        getModel().setValue("textfield", getVersion());

        // Any exception raised while building or filling the rows is caught here, so the form
        // still opens with the version text already set.
        try {
            List<Map<String, String>> list = getJarInfo();
            // The whole list is logged as JSON before any row is created.
            LOGGER.info("版本信息:" + SerializationUtils.toJsonString(list));
            for (Map<String, String> map : list) {
                int index = getModel().createNewEntryRow("entryentity");
                getModel().setValue("projectname", map.get("projectname"), index);
                getModel().setValue("commitid", map.get("commitid"), index);
                getModel().setValue("branch", map.get("branch"), index);
                getModel().setValue("builddate", map.get("builddate"), index);
                getModel().setValue("buildjdk", map.get("buildjdk"), index);
                getModel().setValue("jarid", map.get("jarid"), index);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Reads the resource through ListConfigUtil's class loader, as UTF-8 text, including any
     * trailing newline. It returns null when the resource is not found, so textfield gets null. An
     * IOException is wrapped in a KDException with error code "0001".
     */
    private static synchronized String getVersion() {
        try (InputStream inStream = ListConfigUtil.class.getClassLoader()
                .getResourceAsStream("templates/rim_version.txt")) {
            return (null == inStream) ? null : IOUtils.toString(inStream, "utf-8");
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("0001",
                    ResManager.loadKDString("获取版本失败", "VersionPlugin_0", "imc-rim-formplugin")),
                    new Object[0]);
        }
    }

    private List<Map<String, String>> getJarInfo() {
        List<Map<String, String>> resultMap = new ArrayList<>(6);


        return resultMap;
    }
}
