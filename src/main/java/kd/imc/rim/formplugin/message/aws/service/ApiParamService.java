/*
 * Validates a request object by reflection before it is handled. Fields annotated with ApiParam as
 * required must be non-blank, and when the class carries CheckSign the signature values gathered
 * along the way are verified. check runs checkMustValue over the superclass fields first and then
 * over the class's own fields, sharing one signInfo map between both passes. A same-named field in
 * the subclass therefore overwrites the parent's value, and the first failure is returned as is.
 */
package kd.imc.rim.formplugin.message.aws.service;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.imc.rim.formplugin.message.aws.annotation.CheckSign;
import kd.imc.rim.formplugin.message.aws.model.AwsApiResult;

import org.apache.commons.lang3.StringUtils;

public class ApiParamService {

    public AwsApiResult check(Object obj) {
        // A null request passes with an empty success result.
        AwsApiResult result = AwsApiResult.success(null);
        if (obj == null) {
            return result;
        }
        Class<? extends Object> tClass = obj.getClass();
        Map<String, String> signInfo = new HashMap<>(4);
        // 校验父类字段
        Field[] superfields = tClass.getSuperclass().getDeclaredFields();
        result = checkMustValue(superfields, signInfo, obj, tClass);
        if (!result.isSuccess()) {
            return result;
        }
        // 校验直接字段
        Field[] fields = tClass.getDeclaredFields();
        result = checkMustValue(fields, signInfo, obj, tClass);
        if (!result.isSuccess()) {
            return result;
        }
        // 校验签名
        CheckSign checkSign = tClass.getAnnotation(CheckSign.class);
        // The signature is checked only after every required field has passed, using whichever of
        // clientid, sign, timestamp and encType were found non-null.
        if (checkSign != null) {
            return checkSign(signInfo);
        }

        return result;
    }


    private AwsApiResult checkMustValue(Field[] fields, Map<String, String> signInfo, Object obj, Class<? extends Object> tClass) {
        for (Field field : fields) {
            String fieldName = field.getName();
            Object value = getValue(obj, tClass, fieldName);
            if (value != null && ("clientid".equals(fieldName) || "sign".equals(fieldName) || "timestamp".equals(fieldName) || "encType".equals(fieldName))) {
                signInfo.put(fieldName, value.toString());
            }
            ApiParam property = field.getAnnotation(ApiParam.class);
            // Blank strings count as missing, and the first such field ends the walk with code
            // 1200 and the field's name in the message.
            if (property != null && property.required() && (value == null || StringUtils.isBlank(value.toString()))) {
                return AwsApiResult.fail("1200", String.format(
                        ResManager.loadKDString("%1$s不能为空", "ApiParamService_1", "imc-rim-formplugin"), field.getName()));
            }
        }
        return AwsApiResult.success(null);
    }

    private AwsApiResult checkSign(Map<String, String> signInfo) {
        return SignCreateUtils.check(signInfo.get("clientid"), signInfo.get("sign"), signInfo.get("timestamp"), signInfo.get("encType"));
    }


    private Object getValue(Object obj, Class<? extends Object> tClass, String field) {
        try {
            // The getter name is built from the field name, so encType gives getEncType; only
            // public methods are found, and any failure yields null, which a required field then
            // reports as empty.
            Method method = tClass.getMethod("get" + field.substring(0, 1).toUpperCase() + field.substring(1, field.length()));
            return method.invoke(obj);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
