/*
 * Totals the invoices that are pre-selected and waiting for confirmation for one buyer tax number
 * and tax month. Each public query builds a filter, either on tax invoices by authenticate flag 4
 * and purpose, or on passenger-transport invoices by transport flag. All of them then go through
 * query, which reads ids and effective tax amounts from rim_invoice and sums the amounts. An
 * optional extra filter is combined with AND by passing it as a second filter.
 */
package kd.imc.rim.common.invoice.deduction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 待确认的预勾选发票。每个查询返回 {ids, num, taxAmount}（有效税额合计），没有发票时为空 Map。
 */
public class ReadyDeductConfirmService {

    /**
     * 预勾选为抵扣（用途 1，deductionPurpose 为空时）或给定用途的税务发票
     */
    public Map<String, Object> queryDeductReadySelect(List<Long> orgIds, QFilter extFilter, String taxNo, Date taxPeriod,
                                                      Long[] invoiceTypes, String deductionPurpose) {
        // Only null falls back to purpose 1. An empty string is passed through unchanged and
        // matches only invoices whose stored purpose is empty.
        return queryTaxInvoice(orgIds, extFilter, taxNo, taxPeriod, invoiceTypes, deductionPurpose == null ? DeductionConstant.PURPOSE_DEDUCTION : deductionPurpose);
    }

    /**
     * 预勾选为不抵扣（用途 2）的税务发票
     */
    public Map<String, Object> queryUnDeductReadySelect(List<Long> orgIds, QFilter extFilter, String taxNo, Date taxPeriod,
                                                        Long[] invoiceTypes) {
        return queryTaxInvoice(orgIds, extFilter, taxNo, taxPeriod, invoiceTypes, DeductionConstant.PURPOSE_UNDEDUCTION);
    }

    /**
     * 预勾选为退税（用途 3）的发票
     */
    public Map<String, Object> queryVatDrawBackReadySelect(List<Long> orgIds, QFilter extFilter, String taxNo, Date taxPeriod,
                                                           Long[] invoiceTypes) {
        return queryTaxInvoice(orgIds, extFilter, taxNo, taxPeriod, invoiceTypes, DeductionConstant.PURPOSE_DRAWBACK);
    }

    /**
     * 购方为本税号、旅客运输抵扣标识为 transportFlag 的旅客运输发票
     */
    public Map<String, Object> queryDeductCalcOrdinary(List<Long> orgIds, QFilter extFilter, String taxNo, Date taxPeriod,
                                                       String transportFlag) {
        // The buyer tax number is added after the shared transport filter, so these results are
        // limited to tickets issued to this tax number.
        QFilter filter = transportFilter(orgIds, taxPeriod, transportFlag).and("buyer_tax_no", "=", taxNo);
        return query(filter, extFilter);
    }

    /**
     * 没有购方税号（火车票、机票等）的旅客运输发票，按组织归属
     */
    public Map<String, Object> queryDedutCalcOthers(List<Long> orgIds, QFilter extFilter, Date taxPeriod, String transportFlag) {
        // A missing buyer is matched both as null and as an empty string, since either can be
        // stored. There is no taxNo condition, so these invoices are scoped only by org.
        QFilter noBuyer = new QFilter("buyer_tax_no", "is null", null).or("buyer_tax_no", "=", "");
        QFilter filter = transportFilter(orgIds, taxPeriod, transportFlag).and(noBuyer);
        return query(filter, extFilter);
    }

    private Map<String, Object> queryTaxInvoice(List<Long> orgIds, QFilter extFilter, String taxNo, Date taxPeriod,
                                                Long[] invoiceTypes, String deductionPurpose) {
        // The tax period is moved to the first day of its month, so any date within the month
        // matches the stored period. Flag 4 limits the result to pre-selected invoices.
        QFilter filter = new QFilter("org", "in", orgIds)
                .and("buyer_tax_no", "=", taxNo)
                .and("tax_period", "=", DateUtils.getFirstDateOfMonth(taxPeriod))
                .and("authenticate_flag", "=", "4")
                .and("deduction_purpose", "=", deductionPurpose)
                .and("invoice_type", "in", invoiceTypes)
                .and("delete", "=", "1");
        return query(filter, extFilter);
    }

    /**
     * Shared by both transport queries. It limits rows to transport invoice types and live rows,
     * and leaves the buyer condition to the caller.
     */
    private QFilter transportFilter(List<Long> orgIds, Date taxPeriod, String transportFlag) {
        return new QFilter("org", "in", orgIds)
                .and("tax_period", "=", DateUtils.getFirstDateOfMonth(taxPeriod))
                .and("transport_deduction", "=", transportFlag)
                .and("invoice_type", "in", InputInvoiceTypeEnum.getTransportTypes())
                .and("delete", "=", "1");
    }

    private Map<String, Object> query(QFilter filter, QFilter extFilter) {
        // Filters passed as separate array elements are combined with AND. A null extFilter is
        // left out rather than passed as a null element.
        QFilter[] filters = extFilter == null ? new QFilter[]{filter} : new QFilter[]{filter, extFilter};
        DynamicObjectCollection rows = QueryServiceHelper.query("rim_invoice", "id,effective_tax_amount", filters);
        Map<String, Object> result = new HashMap<>(4);
        // When nothing matches, an empty map is returned rather than one with num 0, so callers
        // must handle missing keys.
        if (rows.isEmpty()) {
            return result;
        }
        List<Long> ids = new ArrayList<>(rows.size());
        BigDecimal taxAmount = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
            BigDecimal amount = row.getBigDecimal("effective_tax_amount");
            // Null tax amounts count as zero. For example, rows with 10.00, null and 5.50 give
            // taxAmount 15.50 and num 3.
            taxAmount = taxAmount.add(amount == null ? BigDecimal.ZERO : amount);
        }
        result.put("ids", ids);
        result.put("num", ids.size());
        result.put("taxAmount", taxAmount);
        return result;
    }
}
