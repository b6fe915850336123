/*
 * Builds the errcode/description/data JSON replies and tests them for success. Every builder
 * starts from the two-key form. The success builders take their description from ErrorType.SUCCESS
 * and use code "0000".
 */
package kd.imc.rim.common.constant;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * 服务返回结果：{errcode, description, data}，errcode 为 "0000" 表示成功。
 */
public class ResultContant {

    public static final String SUCCESS_CODE = "0000";
    public static final String ERRCODE = "errcode";
    public static final String DESCRIPTION = "description";
    public static final String DATA = "data";

    private ResultContant() {
    }

    public static JSONObject createJSONObject(String errcode, String description) {
        JSONObject result = new JSONObject();
        result.put(ERRCODE, errcode);
        result.put(DESCRIPTION, description);
        return result;
    }

    public static JSONObject createJSONObject(ErrorType errorType) {
        return createJSONObject(errorType.getCode(), errorType.getName());
    }

    public static JSONObject createJSONObject(String errcode, String description, Map<String, String> data) {
        JSONObject result = createJSONObject(errcode, description);
        // The map is put in as given, so a null map still adds the data key with a null value.
        result.put(DATA, data);
        return result;
    }

    public static JSONObject createSuccessJSONObject() {
        return createJSONObject(SUCCESS_CODE, ErrorType.SUCCESS.getName());
    }

    /**
     * Unlike the map variant, any object can go under data here, such as a list or another
     * JSONObject.
     */
    public static JSONObject createSuccessJSONObject(Object data) {
        JSONObject result = createSuccessJSONObject();
        result.put(DATA, data);
        return result;
    }

    public static boolean isSuccess(JSONObject result) {
        // A null reply, a missing errcode or any code other than exactly "0000" counts as failure.
        return result != null && SUCCESS_CODE.equals(result.getString(ERRCODE));
    }
}
