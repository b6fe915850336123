/*
 * Builds one platform query filter from a loose parameter map and loads the invoice rows of an
 * invoice-assistant folder from this tenant's own database. getRimInvoiceList first picks the
 * folder condition by listType, then adds optional state, usage, creation-date and seller-name
 * conditions; the private helpers turn parameter values into an org id, a cleaned list of strings
 * and a Date. Nothing is kept between calls.
 */
package kd.imc.rim.common.multitenant.helper;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * The invoice folders of the invoice assistant, read from this tenant's own data.
 */
public class RimInvoiceHelper {
    /**
     * Columns loaded for each row; a caller that reads another field of the result needs it added
     * here.
     */
    private static final String FIELDS = "id,invoice_info,saler_name,invoice_no,total_amount,total_tax_amount,invoice_date,buyer_name,createtime";

    private RimInvoiceHelper() {
    }

    /**
     * The not deleted invoices of one folder, newest first. listType "operate_company_invoice" takes the invoices
     * collected for orgId (the current org when below 1); "operate_supplier_invoice" those of the sellers salerName
     * (else salerTaxNo) in orgId, none when neither is given; any other the invoices of the collecting user (and
     * rim_user when given). Narrowed by original_state, status ("0" unused, other used), start_date..end_date (whole
     * days) and, outside the supplier folder, search_text in the seller name.
     */
    @SuppressWarnings("unchecked")
    public static Object[] getRimInvoiceList(String entity, Map<String, Object> params) {
        // Every later condition is joined with and, so each one can only narrow this base filter.
        QFilter filter = new QFilter("delete", "=", "1");
        Object listType = params.get("listType");
        if ("operate_company_invoice".equals(listType)) {
            filter.and(new QFilter("collect_org_entry.collect_org", "=", orgId(params)));
        } else if ("operate_supplier_invoice".equals(listType)) {
            // Unchecked casts: salerName and salerTaxNo must be lists of strings, otherwise a
            // ClassCastException is thrown here or in notEmpty.
            List<String> names = notEmpty((List<String>) params.get("salerName"));
            List<String> taxNos = notEmpty((List<String>) params.get("salerTaxNo"));
            // Names win over tax numbers: with both given only the name condition applies.
            if (!names.isEmpty()) {
                filter.and(new QFilter("saler_name", "in", names));
            } else if (!taxNos.isEmpty()) {
                filter.and(new QFilter("saler_tax_no", "in", taxNos));
            } else {
                // Returning before any query keeps a folder with no seller given from loading
                // every invoice of the org.
                return new Object[0];
            }
            filter.and(new QFilter("org", "=", orgId(params)));
        } else {
            filter.and(new QFilter("collect_user_entry.collect_user", "=", FpzsMainService.getUserId(params)));
            if (params.get("rim_user") != null) {
                filter.and(new QFilter("collect_user_entry.rim_user", "=", params.get("rim_user")));
            }
        }
        String originalState = (String) params.get("original_state");
        if (StringUtils.isNotEmpty(originalState)) {
            filter.and(new QFilter("original_state", "=", originalState));
        }
        String status = (String) params.get("status");
        // "0" selects expense_status "1" and any other non-empty status its opposite; null or ""
        // leaves usage unfiltered.
        if ("0".equals(status)) {
            filter.and(new QFilter("expense_status", "=", "1"));
        } else if (StringUtils.isNotEmpty(status)) {
            filter.and(new QFilter("expense_status", "!=", "1"));
        }
        Date start = toDate(params.get("start_date"));
        Date end = toDate(params.get("end_date"));
        if (start != null) {
            // The lower bound is inclusive from the truncated start date.
            filter.and(new QFilter("createtime", ">=", DateUtils.trunc(start)));
        }
        if (end != null) {
            // The upper bound is the truncated day after end_date and is exclusive, so with
            // start_date and end_date both on day D everything created during day D matches.
            filter.and(new QFilter("createtime", "<", DateUtils.trunc(DateUtils.addDay(end, 1))));
        }
        String searchText = (String) params.get("search_text");
        // The supplier folder is already chosen by seller, so the free-text seller search is not
        // applied there.
        if (StringUtils.isNotEmpty(searchText) && !"operate_supplier_invoice".equals(listType)) {
            filter.and(new QFilter("saler_name", "like", "%" + searchText + "%"));
        }
        return BusinessDataServiceHelper.load(entity, FIELDS, new QFilter[]{filter}, "createtime desc");
    }

    /**
     * An orgId of 0 or below, e.g. 0 or -1, is replaced by the org of the current request.
     */
    private static long orgId(Map<String, Object> params) {
        long orgId = BigDecimalUtil.transDecimal(params.get("orgId")).longValue();
        return orgId < 1 ? RequestContext.get().getOrgId() : orgId;
    }

    /**
     * Null gives an empty list; null and "" entries are dropped, so ["A", "", null] becomes ["A"].
     */
    private static List<String> notEmpty(List<String> list) {
        return list == null ? java.util.Collections.emptyList()
                : list.stream().filter(StringUtils::isNotEmpty).collect(Collectors.toList());
    }

    /**
     * A Date is used as it is, a Number as epoch milliseconds and other text through
     * DateUtils.stringToDate; null or empty text gives null, which leaves that bound open.
     */
    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return value == null || value.toString().isEmpty() ? null : DateUtils.stringToDate(value.toString());
    }
}
