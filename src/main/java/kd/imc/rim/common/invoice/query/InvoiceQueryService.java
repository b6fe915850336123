/*
 * Reads invoice data in two ways. One is a field projection of the main invoice entity through the
 * query service. The other loads full records of a given type entity matched by serial number,
 * optionally narrowed to one tenant. The array overload of loadBySerialNo only wraps the array as
 * a list, so both overloads share the same blank and empty checks.
 */
package kd.imc.rim.common.invoice.query;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.PropertieUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票查询：发票主表（rim_invoice）按条件查询，发票类型实体按流水号加载（含明细）
 */
public class InvoiceQueryService {

    private static final String MAIN_ENTITY = "rim_invoice";

    /**
     * 按条件查询发票主表的指定字段
     */
    public DynamicObjectCollection findByFilter(String selectFields, QFilter filter) {
        // A null filter becomes a null filter array, so the query has no condition and returns
        // every row of the main entity with the selected fields.
        return QueryServiceHelper.query(MAIN_ENTITY, selectFields, filter == null ? null : filter.toArray());
    }

    public static DynamicObject[] loadBySerialNo(String entity, String tenantNo, String[] serialNos) {
        return loadBySerialNo(entity, tenantNo, serialNos == null ? null : Arrays.asList(serialNos));
    }

    /**
     * 按流水号加载发票类型实体的完整数据（含明细）；tenantNo 为空白时不按租户过滤
     */
    public static DynamicObject[] loadBySerialNo(String entity, String tenantNo, List<String> serialNos) {
        // Returning an empty array here means no "in" filter with an empty value list is built,
        // and no load runs against an unnamed entity.
        if (StringUtils.isBlank(entity) || serialNos == null || serialNos.isEmpty()) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("serial_no", "in", serialNos);
        if (StringUtils.isNotBlank(tenantNo)) {
            filter.and(new QFilter("tenant_no", "=", tenantNo));
        }
        // PropertieUtil builds the select list from the entity's own properties, so the result
        // holds complete records rather than a projection like findByFilter.
        return BusinessDataServiceHelper.load(entity, PropertieUtil.getAllPropertiesSplitByComma(entity, true),
                new QFilter[]{filter});
    }
}
