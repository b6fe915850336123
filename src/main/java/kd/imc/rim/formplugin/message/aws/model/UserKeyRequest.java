/*
 * Collects the parameters a caller sends to open the invoice-collection page for one bill: bill
 * identity and display data, the user id, compliance reference values for buyer and seller,
 * serial-number filters, the channel link id and the signature fields. Every field is a String
 * with a plain getter and setter, and only bxdKey, clientid, encType, sign and timestamp are
 * declared required.
 */
package kd.imc.rim.formplugin.message.aws.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.imc.rim.formplugin.message.aws.annotation.CheckSign;

@ApiModel
@CheckSign
public class UserKeyRequest implements Serializable{

    /**
     * Fixed serialization id; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 7588819304241684697L;

    /**
     * Here null and the empty string mean different things: null shows all attachments and an
     * empty string shows none, so code that copies this value must not turn one into the other.
     */
    @ApiParam("限制附件流水号，再次打开采集界面时，指定只查看单据下的某下附件。默认全查看，传空字符串则都不查看")
    private String attachmentSerialNos;
    @ApiParam("单据编号，用于页面展示，没有实际意义")
    private String billNumber;
    @ApiParam("单据类型，默认值为\"\"，即默认费用单据。 Tra 智能差旅行程单据，Pur 智能物品采购单据 ， BizOut |智能对公单据")
    private String billType;
    @ApiParam("分录ID，指定查看分录的ID，用于分录编辑和查看时必须传入")
    private String branchid;
    /**
     * buyerAccount, buyerAddressPhone, ghfMc, salerName, salerTaxNo and tin are all optional, so
     * each may be null when the caller leaves it out.
     */
    @ApiParam("专票开户行账号，用于后续合规性校验-专票开户行账号是否一致")
    private String buyerAccount;
    @ApiParam("专票地址电话，用于后续合规性校验-专票地址电话是否一致")
    private String buyerAddressPhone;
    /**
     * StatusQueryRequest names the bill id bxd_key, but this model exposes it as bxdKey, so the
     * two requests use different property names for the bill id.
     */
    @ApiParam(value = "单据ID，用于区分单据唯一，可以使用一些唯一算法生成，每个单据务必不重复，重复则视为同一个单据", required = true)
    private String bxdKey;
    @ApiParam(value = "发票云授权标识，通常随着激活邮件下发", required = true)
    private String clientid;
    @ApiParam("用户ID，对接系统的用户ID，例如是金蝶AI星空，就传一个星空的用户的唯一id，后续用于发票查询、区分发票归属等场景")
    private String eid;
    @ApiParam(value = "签名类型，签名加密类型 0：MD5、1：SHA256、2：HMAC SHA256，不传默认MD5加密", required = true)
    private String encType;
    @ApiParam("企业名称，用于后续合规性校验-发票购方抬头是否一致")
    private String ghfMc;
    /**
     * Follows the same null versus empty-string rule as attachmentSerialNos, applied to invoices.
     */
    @ApiParam("限制发票流水号，再次打开采集界面时，指定只查看单据下的某下发票。默认全查看，传空字符串则都不查看")
    private String invoiceSerialNos;
    /**
     * Despite its name, random is described as the link id for the JavaScript channel, not a value
     * generated here; nothing in this class creates it.
     */
    @ApiParam("链接ID，JS建立通道时用来链接的通话ID")
    private String random;
    @ApiParam("关联单据ID，一个流程需要多个单据的时候，可能会出现一张发票绑定多个单据无需校验重复报销的场景，这时候可以传关联单据ID")
    private String relevanceExpenseId;
    @ApiParam("销方名称，用于后续合规性校验-销方名称是否一致")
    private String salerName;
    @ApiParam("销方税号，用于后续合规性校验-销方税号是否一致")
    private String salerTaxNo;
    @ApiParam(value = "签名，签名, 签名规则根据加密方式来定，详情见对接约定中的签名规则部分", required = true)
    private String sign;
    /**
     * ticketParam is passed on as is; this class does not check its length or that it holds only
     * digits like the 11011 example.
     */
    @ApiParam(value = "合规性校验设置，格式如：11011",example="11011")
    private String ticketParam;
    /**
     * Held as text; the example value 222 in the annotation is only a documentation sample, not a
     * real epoch-millisecond time.
     */
    @ApiParam(value = "时间戳，用于签名验证，从1970年1月1日到当前的毫秒数", required = true,example="222")
    private String timestamp;
    @ApiParam(value = "企业税号，用于后续合规性校验-发票购方税号是否一致")
    private String tin;

    public String getAttachmentSerialNos() {
        return attachmentSerialNos;
    }

    public void setAttachmentSerialNos(String value) {
        this.attachmentSerialNos = value;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String value) {
        this.billNumber = value;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String value) {
        this.billType = value;
    }

    public String getBranchid() {
        return branchid;
    }

    public void setBranchid(String value) {
        this.branchid = value;
    }

    public String getBuyerAccount() {
        return buyerAccount;
    }

    public void setBuyerAccount(String value) {
        this.buyerAccount = value;
    }

    public String getBuyerAddressPhone() {
        return buyerAddressPhone;
    }

    public void setBuyerAddressPhone(String value) {
        this.buyerAddressPhone = value;
    }

    public String getBxdKey() {
        return bxdKey;
    }

    public void setBxdKey(String value) {
        this.bxdKey = value;
    }

    public String getClientid() {
        return clientid;
    }

    public void setClientid(String value) {
        this.clientid = value;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String value) {
        this.eid = value;
    }

    public String getEncType() {
        return encType;
    }

    public void setEncType(String value) {
        this.encType = value;
    }

    public String getGhfMc() {
        return ghfMc;
    }

    public void setGhfMc(String value) {
        this.ghfMc = value;
    }

    public String getInvoiceSerialNos() {
        return invoiceSerialNos;
    }

    public void setInvoiceSerialNos(String value) {
        this.invoiceSerialNos = value;
    }

    public String getRandom() {
        return random;
    }

    public void setRandom(String value) {
        this.random = value;
    }

    public String getRelevanceExpenseId() {
        return relevanceExpenseId;
    }

    public void setRelevanceExpenseId(String value) {
        this.relevanceExpenseId = value;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String value) {
        this.salerName = value;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String value) {
        this.salerTaxNo = value;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String value) {
        this.sign = value;
    }

    public String getTicketParam() {
        return ticketParam;
    }

    public void setTicketParam(String value) {
        this.ticketParam = value;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String value) {
        this.timestamp = value;
    }

    public String getTin() {
        return tin;
    }

    public void setTin(String value) {
        this.tin = value;
    }

}
