/*
 * Reads the configuration rows of one config_type as a key-to-value map and caches it as JSON text
 * under a per-type key with a timeout of 600. removeCache must be called after those rows change;
 * otherwise readers keep the old map until it expires.
 */
package kd.imc.rim.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发票云参数配置（invsm_param_configuration：config_type / config_key / config_value），按配置类型缓存
 */
public class ImcConfigUtil {
    private static final String ENTITY = "invsm_param_configuration";
    private static final String CACHE_PREFIX = "imc_config_";
    private static final int CACHE_TIMEOUT = 600;

    /**
     * 某一配置类型下的全部配置（key -> value），没有配置时为空map
     */
    public static Map<String, String> getValue(String configType) {
        Map<String, String> values = new LinkedHashMap<>();
        if (configType == null) {
            return values;
        }
        String cached = CacheHelper.get(CACHE_PREFIX + configType);
        if (cached != null) {
            values.putAll(JSON.parseObject(cached, new TypeReference<LinkedHashMap<String, String>>() {
            }));
            return values;
        }
        QFilter filter = new QFilter("config_type", "=", configType);
        // Rows are read in id order, so for duplicate keys (after trimming) the row with the
        // larger id wins. Rows with a null key are dropped.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "config_key,config_value", filter.toArray(), "id")) {
            String key = row.getString("config_key");
            if (key != null) {
                values.put(key.trim(), row.getString("config_value"));
            }
        }
        // An empty result is cached too, so a type with no rows is not queried again until the
        // entry expires.
        CacheHelper.put(CACHE_PREFIX + configType, JSON.toJSONString(values), CACHE_TIMEOUT);
        return values;
    }

    public static String getValue(String configType, String key) {
        // Stored keys are trimmed but the lookup key is not, so a key with surrounding spaces
        // finds nothing.
        return getValue(configType).get(key);
    }

    /**
     * 配置值为空时返回默认值
     */
    public static String getValue(Object configType, String key, String defaultValue) {
        String value = getValue(configType == null ? null : configType.toString(), key);
        return value == null || value.trim().isEmpty() ? defaultValue : value;
    }

    public static void removeCache(String configType) {
        CacheHelper.remove(CACHE_PREFIX + configType);
    }
}
