/*
 * Base class and factory for the actions on the invoice collection form. newInstance maps an
 * action key to a subclass bound to the calling plugin. Callers then invoke operate, and
 * closedCallBack when a child form closes; both are empty here and left for subclasses.
 * getCheckType returns true when the tax number's check type is 2 or the configured check
 * implementation is the LqCheckService class.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;

public class FpzsOperateService {
    /**
     * The form plugin whose view and parameters the service reads; subclasses such as
     * InvoiceListOperateService set it in their constructors.
     */
    protected AbstractFormPlugin plugin;
    private static final String LQCHECKSERIVCESTR = "kd.imc.rim.common.invoice.checknew.impl.LqCheckService";
    private static Log logger = LogFactory.getLog(FpzsOperateService.class);

    /**
     * An empty key, an unknown key and operate_multi_upload all give null, so callers must check
     * the result. Several keys share one service; e.g. pc_oversea_scanner and
     * operate_attach_scanner both build ScannerOperateService.
     */
    public static FpzsOperateService newInstance(AbstractFormPlugin plugin, String type) {
        if (StringUtils.isEmpty(type)) {
            return null;
        }
        switch (type) {
            case "operate_upload":
            case "pc_oversea_file_upload":
            // Both upload keys pass the same upload_file argument.
            return new InvoiceUploadOperateService(plugin, "upload_file");
            case "operate_multi_upload":
                return null;
            case "operate_attach_upload":
                return new AttachUploadOperateService(plugin);
            case "operate_qrcode":
            case "operate_attach_qrcode":
            case "pc_oversea_phone_upload":
                return new QrCodeOperateService(plugin);
            case "operate_enter":
                return new InvoiceEnterOperateService(plugin);
            case "pc_oversea_enter":
                return new OverseaInvoiceEnterOperateService(plugin);
            case "operate_scanner":
            case "pc_oversea_scanner":
                return new ScannerOperateService(plugin);
            case "operate_san_gun":
                return new ScanGunOperateService(plugin);
            case "operate_company_invoice":
            case "pc_oversea_company":
                // Overseas list keys reuse the domestic list type, so pc_oversea_company behaves
                // like operate_company_invoice.
                return new InvoiceListOperateService(plugin, "operate_company_invoice");
            case "operate_person_invoice":
            case "pc_oversea_person":
                return new InvoiceListOperateService(plugin, "operate_person_invoice");
            case "operate_attach_scanner":
                return new ScannerOperateService(plugin);
            case "operate_attach_person":
                return new AttachListOperateService(plugin);
            case "operate_supplier_invoice":
                return new InvoiceListOperateService(plugin, "operate_supplier_invoice");
        }
        return null;
    }

    public void operate() {
        // 子类重写
    }

    public void closedCallBack (ClosedCallBackEvent closedCallBackEvent){
        // 子类重写
    }

    /**
     * The tax number comes from the taxNo custom param. If that is empty it comes from the orgId
     * param, and an orgId of 0 falls back to the current request's org. With no custom params,
     * checkType stays 1 and only the config can make the result true.
     */
    public boolean getCheckType() {
        Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
        logger.info("PC端customParams：{}", customParams);

        String checkType = "1";
        if (customParams != null) {
            String taxNo = (String) customParams.get("taxNo");
            if (StringUtils.isEmpty(taxNo)) {
                long orgId = BigDecimalUtil.transDecimal(customParams.get("orgId")).longValue();
                if (orgId == 0) {
                    orgId = RequestContext.get().getOrgId();
                }
                taxNo = TenantUtils.getTaxNoByOrgId(orgId);
            }
            checkType = TenantUtils.getCheckTypeByTaxNo(taxNo);
        }
        // A configured implementation equal to LQCHECKSERIVCESTR makes the result true whatever
        // the tax number.
        String checkImplStr = RimConfigUtils.getConfig("rim_recog_check", "cimpl");
        return "2".equals(checkType) || LQCHECKSERIVCESTR.equals(checkImplStr);
    }
}
