/*
 * Reads application parameters per organization from the platform's cached parameter service and
 * reads them as flags or as comma-separated choices. The organization-only methods all go through
 * getParamValue with the rim application id, so they only see that application's parameters.
 */
package kd.imc.rim.common.utils;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 应用系统参数（按组织）
 */
public class SysParamUtil {
    /** 收票应用 */
    private static final String RIM_APP_ID = "rim";

    public static Object getParamValue(Long orgId, String key) {
        // A null organization is looked up as organization 0.
        return getParamValue(RIM_APP_ID, orgId == null ? 0L : orgId, key);
    }

    public static Object getParamValue(String appId, long orgId, String key) {
        AppParam param = new AppParam();
        param.setAppId(appId);
        param.setOrgId(orgId);
        return SystemParamServiceHelper.loadAppParameterFromCache(param, key);
    }

    /**
     * 布尔参数：true/1 为开启
     */
    public static boolean getSysParamByOrgId(Long orgId, String key) {
        Object value = getParamValue(orgId, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value == null ? "" : value.toString().trim();
        // A Boolean is used as is. Any other value counts as on only for "true" in any case or
        // exactly "1" after trimming, so "yes" or " 2 " are off.
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /**
     * 多选参数（逗号分隔）是否选中了某个值
     */
    public static boolean isHitValue(Long orgId, String key, String value) {
        Object paramValue = getParamValue(orgId, key);
        if (paramValue == null || value == null) {
            return false;
        }
        // Each item is trimmed but value is not, and the match is case-sensitive; for the text "a,
        // b" the value "b" hits while " b" and "B" do not.
        for (String item : paramValue.toString().split(",")) {
            if (value.equals(item.trim())) {
                return true;
            }
        }
        return false;
    }
}
