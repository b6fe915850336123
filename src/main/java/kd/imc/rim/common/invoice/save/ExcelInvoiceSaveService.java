/*
 * Adapts an imported row keyed by database field names to the camelCase keys InvoiceSaveService
 * uses for lookup, and saves it through that service. It then writes import-only fields, such as
 * deduction, expense and posting data, straight onto the saved main record. The invoice type is
 * fixed per instance and checked on every save.
 */
package kd.imc.rim.common.invoice.save;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 导入发票的保存：导入数据（数据库字段名）按发票保存（主表、类型表、文件表），导入带来的抵扣、报销、入账信息也记到主表。
 * 同一发票（发票代码+号码）再次导入时更新已有发票。
 */
public class ExcelInvoiceSaveService {

    /** 导入数据中不保存的字段 */
    private static final Set<String> SKIP = new HashSet<>(Arrays.asList("expenseInfo", "voucherInfo", "invoiceIndex", "resoureseAPI",
            "msg", "serial_no"));

    /** 主表上还要记下的导入字段 */
    private static final List<String> IMPORT_MAIN_FIELDS = Arrays.asList("deduction_purpose", "not_deductible_type", "select_time",
            "authenticate_time", "tax_period", "effective_tax_amount", "expense_num", "account_date", "vouch_no", "tag", "tax_org",
            "original_state");

    private final Long invoiceType;

    public ExcelInvoiceSaveService(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * @param invoice 导入的发票（数据库字段名，invoice_type 为系统类型；org_id 为收票组织；check_status 为查验状态）
     * @return 保存后的发票，带 serialNo、mainId
     * @throws KDBizException 发票类型不能保存
     */
    public JSONObject save(JSONObject invoice) {
        // The type is passed as text so newInstance can accept either an external type name or a
        // system code; a null type, or one without a type table, ends in KDBizException.
        InvoiceSaveService saveService = invoiceType == null ? null : InvoiceSaveService.newInstance(String.valueOf(invoiceType));
        if (saveService == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("不支持的发票类型：%s", "ExcelInvoiceSaveService_0",
                    "imc-rim-common"), invoiceType));
        }
        JSONObject data = new JSONObject();
        for (Map.Entry<String, Object> e : invoice.entrySet()) {
            // invoiceType is dropped along with the SKIP fields; the service uses its own type
            // code instead.
            if (!SKIP.contains(e.getKey()) && !"invoiceType".equals(e.getKey())) {
                data.put(e.getKey(), e.getValue());
            }
        }
        // 发票代码+号码定位已有发票，流水号沿用导入数据中的
        data.put("invoiceNo", invoice.getString("invoice_no"));
        data.put("invoiceCode", invoice.getString("invoice_code"));
        // The snake_case serial_no wins when non-blank, otherwise serialNo is used; with neither,
        // the save service matches by code and number or creates a new serial.
        data.put("serialNo", StringUtils.defaultIfBlank(invoice.getString("serial_no"), invoice.getString("serialNo")));
        data.put("checkStatus", invoice.getString("check_status"));
        // 接口导入的发票不关联采集人
        data.put("needUserRelation", "0");
        // A blank collect type defaults to the MSG_SERVICE code.
        if (StringUtils.isBlank(data.getString("collect_type"))) {
            data.put("collect_type", CollectTypeEnum.MSG_SERVICE.getCode());
        }
        InvoiceSaveResult saveResult = saveService.save(data);
        // The main record is reloaded by the returned serial, because none of IMPORT_MAIN_FIELDS
        // is among the main fields the save service writes.
        DynamicObject main = BusinessDataServiceHelper.loadSingle(InvoiceSaveService.MAIN_ENTITY,
                new QFilter[]{new QFilter("serial_no", "=", saveResult.getSerialNo())});
        boolean changed = false;
        for (String field : IMPORT_MAIN_FIELDS) {
            // The test is containsKey, so a key present with a null value writes null onto the
            // main record.
            if (main != null && invoice.containsKey(field)) {
                main.set(field, InvoiceSaveService.dbValue(field, invoice.get(field)));
                changed = true;
            }
        }
        // A second save happens only when at least one import field was present.
        if (changed) {
            SaveServiceHelper.save(new DynamicObject[]{main});
        }
        JSONObject saved = saveResult.getInvoiceJson();
        saved.put("serialNo", saveResult.getSerialNo());
        saved.put("mainId", saveResult.getMainId());
        return saved;
    }
}
