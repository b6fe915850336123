/*
 * Lenient conversions between text and BigDecimal for amounts. Parsing defaults to zero, text can
 * be rounded to a fixed scale, and amounts can be formatted by pattern. Wherever these methods
 * round, they round HALF_UP.
 */
package kd.imc.rim.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class BigDecimalUtil {

    private BigDecimalUtil() {
    }

    /**
     * The value as a BigDecimal: numbers as they are, text trimmed and without thousands
     * separators. Null, blank or non-numeric values give 0, so callers can compare or call
     * intValue() without a null check.
     */
    public static BigDecimal transDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            // A BigDecimal is returned as the same instance with its scale untouched.
            return (BigDecimal) value;
        }
        // Other types go through toString, so Integer 5 gives 5 and "1,234.50" gives 1234.50.
        String text = value.toString().trim().replace(",", "");
        if (text.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * The amount text rounded half-up to the given number of decimals, e.g. "12.345" with 2 gives
     * "12.35" and "8" gives "8.00". Text that is not a number is returned unchanged.
     */
    public static String transToPoint(String value, int scale) {
        if (StringUtils.isBlank(value)) {
            return value;
        }
        try {
            // toPlainString avoids exponent notation. For example, with scale -2 the value 1234
            // gives "1200" rather than "1.2E+3".
            return new BigDecimal(value.trim()).setScale(scale, RoundingMode.HALF_UP).toPlainString();
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /**
     * The amount in a DecimalFormat pattern (e.g. "#,##0.000"), rounded half-up. A null amount
     * gives "".
     */
    public static String format(BigDecimal amount, String pattern) {
        if (amount == null) {
            return "";
        }
        DecimalFormat df = new DecimalFormat(pattern);
        // Without this line DecimalFormat rounds HALF_EVEN, so 2.125 with two decimals would give
        // 2.12 instead of 2.13.
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(amount);
    }
}
