/*
 * Carries the signed parameters for exchanging credentials for a token: client id, signature type,
 * signature and timestamp, each behind a plain getter and setter.
 */
package kd.imc.rim.formplugin.message.aws.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.imc.rim.formplugin.message.aws.annotation.CheckSign;

/**
 * 换取token请求对象
 */
@ApiModel
@CheckSign
public class TokenRequest implements Serializable {
    /**
     * Pinned so serialized instances stay readable after compatible edits to the class; changing
     * it makes earlier serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = 7347943202062763465L;

    @ApiParam(value = "客户端id，商户注册后，系统会自动生成一个随机的字符串作为client_id；（clientId 数电用租户级别，税盘用企业级别）", required = true)
    private String clientid;
    @ApiParam(value = "加密方式，加密类型：0：MD5、1：SHA256、2：HMAC SHA256；不传默认为0", required = true)
    private String encType;
    @ApiParam(value = "签名，签名规则根据加密方式来定，详情见对接约定中的签名规则部分", required = true)
    private String sign;
    /**
     * The timestamp is held as text, so this class does no numeric or range check on it.
     */
    @ApiParam(value = " 时间戳", required = true)
    private String timestamp;


    public String getClientid() {
        return clientid;
    }

    public void setClientid(String value) {
        this.clientid = value;
    }

    public String getEncType() {
        return encType;
    }

    public void setEncType(String value) {
        this.encType = value;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String value) {
        this.sign = value;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String value) {
        this.timestamp = value;
    }

}
