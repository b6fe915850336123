/*
 * Holds the stored check status codes, the statuses treated as verified, and the localized message
 * for each check error code.
 */
package kd.imc.rim.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 查验相关常量：查验状态和查验错误码的说明。
 * <p>
 * 查验状态（check_status）：0 未查验，1 查验成功，2 查验失败，4 无需查验（接口导入的已验真数据）。
 */
public class CheckContant {

    public static final String CHECK_STATUS_UNCHECK = "0";
    public static final String CHECK_STATUS_SUCCESS = "1";
    public static final String CHECK_STATUS_FAIL = "2";
    public static final String CHECK_STATUS_NO_NEED = "4";

    /**
     * Success and no-need statuses both count as verified. The list is unmodifiable, so callers
     * cannot change the shared instance.
     */
    private static final List<String> SUCCESS_STATUS = Collections.unmodifiableList(
            Arrays.asList(CHECK_STATUS_SUCCESS, CHECK_STATUS_NO_NEED));

    private CheckContant() {
    }

    /**
     * 视为已验真的查验状态
     */
    public static Object getSuccessStatus() {
        // Returns the shared read-only list typed as Object; adding to it throws
        // UnsupportedOperationException.
        return SUCCESS_STATUS;
    }

    /**
     * 查验错误码的说明，未知错误码为空串
     */
    public static String getCheckResultDesc(String errcode) {
        // Null and any code not listed below both give an empty string, so callers always get a
        // blank message rather than null.
        if (errcode == null) {
            return "";
        }
        switch (errcode) {
            case "0000":
                return ResManager.loadKDString("查验成功", "CheckContant_0", "imc-rim-common");
            case "0001":
                return ResManager.loadKDString("查验参数错误", "CheckContant_1", "imc-rim-common");
            case "0002":
                return ResManager.loadKDString("超过该张发票当日查验次数，请明日再查", "CheckContant_2", "imc-rim-common");
            case "0005":
                return ResManager.loadKDString("查验服务未返回结果，请稍后重试", "CheckContant_5", "imc-rim-common");
            case "0006":
                return ResManager.loadKDString("发票信息不一致", "CheckContant_6", "imc-rim-common");
            case "0009":
                return ResManager.loadKDString("查无此票", "CheckContant_9", "imc-rim-common");
            case "0301":
                return ResManager.loadKDString("查验成功但发票保存失败，请重新查验", "CheckContant_301", "imc-rim-common");
            default:
                return "";
        }
    }
}
