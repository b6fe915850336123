/*
 * Reads a currency's amount precision and turns a precision into DecimalFormat patterns of the
 * kind BigDecimalUtil.format takes. A null precision means two decimals, and a negative one means
 * none.
 */
package kd.imc.rim.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Amount precision of a currency, read from the currency basedata (bd_currency.amtprecision).
 */
public class CurrencyUtils {

    private CurrencyUtils() {
    }

    /** the currency's amount precision; null when the id is 0 or no currency or precision is stored */
    public static Integer getAmtPrecision(long currencyId) {
        // Id 0 is treated as no currency and skips the query.
        if (currencyId == 0L) {
            return null;
        }
        DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "id,amtprecision",
                new QFilter[]{new QFilter("id", "=", currencyId)});
        // A stored precision that is present but not numeric passes this check and becomes 0
        // through transDecimal.
        if (currency == null || currency.get("amtprecision") == null
                || StringUtils.isBlank(currency.getString("amtprecision"))) {
            return null;
        }
        return BigDecimalUtil.transDecimal(currency.get("amtprecision")).intValue();
    }

    /** a pattern with thousands separators and the precision's decimals, e.g. 3 gives "#,##0.000" */
    public static String getDeliFormatByPrecision(Integer precision) {
        return "#,##0" + decimals(precision);
    }

    /** a pattern without separators and with the precision's decimals, e.g. 3 gives "0.000", 0 gives "0" */
    public static String getFormatByPrecision(Integer precision) {
        return "0" + decimals(precision);
    }

    private static String decimals(Integer precision) {
        // Examples: null gives ".00", -1 gives "", and 4 gives ".0000".
        int p = precision == null ? 2 : Math.max(precision, 0);
        return p == 0 ? "" : "." + org.apache.commons.lang3.StringUtils.repeat('0', p);
    }
}
