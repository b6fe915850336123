/*
 * Request body of the tax-invoice-type query, made up only of the four signing fields, each a
 * plain string with a getter and setter.
 */
package kd.imc.rim.formplugin.message.aws.model;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.imc.rim.formplugin.message.aws.annotation.CheckSign;

/**
 * 查询税票类型的请求：只有签名信息。
 */
@ApiModel
@CheckSign
public class QueryInvoiceTypeRequest {
    @ApiParam(value = "发票云授权客户ID，随着激活邮件下发", required = true)
    private String clientid;
    @ApiParam(value = "签名加密类型，0：MD5、1：SHA256、2：HMAC SHA256，不传默认MD5加密")
    private String encType;
    @ApiParam(value = "签名，签名规则根据加密方式来定，详情见对接约定中的签名规则部分", required = true)
    private String sign;
    /**
     * Kept as text even though it holds a millisecond count; any parsing is left to whatever reads
     * it for the signature check.
     */
    @ApiParam(value = "时间戳，用于签名验证，从1970年1月1日到当前的毫秒数", required = true)
    private String timestamp;

    public String getClientid() {
        return clientid;
    }

    public void setClientid(String clientid) {
        this.clientid = clientid;
    }

    public String getEncType() {
        return encType;
    }

    public void setEncType(String encType) {
        this.encType = encType;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
