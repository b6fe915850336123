/*
 * Holds the request fields common to bill operations: caller identity (clientid, eid), bill
 * identity (bxdKey, billnumber), signing inputs (sign, timestamp, encType) and display fields
 * (remark, resource). The ApiModel and ApiParam annotations describe each field to the open API,
 * with required set on bxdKey, clientid, eid, sign and timestamp. Unlike CacheBillRequest, the
 * class carries no CheckSign marker.
 */
package kd.imc.rim.formplugin.message.aws.model;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BillOperateBaseRequest {

    /**
     * Kept as one comma-joined string rather than a list, so "a,b" names two attachments and
     * splitting is left to whoever reads it.
     */
    @ApiParam("附件流水号，多个以英文逗号拼接，表示仅需这些附件")
    private String attachmentFids;

    @ApiParam("单据编号，用于业务系统展示")
    private String billnumber;

    @ApiParam(value = "单据ID，用于区分单据唯一，可以使用一些唯一算法生成，每个单据务必不重复，重复则视为同一个单据", required = true)
    private String bxdKey;

    @ApiParam(value = "发票云授权客户ID，随着激活邮件下发", required = true)
    private String clientid;

    @ApiParam(value = "用户ID，对接系统的用户ID，后续用于发票查询", required = true)
    private String eid;

    /**
     * Stored as a string code, not an enum, so an unknown value is not rejected by this model.
     */
    @ApiParam("签名加密类型，0：MD5、1：SHA256、2：HMAC SHA256，不传默认MD5加密")
    private String encType;

    @ApiParam("单据备注，用于业务系统展示")
    private String remark;

    @ApiParam("产品线来源，1发票云、2EAS、3Cloud、4苍穹、5星空、6k3w、7SAP、11泛微")
    private String resource;

    @ApiParam(value = "签名，签名, 签名规则根据加密方式来定，详情见对接约定中的签名规则部分", required = true)
    private String sign;

    /**
     * Kept as a String of milliseconds rather than a number, so any parsing or range check happens
     * where the signature is verified.
     */
    @ApiParam(value = "时间戳，用于签名验证，从1970年1月1日到当前的毫秒数", required = true)
    private String timestamp;

    public String getAttachmentFids() {
        return attachmentFids;
    }

    public void setAttachmentFids(String attachmentFids) {
        this.attachmentFids = attachmentFids;
    }

    public String getBillnumber() {
        return billnumber;
    }

    public void setBillnumber(String billnumber) {
        this.billnumber = billnumber;
    }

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

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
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
