/*
 * Applies the same license check as LicenseFormPlugin to list pages, after the base list plugin's
 * own preOpenForm handling.
 */
package kd.imc.rim.common.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 需要产品许可的列表插件基类：打开前校验许可，没有许可时列表不打开。
 */
public class LicenseListPlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseFormPlugin.checkLicense(e);
    }
}
