/*
 * Checks each requested invoice against rim_invoice before the tax platform sees it. The invoice
 * must exist within the tax number's organisations, have a type that allows recording, and be in
 * the right recorded state for the operation. Passing invoices go to the platform in one
 * recordedInvoice call, and its success and fail lists are merged with the local failures. When
 * nothing passes, the platform is not called and every invoice comes back under fail.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

/**
 * 发票入账：commits (operateType 1), updates (2) or revokes (3) the ledger entry ("入账") of
 * invoices on the tax platform. tax_recorded_status "1" means recorded.
 */
public class RecordedInvoiceService extends AbstractFpdkService {

    /**
     * Columns read for each invoice; checkInvoice and the item builder use invoice_type,
     * tax_recorded_status, recorded_purpose and recorded_date.
     */
    public static final String RECORDED_FIELDS = "id,serial_no,invoice_code,invoice_no,invoice_type,org,tax_recorded_status,recorded_purpose,recorded_date";

    public RecordedInvoiceService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqJson) {
        String taxNo = reqJson.getString("taxNo");
        String operateType = reqJson.getString("operateType");
        if (StringUtils.isEmpty(operateType)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("入账操作类型operateType不能为空。", "RecordedInvoiceService_0", "imc-rim-formplugin"));
        }
        checkValue(operateType, "operateType", new String[]{"1", "2", "3"});
        JSONArray invoices = reqJson.getJSONArray("invoices");
        if (CollectionUtils.isEmpty(invoices)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("发票数据不能为空", "RecordedInvoiceService_1", "imc-rim-formplugin"));
        }
        // The channel comes from the recording-specific factory, chosen by getDkType of the tax
        // number rather than by getDeductService, so orgId plays no part in the choice.
        DeductService deductService = DeductServiceFactory.newInstanceForRecordedHandle(DeductionConstant.getDkType(taxNo));
        if (deductService == null) {
            return ApiResult.fail(ResManager.loadKDString("仅支持收票通道为电子发票服务平台和乐企的税号", "RecordedInvoiceService_2", "imc-rim-formplugin"),
                    ErrorType.PARAM_ERROR.getCode());
        }
        List<Long> orgIds = getAllOrgIdByTaxNo(taxNo);
        List<Long> recordedTypes = Arrays.asList(InputInvoiceTypeEnum.getTaxRecordedTypes());
        JSONArray valid = new JSONArray();
        JSONArray fail = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            String serialNo = invoice.getString("serialNo");
            // Lookup is by serial number only; an item without one gets a null row and is reported
            // as not found.
            DynamicObject row = StringUtils.isEmpty(serialNo) ? null : QueryServiceHelper.queryOne("rim_invoice", RECORDED_FIELDS,
                    new QFilter[]{new QFilter("serial_no", "=", serialNo), new QFilter("org", "in", orgIds)});
            String msg = checkInvoice(row, operateType, recordedTypes);
            if (msg != null) {
                JSONObject failItem = new JSONObject();
                failItem.put("serialNo", serialNo);
                failItem.put("description", msg);
                fail.add(failItem);
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("serialNo", serialNo);
            item.put("invoiceCode", row.getString("invoice_code"));
            item.put("invoiceNo", row.getString("invoice_no"));
            item.put("invoiceType", DynamicObjectUtil.getDynamicObjectLongValue(row.get("invoice_type")));
            // A purpose or date in the request overrides the stored one; when neither is given nor
            // stored, today's date is formatted by DateUtils.format.
            item.put("recordedPurpose", StringUtils.isNotEmpty(invoice.getString("recordedPurpose"))
                    ? invoice.getString("recordedPurpose") : row.getString("recorded_purpose"));
            Date recordedDate = row.getDate("recorded_date");
            String date = StringUtils.isNotEmpty(invoice.getString("recordedDate")) ? invoice.getString("recordedDate")
                    : DateUtils.format(recordedDate != null ? recordedDate : new Date());
            item.put("recordedDate", date);
            valid.add(item);
        }
        // success starts empty and is filled only from the platform's reply.
        JSONObject data = new JSONObject();
        data.put("success", new JSONArray());
        data.put("fail", fail);
        if (valid.isEmpty()) {
            return RimApiHelper.convertApiResult(ResultContant.createSuccessJSONObject(data));
        }
        JSONObject req = new JSONObject();
        req.put("taxNo", taxNo);
        req.put("orgId", reqJson.getLong("orgId"));
        req.put("operateType", operateType);
        req.put("invoices", valid);
        JSONObject result = deductService.recordedInvoice(req);
        // When the platform call fails, its result is returned as it is, and that answer does not
        // include the local fail list.
        if (!ResultContant.isSuccess(result)) {
            return RimApiHelper.convertApiResult(result);
        }
        // Example: three invoices, one refused here and two sent, where the platform accepts one
        // and refuses one, give one success item and two fail items, the local one first.
        JSONObject platform = result.getJSONObject("data");
        if (platform != null) {
            if (platform.getJSONArray("success") != null) {
                data.put("success", platform.getJSONArray("success"));
            }
            if (platform.getJSONArray("fail") != null) {
                fail.addAll(platform.getJSONArray("fail"));
            }
        }
        return RimApiHelper.convertApiResult(ResultContant.createSuccessJSONObject(data));
    }

    /**
     * null when the invoice may take the operation, otherwise the reason it may not.
     */
    static String checkInvoice(DynamicObject row, String operateType, List<Long> recordedTypes) {
        if (row == null) {
            return ResManager.loadKDString("票据不存在。", "RecordedInvoiceService_3", "imc-rim-formplugin");
        }
        // The type id must be in InputInvoiceTypeEnum.getTaxRecordedTypes(); this is checked
        // before the recorded state.
        if (!recordedTypes.contains(DynamicObjectUtil.getDynamicObjectLongValue(row.get("invoice_type")))) {
            return ResManager.loadKDString("该发票类型不支持入账。", "RecordedInvoiceService_4", "imc-rim-formplugin");
        }
        // Only "1" counts as recorded; any other value, null included, counts as not recorded.
        boolean recorded = "1".equals(row.getString("tax_recorded_status"));
        if ("1".equals(operateType) && recorded) {
            return ResManager.loadKDString("发票已入账，不能重复提交。", "RecordedInvoiceService_5", "imc-rim-formplugin");
        }
        // Commit (1) needs an unrecorded invoice; update (2) and revoke (3) need a recorded one.
        // Example: operateType "3" on a row whose status is "0" returns the not-recorded message.
        if (!"1".equals(operateType) && !recorded) {
            return ResManager.loadKDString("发票未入账，不能更新或撤销入账。", "RecordedInvoiceService_6", "imc-rim-formplugin");
        }
        return null;
    }
}
