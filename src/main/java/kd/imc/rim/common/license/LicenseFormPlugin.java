/*
 * Stops forms of the rim app from opening unless the platform license service grants the app that
 * form. preOpenForm calls a shared static check, and the list and report plugins reuse that check
 * so all three behave the same.
 */
package kd.imc.rim.common.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 需要产品许可的表单插件基类：打开前向平台许可服务校验收票应用对该表单的许可，没有许可时表单不打开。
 */
public class LicenseFormPlugin extends AbstractFormPlugin {

    static final String APP_ID = "rim";
    private static final Log LOGGER = LogFactory.getLog(LicenseFormPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        checkLicense(e);
    }

    /**
     * 许可校验：表单编码取自打开参数；未取得许可时取消打开并给出提示。
     */
    static void checkLicense(PreOpenFormEventArgs e) {
        String formId = null;
        // The form id comes from the show parameter. Any other event source leaves it null, and a
        // null id is always refused.
        if (e.getSource() instanceof FormShowParameter) {
            formId = ((FormShowParameter) e.getSource()).getFormId();
        }
        if (formId != null && LicenseServiceHelper.checkByAppAndBizObj(APP_ID, formId)) {
            return;
        }
        LOGGER.warn("收票应用未取得表单{}的许可，表单不打开", formId);
        // Cancelling in preOpenForm stops the form from opening, and the message is shown instead.
        e.setCancel(true);
        e.setCancelMessage(ResManager.loadKDString("当前产品未获得发票云收票许可，无法使用该功能，请联系管理员购买或续期许可。",
                "LicenseFormPlugin_0", "imc-rim-common"));
    }
}
