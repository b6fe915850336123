/*
 * Holds the parameters that identify a whole bill by bxdKey, plus the client id, sign type, source
 * code, sign and timestamp. Unlike the entry request it has no entry id, so it addresses the bill
 * as one unit. Every field is a String stored and returned as given.
 */
package kd.imc.rim.formplugin.message.aws.model;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.imc.rim.formplugin.message.aws.annotation.CheckSign;

@ApiModel
@CheckSign
public class DelExpenseRequest {
	@ApiParam(value="单据ID，用于区分单据唯一，可以使用一些唯一算法生成，每个单据务必不重复，重复则视为同一个单据", required=true)
    private String bxdKey;
    @ApiParam(value="发票云授权客户ID，随着激活邮件下发", required=true)
    private String clientid;
    @ApiParam(value="签名加密类型，0：MD5、1：SHA256、2：HMAC SHA256，不传默认MD5加密")
    private String encType;
    @ApiParam(value="产品线来源，1发票云、2EAS、3Cloud、4苍穹、5星空、6k3w、7SAP、11泛微")
    private String resource;
    @ApiParam(value="签名，签名, 签名规则根据加密方式来定，详情见对接约定中的签名规则部分", required=true)
    private String sign;
    @ApiParam(value="时间戳，用于签名验证，从1970年1月1日到当前的毫秒数", required=true)
    private String timestamp;

    public String getBxdKey() {
        return bxdKey;
    }

    public void setBxdKey(String bxdKey) {
        this.bxdKey = bxdKey;
    }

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

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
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
