package kd.imc.rim.common.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 收票参数配置：配置类型 rim_config 及其它类型下的取值
 */
public class RimConfigUtils {
    private static final Log LOGGER = LogFactory.getLog(RimConfigUtils.class);
    private static final String RIM_CONFIG = "rim_config";

    public static String getConfig(String key) {
        return ImcConfigUtil.getValue(RIM_CONFIG, key);
    }

    public static String getConfig(String configType, String key) {
        return ImcConfigUtil.getValue(configType, key);
    }

    /**
     * rim_config 中的正整数配置，未配置、非数字或不大于0时取默认值
     */
    public static int getPageSizeFromConfig(int defaultSize, String key) {
        return getPageSizeFromConfig(defaultSize, RIM_CONFIG, key);
    }

    public static int getPageSizeFromConfig(int defaultSize, String configType, String key) {
        String value = ImcConfigUtil.getValue(configType, key);
        if (value == null || value.trim().isEmpty()) {
            return defaultSize;
        }
        try {
            int size = Integer.parseInt(value.trim());
            return size > 0 ? size : defaultSize;
        } catch (NumberFormatException e) {
            LOGGER.info("配置{}.{}不是整数：{}", configType, key, value);
            return defaultSize;
        }
    }

    /**
     * 单元测试环境：rim_config.unit_test 为 1
     */
    public static boolean isUnitTest() {
        return "1".equals(getConfig("unit_test"));
    }
}
