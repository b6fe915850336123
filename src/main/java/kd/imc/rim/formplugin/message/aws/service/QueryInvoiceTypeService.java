/*
 * Lists the input invoice types from InputInvoiceTypeEnum as JSON objects with a name, an English
 * name, a VAT flag, a type code and an electronic-invoice flag.
 */
package kd.imc.rim.formplugin.message.aws.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.formplugin.message.aws.model.AwsApiResult;

public class QueryInvoiceTypeService {

    public AwsApiResult queryInvoiceType() {
        List<JSONObject> invoiceTypeList = new ArrayList<>(31);
        InputInvoiceTypeEnum[] invoiceTypeEnums = InputInvoiceTypeEnum.values();
        for (InputInvoiceTypeEnum type : invoiceTypeEnums) {
            // Types whose code is zero or negative are left out of the list.
            if (type.getCode() > 0L) {
                JSONObject invocieType = new JSONObject();
                invocieType.put("invoiceTypeName", type.getName());
                invocieType.put("englishName", InputInvoiceTypeEnum.getEnglishName(type));
                // zzsFlag is the string "0" by default and becomes "1" for VAT types, while
                // isElectronicInvoice is a boolean set the same way.
                invocieType.put("zzsFlag", "0");
                if (InputInvoiceTypeEnum.isVatType(type.getCode())) {
                    invocieType.put("zzsFlag", "1");
                }
                // invoiceType carries the enum's getAwsType value, not getCode.
                invocieType.put("invoiceType", type.getAwsType());
                invocieType.put("isElectronicInvoice", false);
                if (InputInvoiceTypeEnum.isElectricInvoice(type.getCode())) {
                    invocieType.put("isElectronicInvoice", true);
                }

                invoiceTypeList.add(invocieType);
            }
        }
        return AwsApiResult.success(invoiceTypeList);
    }
}
