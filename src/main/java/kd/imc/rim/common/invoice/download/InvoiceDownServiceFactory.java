/*
 * Picks the download service for a tax number from its configured channel and returns null for any
 * channel other than platform channel 4, so callers must check for null. Both re-request methods
 * return the same channel-4 implementation.
 */
package kd.imc.rim.common.invoice.download;

import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.download.impl.NewEtaxInputOutInvoiceApplyServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewEtaxTaxperiodInvoiceDownServiceImpl;

/**
 * 按收票通道取下载服务；只有电子税局新平台（4）支持，其余通道为 null
 */
public class InvoiceDownServiceFactory {

    /**
     * 进、销项全量下载的重新申请
     */
    public static InputOutInvoiceApplyService newInstanceForApply(String taxNo) {
        return DeductionConstant.DK_TYPE_NEW_ETAX.equals(DeductionConstant.getDownDkType(taxNo)) ? new NewEtaxInputOutInvoiceApplyServiceImpl() : null;
    }

    /**
     * head 表头、taxperiod 当期勾选状态（按抵扣通道），risk 风险发票（按收票通道）
     */
    public static InvoiceDownService newInstanceForDown(String downType, String taxNo) {
        // Risk downloads go by the receiving channel (getDownDkType); head and taxperiod go by the
        // deduction channel (getDkType). A tax number can therefore get a risk service but no head
        // service, or the reverse.
        String dkType = "risk".equals(downType) ? DeductionConstant.getDownDkType(taxNo) : DeductionConstant.getDkType(taxNo);
        if (!DeductionConstant.DK_TYPE_NEW_ETAX.equals(dkType)) {
            return null;
        }
        // "taxperiod" gets its own subclass; "head", "risk" and any other value get the base
        // InvoiceDownService with that downType.
        return "taxperiod".equals(downType) ? new NewEtaxTaxperiodInvoiceDownServiceImpl() : new InvoiceDownService(downType);
    }

    /**
     * 初始化全量下载（inout 6）的重新申请
     */
    public static InputOutInvoiceApplyService newInstanceForInitApply(String taxNo) {
        return DeductionConstant.DK_TYPE_NEW_ETAX.equals(DeductionConstant.getDownDkType(taxNo)) ? new NewEtaxInputOutInvoiceApplyServiceImpl() : null;
    }
}
