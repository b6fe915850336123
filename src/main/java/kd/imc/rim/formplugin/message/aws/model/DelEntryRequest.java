/*
 * Holds the parameters of a request that names one entry (branchid) inside one bill (bxdKey),
 * together with client, user, sign and timestamp values. Every field is a String that the getter
 * and setter pairs only store and return, with no check, trimming or parsing. A field that was
 * never set reads back as null, so the fields marked required=true must be enforced by whatever
 * consumes the bean.
 */
package kd.imc.rim.formplugin.message.aws.model;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.imc.rim.formplugin.message.aws.annotation.CheckSign;

@ApiModel
@CheckSign
public class DelEntryRequest {
    /**
     * Kept as a String rather than a number, so each character position is preserved exactly as
     * sent; the example 11011 stays five characters.
     */
    @ApiParam(value="合规性校验设置，格式如：11011", example="11011")
    private String ticketParam;
    @ApiParam(value="用户ID，对接系统的用户ID，例如是金蝶AI星空，就传一个星空的用户的唯一id，后续用于发票查询、区分发票归属等场景")
    private String eid;
    @ApiParam(value="分录ID，指定查看分录的ID，用于分录编辑和查看时必须传入", required=true)
    private String branchid;
    @ApiParam(value="单据ID，用于区分单据唯一，可以使用一些唯一算法生成，每个单据务必不重复，重复则视为同一个单据", required=true)
    private String bxdKey;
    @ApiParam(value="签名，签名, 签名规则根据加密方式来定，详情见对接约定中的签名规则部分", required=true)
    private String sign;
    @ApiParam(value="")
    private String clientSecret;
    @ApiParam(value="发票云授权标识，通常随着激活邮件下发", required=true)
    private String clientid;
    @ApiParam(value="")
    private String userKey;
    
    @ApiParam(value="单据类型")
    private String billTypeId;
    /**
     * Milliseconds since the epoch held as a String; nothing here converts it, so a non-numeric
     * value passes through unchanged.
     */
    @ApiParam(value="时间戳，用于签名验证，从1970年1月1日到当前的毫秒数", required=true, example="222")
    private String timestamp;

	public String getTicketParam() {
		return ticketParam;
	}

	public void setTicketParam(String ticketParam) {
		this.ticketParam = ticketParam;
	}

	public String getEid() {
		return eid;
	}

	public void setEid(String eid) {
		this.eid = eid;
	}

	public String getBranchid() {
		return branchid;
	}

	public void setBranchid(String branchid) {
		this.branchid = branchid;
	}

	public String getBxdKey() {
		return bxdKey;
	}

	public void setBxdKey(String bxdKey) {
		this.bxdKey = bxdKey;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getClientid() {
		return clientid;
	}

	public void setClientid(String clientid) {
		this.clientid = clientid;
	}

	public String getUserKey() {
		return userKey;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

    public String getBillTypeId() { return billTypeId; }

    public void setBillTypeId(String billTypeId) { this.billTypeId = billTypeId; }

    public String getTimestamp() { return timestamp; }

    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
}
