package kd.imc.rim.common.utils;

/**
 * 发票展示相关配置
 */
public class InvoiceConfigUtils {

    /**
     * 票夹列表是否显示发票信息列：rim_fpzs.show_invoice_info 为 0 时不显示，默认显示
     */
    public static boolean showInvoiceInfo() {
        return !"0".equals(ImcConfigUtil.getValue("rim_fpzs", "show_invoice_info", "1").trim());
    }
}
