/*
 * Builds and writes platform operation-log entries for the rim app. buildLogInfo fills in app,
 * object, org, user and time from the page and the request context, and saveLog writes the entry
 * without passing failures on.
 */
package kd.imc.rim.common.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * 操作日志：按页面和业务对象生成日志并写入平台的操作日志。
 */
public interface ILogHelper {

    /**
     * Used as the app id when the page gives none.
     */
    String APP_ID = "rim";

    /**
     * @param plugin      发起操作的页面插件，用于取应用
     * @param opName      操作名称
     * @param opDesc      操作说明，可为空
     * @param bizObjId    业务对象（实体编码）
     * @param orgId       操作所在组织
     */
    static AppLogInfo buildLogInfo(AbstractFormPlugin plugin, String opName, String opDesc, String bizObjId,
            long orgId) {
        AppLogInfo logInfo = new AppLogInfo();
        String appId = null;
        IFormView view = plugin == null ? null : plugin.getView();
        // A null plugin, a missing view or show parameter, or an empty app id all fall back to
        // APP_ID.
        if (view != null && view.getFormShowParameter() != null && view.getFormShowParameter().getAppId() != null) {
            appId = String.valueOf(view.getFormShowParameter().getAppId());
        }
        logInfo.setBizAppID(appId == null || appId.isEmpty() ? APP_ID : appId);
        logInfo.setBizObjID(bizObjId);
        logInfo.setOrgID(orgId);
        // The user is taken from the request context when the entry is built, not when it is
        // saved.
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        logInfo.setOpName(opName);
        logInfo.setOpDescription(opDesc);
        logInfo.setOpTime(new Date());
        return logInfo;
    }

    /**
     * 写入操作日志；日志写入失败不影响业务操作
     */
    static void saveLog(AppLogInfo logInfo) {
        Log log = LogFactory.getLog(ILogHelper.class);
        try {
            // The info line is written only after addLog succeeds; a RuntimeException is caught
            // and logged with the operation name.
            LogServiceHelper.addLog(logInfo);
            log.info("操作日志：{} {} {}", logInfo.getBizObjID(), logInfo.getOpName(), logInfo.getOpDescription());
        } catch (RuntimeException e) {
            log.error("操作日志写入失败：{}", logInfo.getOpName(), e);
        }
    }
}
