/*
 * Checks one invoice without saving it. It resolves the organisation and tax number to check
 * under, then delegates to InvoiceCollectService.check with its last argument false. The check
 * parameters and the returned error code are logged.
 */
package kd.imc.rim.common.service;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 只查验不保存：按组织的查验方式（发票云或乐企）查验一张发票，返回查验结果。
 */
public class SimplyCheckService {

    private static final Log LOGGER = LogFactory.getLog(SimplyCheckService.class);

    private SimplyCheckService() {
    }

    /**
     * @param orgId 查验组织，为空或不大于 0 时按税号找组织，再没有时为当前组织
     * @param taxNo 查验税号，为空（或文本 "null"）时为组织的税号
     * @return 成功（0000）时 data 为查验返回的发票数据
     */
    public static CheckResult checkInvoice(CheckParam checkParam, Long orgId, String taxNo) {
        if (checkParam == null) {
            return new CheckResult(ErrorType.PARAM_NULL.getCode(),
                    ResManager.loadKDString("查验参数不能为空", "SimplyCheckService_0", "imc-rim-common"), null);
        }
        // Blank input and the literal text null both count as no tax number; otherwise the value
        // is trimmed.
        String tax = StringUtils.isBlank(taxNo) || "null".equals(taxNo.trim()) ? null : taxNo.trim();
        long org = orgId == null ? 0L : orgId;
        // Orgs resolve in this order: a positive orgId, else the org found by tax number, else the
        // request's current org; e.g. a null orgId with a known tax number uses that tax number's
        // org.
        if (org <= 0 && tax != null) {
            Long found = TenantUtils.getOrgByNumberOrTaxNo(null, tax);
            org = found == null ? 0L : found;
        }
        if (org <= 0) {
            org = RequestContext.get().getOrgId();
        }
        if (tax == null) {
            tax = TenantUtils.getTaxNoByOrgId(org);
        }
        CheckResult result = new InvoiceCollectService().check(checkParam, org, tax, false);
        LOGGER.info("查验结果：" + checkParam + " " + (result == null ? null : result.getErrcode()));
        return result;
    }
}
