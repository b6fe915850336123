/*
 * Decides whether a scheduled deduction task for a tax number should be skipped. It is skipped
 * only when the given channel is the one DeductionConstant reports for that tax number and none of
 * the number's bdm_einvoice_account rows has auth_status 1. Each skip is logged.
 */
package kd.imc.rim.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;

/**
 * 电子税局（全电）账号认证
 */
public class AllEleAuthUtil {
    private static final Log LOGGER = LogFactory.getLog(AllEleAuthUtil.class);
    /** 已完成实名认证 */
    private static final String AUTHENTICATED = "1";

    /**
     * 自动任务是否要拦下：税号当前走该收票通道，且其电子税局账号（bdm_einvoice_account）没有一个已认证（auth_status=1）。
     * 未认证时自动任务登录税局会触发短信验证，所以不执行。
     */
    public static boolean shouldInterceptAutoDeduct(String taxNo, String dkType) {
        // A blank tax number or a null channel never blocks the task, and neither does a channel
        // other than the tax number's current one.
        if (taxNo == null || taxNo.isEmpty() || dkType == null || !dkType.equals(DeductionConstant.getDkType(taxNo))) {
            return false;
        }
        for (DynamicObject account : QueryServiceHelper.query("bdm_einvoice_account", "taxno,auth_status",
                new QFilter("taxno", "=", taxNo).toArray())) {
            // One authenticated account is enough to let the task run. With no account rows at all
            // the loop falls through and the task is blocked.
            if (AUTHENTICATED.equals(account.getString("auth_status"))) {
                return false;
            }
        }
        LOGGER.info("税号{}的电子税局账号未认证，不执行自动任务", taxNo);
        return true;
    }
}
