/*
 * Names configuration entries by type and key; getConfigValue reads the current value through
 * ImcConfigUtil on each call, and nothing is cached here.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * 参数配置项：配置类型加配置键。
 */
public enum ImcConfigEnum {

    /** 批量勾选前不校验税号登录状态：1 不校验 */
    TAX_NO_VERIFY_SWITCH("rim_config", "tax_no_verify_switch");

    private final String configType;
    private final String configKey;

    ImcConfigEnum(String configType, String configKey) {
        this.configType = configType;
        this.configKey = configKey;
    }

    public String getConfigValue() {
        return ImcConfigUtil.getValue(configType, configKey);
    }
}
