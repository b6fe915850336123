/*
 * Wraps one JSON answer so that it can be read both as an ApiResult and as a Map. The constructor
 * copies the success flag, errcode, description and data into the ApiResult fields once. Every Map
 * method reads or writes the wrapped JSONObject directly.
 */
package kd.imc.rim.common.invoice.fpzs;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ResultContant;

/**
 * 按流水号查询发票的结果：经服务调用（发票助手测试页）按 ApiResult 读取，直接调用（发票查验消息服务）按 Map 读取
 * errcode、description、data。
 */
public class FpzsQueryResult extends ApiResult implements Map<String, Object> {

    /**
     * Map operations act on this object, so a later put or remove changes the Map view but not the
     * ApiResult fields set in the constructor.
     */
    private final JSONObject result;

    public FpzsQueryResult(JSONObject result) {
        this.result = result;
        // Success is decided by ResultContant.isSuccess on the whole answer, not by the errcode
        // value alone.
        setSuccess(ResultContant.isSuccess(result));
        setErrorCode(result.getString("errcode"));
        setMessage(result.getString("description"));
        setData(result.get("data"));
    }

    @Override
    public int size() {
        return result.size();
    }

    @Override
    public boolean isEmpty() {
        return result.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return result.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return result.containsValue(value);
    }

    @Override
    public Object get(Object key) {
        return result.get(key);
    }

    @Override
    public Object put(String key, Object value) {
        return result.put(key, value);
    }

    @Override
    public Object remove(Object key) {
        return result.remove(key);
    }

    @Override
    public void putAll(Map<? extends String, ?> map) {
        result.putAll(map);
    }

    @Override
    public void clear() {
        result.clear();
    }

    @Override
    public Set<String> keySet() {
        return result.keySet();
    }

    @Override
    public Collection<Object> values() {
        return result.values();
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return result.entrySet();
    }
}
