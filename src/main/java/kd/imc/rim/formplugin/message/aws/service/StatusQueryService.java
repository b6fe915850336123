/*
 * Decides whether invoices, given by serial number, may be linked to a bill. statusQuery gathers
 * every fid from the request and, when verifyType is "v2", first runs the duplicate-expense check
 * through VerifyUtil. If that check is skipped or finds a repeat, it reads each invoice's
 * expense_status from rim_invoice and, where any status is not "1", the bills linked in
 * rim_expense_relation. The answer is success, or EXPENSE_REPEAT carrying the linked bill ids and
 * each invoice's status.
 */
package kd.imc.rim.formplugin.message.aws.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.formplugin.message.aws.constant.ResultCodeEnum;
import kd.imc.rim.formplugin.message.aws.model.AwsApiResult;
import kd.imc.rim.formplugin.message.aws.model.StatusQueryRequest;

public class StatusQueryService {

    private static Log logger = LogFactory.getLog(StatusQueryService.class);

    /**
     * 状态查验： 已关联报销单的发票不允许二次关联
     */
    public AwsApiResult statusQuery(StatusQueryRequest request) {
        String billId = request.getBxd_key();
        JSONArray entryJSONArray = request.getData();
        logger.info("【发票云API】发票验重，请求参数：{},报销单id：{}", entryJSONArray, billId);
        List<String> serilas = new ArrayList<>();

        // Every entry in data must hold a fid array; all fids are flattened in order, e.g. entries
        // with 2 and 3 fids give 5 serial numbers.
        for (int i = 0; i < entryJSONArray.size(); i++) {
            JSONObject jsonObj = entryJSONArray.getJSONObject(i);
            JSONArray fidstr = jsonObj.getJSONArray("fid");
            for (int k = 0; k < fidstr.size(); k++) {
                serilas.add(fidstr.getString(k));
            }
        }


        if (serilas == null || serilas.isEmpty()) {
            return AwsApiResult.fail(ResultCodeEnum.SERIALNO_EMPTY);
        }

        //校验发票重复报销
        boolean verifyRepeat = false;
        // With "v2" the call succeeds at once unless some verify result has configType
        // repeat_expense with config "0"; only then does it fall through to the status and
        // relation checks. Any other verifyType goes straight to those checks.
        if ("v2".equals(request.getVerifyType())) {
            Map<String, Object> param = new HashMap(4);
            param.put("resource", "2");
            param.put("billType", request.getBillType());
            JSONArray result = VerifyUtil.verifyBySerialNos(param, serilas, true);
            for (int i = 0; i < result.size(); i++) {
                JSONObject verifyresult = result.getJSONObject(i);
                JSONArray verifyList = verifyresult.getJSONArray("verifyResult");
                for (int j = 0; j < verifyList.size(); j++) {
                    // Items of verifyResult are cast directly to VerifyResultDto, so VerifyUtil
                    // must return those objects in the list.
                    VerifyResultDto verifyResultDto = (VerifyResultDto) verifyList.get(j);
                    if ("repeat_expense".equals(verifyResultDto.getConfigType()) && "0".equals(verifyResultDto.getConfig())) {
                        //重复报销，不允许提交
                        verifyRepeat = true;
                        break;
                    }
                }
            }
            if (!verifyRepeat) {
                //验重结果未重复，不存在报销重复
                return AwsApiResult.success(null);
            }
        }


        QFilter qFilter = new QFilter("serial_no", "in", serilas);
        // Serial numbers with no rim_invoice row are absent from invoices, so they appear neither
        // in returnArray nor in the status check.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice",
                "serial_no,expense_status", new QFilter[]{qFilter});

        List<DynamicObject> invoicesList = Arrays.asList(invoices);
        JSONArray returnArray = new JSONArray();

        boolean istrue = true;
        //判断全部可使用
        for (DynamicObject bill : invoicesList) {
            JSONObject obj = new JSONObject();
            obj.put("fid", bill.getString("serial_no"));
            obj.put("status", bill.getString("expense_status"));
            // Only expense_status "1" keeps istrue; any other value, null included, leads on to
            // the relation lookup.
            if (!StringUtils.equals(bill.getString("expense_status"), "1")) {
                istrue = false;
            }
            returnArray.add(obj);
        }

        if (!istrue) {// 判断是否已关联报销单明细
            String entryName = "rim_expense_relation";
            String selectProperties = "serial_no,resource,expense_id,expense_num";
            // Relations are found by the same serial_no filter, across every resource value.
            DynamicObject[] expenseAndInvoice = BusinessDataServiceHelper.load(entryName,
                    selectProperties, new QFilter[]{qFilter});
            List<DynamicObject> expenseAndInvoiceList = Arrays.asList(expenseAndInvoice);
            // Collects the distinct non-empty expense ids linked to any of the invoices.
            Set<String> setL = new HashSet<>(8);
            for (DynamicObject billRelation : expenseAndInvoiceList) {
                String expenseid = billRelation.getString("expense_id");
                if (StringUtils.isNotEmpty(expenseid)) {
                    setL.add(expenseid);
                }
            }
            // More than one linked bill always fails, even if one is the requesting bill; ids A
            // and B give bxd_key "A,B" or "B,A" in HashSet order.
            if (setL.size() > 1) {
                //已关联多张报销单
                JSONObject reObjson = new JSONObject();
                reObjson.put("bxd_key", StringUtils.join(setL.toArray(), ","));
                reObjson.put("invoice", returnArray);
                return AwsApiResult.fail(ResultCodeEnum.EXPENSE_REPEAT, reObjson);
            } else if (setL.size() == 1) {
                // A single linked bill passes only when it is the requesting bill; no links at all
                // also pass.
                String fexpendId = setL.iterator().next();
                //已关联一张报销单
                if (StringUtils.isNotEmpty(fexpendId) && fexpendId.equals(billId)) {
                    return AwsApiResult.success(null);
                } else {
                    JSONObject reObjson = new JSONObject();
                    reObjson.put("bxd_key", StringUtils.join(setL.toArray(), ","));
                    reObjson.put("invoice", returnArray);
                    return AwsApiResult.fail(ResultCodeEnum.EXPENSE_REPEAT, reObjson);
                }
            } else {
                //未关联，可报销
                return AwsApiResult.success(null);
            }
        } else {
            return AwsApiResult.success(null);
        }
    }
}
