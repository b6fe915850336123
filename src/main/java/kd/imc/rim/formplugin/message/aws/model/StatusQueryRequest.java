/*
 * Holds the parameters of a signed status-query call made through the open API, one getter and
 * setter per field, with the ApiModel and CheckSign annotations marking it for the platform's API
 * handling. The bill id, client id, entry data, signature and timestamp are required, while
 * billType only matters when verifyType is v2.
 */
package kd.imc.rim.formplugin.message.aws.model;

import com.alibaba.fastjson.JSONArray;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.imc.rim.formplugin.message.aws.annotation.CheckSign;

@ApiModel
@CheckSign
public class StatusQueryRequest {

    /**
     * data is a raw fastjson JSONArray, so this class does not check the shape of its elements;
     * callers build and read the entries themselves.
     */
    public void setData(JSONArray data) {
        this.data = data;
    }

    public JSONArray getData() {
        return data;
    }

    @ApiParam("报销单类型编码（verifyType=v2时使用）")
    private String billType;
    @ApiParam("校验类型，传v2时走合规性配置查询")
    private String verifyType;
    @ApiParam("签名加密类型，0：MD5、1：SHA256、2：HMAC SHA256，不传默认MD5加密")
    private String encType;
    @ApiParam(value = "报销单ID", required = true)
    private String bxd_key;
    @ApiParam(value = "发票云授权标识", required = true)
    private String clientid;
    @ApiParam(value = "分录发票数据列表", required = true)
    private JSONArray data;
    @ApiParam(value = "签名，签名规则根据加密方式来定，详情见对接约定中的签名规则部分", required = true)
    private String sign;
    @ApiParam(value = "时间戳，用于签名验证，从1970年1月1日到当前的毫秒数", required = true)
    private String timestamp;

    /**
     * The accessor names keep the underscore, so under JavaBeans naming the bill id is exposed as
     * the property bxd_key, not bxdKey.
     */
    public String getBxd_key() {
        return bxd_key;
    }

    public void setBxd_key(String bxd_key) {
        this.bxd_key = bxd_key;
    }

    public String getClientid() {
        return clientid;
    }

    public void setClientid(String client_id) {
        this.clientid = client_id;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getVerifyType() {
        return verifyType;
    }

    public void setVerifyType(String verifyType) {
        this.verifyType = verifyType;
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
