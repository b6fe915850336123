/*
 * Names one invoice by serialNo and the bill it belongs to by bxd_key, with an optional company
 * tax number and name. It has no @CheckSign and no sign or timestamp fields.
 */
package kd.imc.rim.formplugin.message.aws.model;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class QueryVerifyRequest {

    @ApiParam(value = "发票流水号", required = true)
    private String serialNo;

    @ApiParam(value = "企业税号")
    private String taxNo;

    @ApiParam(value = "企业名称")
    private String companyName;
    @ApiParam(value = "报销单ID", required = true)
    private String bxd_key;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    /**
     * Bean naming turns getBxd_key into the property bxd_key, underscore included, unlike the
     * bxdKey property of the other request classes.
     */
    public String getBxd_key() {
        return bxd_key;
    }

    public void setBxd_key(String bxd_key) {
        this.bxd_key = bxd_key;
    }
}
