/*
 * Groups the invoices cached for one bill entry: an optional entry id, the invoice serial numbers
 * and the raw invoice records as fastjson JSONObjects, which keep each record's fields untyped.
 */
package kd.imc.rim.formplugin.message.aws.model;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class DataObject {

    @ApiParam("分录ID，如果没有分录功能，可以传空")
    private String entryid;

    @ApiParam("发票流水号")
    private List<String> fid;

    /**
     * Only this list is required, so an entry may carry invoice records without any serial numbers
     * in fid.
     */
    @ApiParam(value = "发票数据", required = true)
    private List<JSONObject> invoiceData;

    public String getEntryid() {
        return entryid;
    }

    public void setEntryid(String entryid) {
        this.entryid = entryid;
    }

    public List<String> getFid() {
        return fid;
    }

    public void setFid(List<String> fid) {
        this.fid = fid;
    }

    public List<JSONObject> getInvoiceData() {
        return invoiceData;
    }

    public void setInvoiceData(List<JSONObject> invoiceData) {
        this.invoiceData = invoiceData;
    }
}
