/*
 * Applies the same license check as LicenseFormPlugin to report pages, after the base report
 * plugin's own preOpenForm handling.
 */
package kd.imc.rim.common.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 需要产品许可的报表插件基类：打开前校验许可，没有许可时报表不打开。
 */
public class LicenseReportPlugin extends AbstractReportFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseFormPlugin.checkLicense(e);
    }
}
