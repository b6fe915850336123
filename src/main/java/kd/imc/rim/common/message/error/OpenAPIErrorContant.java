/*
 * Contract for an error code and its readable message.
 */
package kd.imc.rim.common.message.error;

/**
 * 开放接口错误：错误码和错误信息。
 */
public interface OpenAPIErrorContant {

    String getCode();

    String getName();
}
