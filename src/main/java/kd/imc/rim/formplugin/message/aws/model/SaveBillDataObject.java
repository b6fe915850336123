/*
 * Extends DataObject with a cost type id and name, and is the element type of the data list in
 * SaveBillRequest, so each saved invoice can carry its cost type.
 */
package kd.imc.rim.formplugin.message.aws.model;

import kd.bos.openapi.common.custom.annotation.ApiParam;

public class SaveBillDataObject extends DataObject {
    
	@ApiParam(value = "费用类型ID")
    private String costTypeId;
    @ApiParam(value = "费用类型名称")
    private String costTypeName;

    public String getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(String costTypeId) {
        this.costTypeId = costTypeId;
    }

    public String getCostTypeName() {
        return costTypeName;
    }

    public void setCostTypeName(String costTypeName) {
        this.costTypeName = costTypeName;
    }
}
