/*
 * Accepts a single object or an array, turns both into a JSON array and hands it to eachItem with
 * update as the handler. update checks serialNo and, when sent, checks the expense status against
 * ExpenseStatusEnum. It loads the invoice by serial number with exactly the columns listed in
 * FIELDS, copies every field key present in the item, and saves that one invoice.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ExpenseStatusEnum;

/**
 * 发票业务信息更新对外接口：请求为一个或多个 {serialNo, remark, expenseStatus, expenseNum, deductionFlag, deductionPurpose}，
 * 按流水号更新发票主表上请求中带了的这些字段（其他字段不改）。报销状态须为报销状态的编码之一。
 * 返回 data {success: [serialNo], fail: [{serialNo, description}]}。
 */
public class InvoiceUpdateOpenService extends AbstractMessageServie {

    private static final String INVOICE = "rim_invoice";

    /** 可更新的字段：请求中的名称 -> 发票主表字段 */
    private static final Map<String, String> FIELDS = new LinkedHashMap<>(8);

    static {
        FIELDS.put("remark", "remark");
        FIELDS.put("expenseStatus", "expense_status");
        FIELDS.put("expenseNum", "expense_num");
        FIELDS.put("deductionFlag", "deduction_flag");
        FIELDS.put("deductionPurpose", "deduction_purpose");
    }

    @Override
    public ApiResult doBusiness(Object reqObject) {
        Object req;
        try {
            // A String is parsed as JSON directly, while any other object is serialized first;
            // malformed text gives PARAM_ERROR.
            req = reqObject instanceof String ? JSON.parse((String) reqObject)
                    : reqObject == null ? null : JSON.parse(SerializationUtils.toJsonString(reqObject));
        } catch (JSONException e) {
            return ApiResult.fail(ErrorType.PARAM_ERROR.getName(), ErrorType.PARAM_ERROR.getCode());
        }
        JSONArray items = new JSONArray();
        if (req instanceof JSONArray) {
            items.addAll((JSONArray) req);
        } else if (req instanceof JSONObject) {
            items.add(req);
        }
        // A parsed scalar such as 42, or an empty array, leaves nothing to process and is answered
        // with PARAM_NULL.
        if (items.isEmpty()) {
            return ApiResult.fail(ErrorType.PARAM_NULL.getName(), ErrorType.PARAM_NULL.getCode());
        }
        return eachItem(items, this::update,
                ResManager.loadKDString("发票更新失败", "InvoiceUpdateOpenService_0", "imc-rim-common"), "serialNo");
    }

    /** @return 失败原因，成功为 null */
    private String update(JSONObject item) {
        String serialNo = item.getString("serialNo");
        if (StringUtils.isBlank(serialNo)) {
            return ResManager.loadKDString("流水号不能为空", "InvoiceUpdateOpenService_1", "imc-rim-common");
        }
        String expenseStatus = item.getString("expenseStatus");
        // Presence, not value, triggers the check: expenseStatus sent as null is looked up,
        // matches no code and fails.
        if (item.containsKey("expenseStatus") && !isExpenseStatus(expenseStatus)) {
            return String.format(ResManager.loadKDString("报销状态%s不正确", "InvoiceUpdateOpenService_2", "imc-rim-common"), expenseStatus);
        }
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(INVOICE, "id,serial_no," + String.join(",", FIELDS.values()),
                new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        if (invoice == null) {
            return ResManager.loadKDString("发票不存在", "InvoiceUpdateOpenService_3", "imc-rim-common");
        }
        boolean changed = false;
        for (Map.Entry<String, String> field : FIELDS.entrySet()) {
            // Because the test is containsKey, an explicit null clears the column, while a field
            // left out keeps its stored value; values are always written as strings.
            if (item.containsKey(field.getKey())) {
                invoice.set(field.getValue(), item.getString(field.getKey()));
                changed = true;
            }
        }
        // An item carrying only serialNo has nothing to write and is reported as a failure rather
        // than saved.
        if (!changed) {
            return ResManager.loadKDString("没有要更新的字段", "InvoiceUpdateOpenService_4", "imc-rim-common");
        }
        SaveServiceHelper.save(new DynamicObject[]{invoice});
        return null;
    }

    /**
     * Linear scan over the ExpenseStatusEnum codes; a null code matches none of them.
     */
    private static boolean isExpenseStatus(String code) {
        for (ExpenseStatusEnum status : ExpenseStatusEnum.values()) {
            if (status.getCode().equals(code)) {
                return true;
            }
        }
        return false;
    }
}
