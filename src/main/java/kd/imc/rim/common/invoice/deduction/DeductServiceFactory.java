/*
 * Picks the deduction service for a channel code. A blank code gives null, and the new e-tax
 * channel gets its own subclass. Every other code gets a generic service bound to that code. The
 * recorded-handle variant accepts only the new e-tax and LeQi codes and returns null for the rest.
 */
package kd.imc.rim.common.invoice.deduction;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;

/**
 * 按抵扣通道取抵扣服务
 */
public class DeductServiceFactory {

    /**
     * 未配置通道时为 null；通道 4 为电子税局新平台服务，其余通道按通道号请求平台
     */
    public static DeductService newInstanceForDeduct(String dkType, Long orgId) {
        if (StringUtils.isBlank(dkType)) {
            return null;
        }
        if (DeductionConstant.DK_TYPE_NEW_ETAX.equals(dkType)) {
            // A null org is passed on as 0, so the new e-tax service always receives a number.
            return new NewEtaxDeductService(orgId == null ? 0L : orgId);
        }
        return new DeductService(dkType, orgId);
    }

    /**
     * 入账和历史统计只支持电子税局新平台（4）和乐企（5），其余通道为 null
     */
    public static DeductService newInstanceForRecordedHandle(String dkType) {
        if (DeductionConstant.DK_TYPE_NEW_ETAX.equals(dkType) || DeductionConstant.DK_TYPE_LEQI.equals(dkType)) {
            return newInstanceForDeduct(dkType, null);
        }
        return null;
    }
}
