package kd.imc.rim.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.constant.RimPermItemEnum;

/**
 * 收票的功能权限与组织权限
 */
public class PermissionUtils {
    private static final String RIM_APP_ID = "rim";
    /** 查看权限项 */
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";
    /** 业务单元组织视图 */
    private static final String ORG_VIEW_TYPE = "15";
    private static final String TEMP_FILE_PERM_PREFIX = "rim_tempfile_perm:";
    private static final int TEMP_FILE_PERM_TIMEOUT = 7200;

    /**
     * 当前用户在当前组织没有该权限项时抛出异常，按钮不再往下执行
     */
    public static void checkPermission(Object plugin, RimPermItemEnum permItem, String button) {
        IFormView view = ((AbstractFormPlugin) plugin).getView();
        RequestContext ctx = RequestContext.get();
        int result = PermissionServiceHelper.checkPermission(ctx.getCurrUserId(), ctx.getOrgId(), getAppId(view),
                String.valueOf(view.getEntityId()), String.valueOf(permItem.getPermId()));
        if (result != 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("无“%s”的操作权限，请联系管理员授权。",
                    "PermissionUtils_0", "imc-rim-common"), button));
        }
    }

    /**
     * 当前页面实体的查看权限所在的组织
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        return getAllPermOrgs(view, String.valueOf(view.getEntityId()), VIEW_PERM_ITEM);
    }

    public static HasPermOrgResult getAllPermOrgs(IFormView view, String entity, String permItem) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), ORG_VIEW_TYPE,
                getAppId(view), entity, permItem);
    }

    /**
     * 是否隐藏无权限的按钮：组织的系统参数 noperm_btn_hide
     */
    public static boolean genEnableNoPermBtnHide(long orgId) {
        return SysParamUtil.getSysParamByOrgId(orgId, "noperm_btn_hide");
    }

    public static void addTempFilePermission(String url, String entity, String permItem) {
        addTempFilePermission(url, entity, permItem, TEMP_FILE_PERM_TIMEOUT);
    }

    /**
     * 临时文件绑定实体与权限项：当前用户在当前组织有该权限时登记（有效期 timeout 秒），否则抛出异常
     */
    public static void addTempFilePermission(String url, String entity, String permItem, int timeout) {
        RequestContext ctx = RequestContext.get();
        int result = PermissionServiceHelper.checkPermission(ctx.getCurrUserId(), ctx.getOrgId(), RIM_APP_ID, entity,
                permItem);
        if (result != 1) {
            throw new KDBizException(ResManager.loadKDString("无权限下载该文件。", "PermissionUtils_1", "imc-rim-common"));
        }
        CacheHelper.put(TEMP_FILE_PERM_PREFIX + url, entity + ',' + permItem + ',' + ctx.getCurrUserId(),
                timeout > 0 ? timeout : TEMP_FILE_PERM_TIMEOUT);
    }

    private static String getAppId(IFormView view) {
        Object appId = view == null || view.getFormShowParameter() == null ? null : view.getFormShowParameter().getAppId();
        return appId == null || appId.toString().isEmpty() ? RIM_APP_ID : appId.toString();
    }
}
