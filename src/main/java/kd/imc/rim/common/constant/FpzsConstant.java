/*
 * Reads the switch that shows only the PDF in the invoice helper; a missing setting defaults to
 * "0", so the switch is off unless it is set to "1".
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * 发票助手相关常量。
 */
public class FpzsConstant {

    private FpzsConstant() {
    }

    /**
     * 发票有 PDF 时是否只展示 PDF：rim_fpzs.show_pdf 为 1
     */
    public static boolean isShowPdf() {
        return "1".equals(ImcConfigUtil.getValue("rim_fpzs", "show_pdf", "0"));
    }
}
