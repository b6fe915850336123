/*
 * Request that caches invoices against one bill: the identity and signing fields of
 * BillOperateBaseRequest without billnumber, remark, resource or attachmentFids, plus a list of
 * DataObject entries. It is marked with CheckSign, which is retained at runtime and declared
 * Inherited, so a subclass of this class carries the marker as well. Each DataObject groups one
 * entry's serial numbers and raw invoice records.
 */
package kd.imc.rim.formplugin.message.aws.model;

import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.imc.rim.formplugin.message.aws.annotation.CheckSign;

@ApiModel
@CheckSign
public class CacheBillRequest {

    @ApiParam(value = "单据ID，用于区分单据唯一，可以使用一些唯一算法生成，每个单据务必不重复，重复则视为同一个单据", required = true)
    private String bxdKey;

    @ApiParam(value = "发票云授权客户ID，随着激活邮件下发", required = true)
    private String clientid;

    /**
     * Required at the API level, yet a list may still arrive empty; each element stands for one
     * bill entry with its own invoices.
     */
    @ApiParam(value = "缓存单据发票", required = true)
    private List<DataObject> data;

    @ApiParam(value = "用户ID，对接系统的用户ID，后续用于发票查询", required = true)
    private String eid;

    @ApiParam("签名加密类型，0：MD5、1：SHA256、2：HMAC SHA256，不传默认MD5加密")
    private String encType;

    @ApiParam(value = "签名，签名, 签名规则根据加密方式来定，详情见对接约定中的签名规则部分", required = true)
    private String sign;

    @ApiParam(value = "时间戳，用于签名验证，从1970年1月1日到当前的毫秒数", required = true)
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

    public List<DataObject> getData() {
        return data;
    }

    public void setData(List<DataObject> data) {
        this.data = data;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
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
