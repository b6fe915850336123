/*
 * Static string helpers. The first six methods pass straight to Apache Commons Lang's StringUtils,
 * so their null and whitespace rules are that library's. trimToEmpty and append add their own null
 * handling on top. The private constructor keeps the class from being instantiated.
 */
package kd.imc.rim.common.utils;

/**
 * The product's string checks. Null-safe: a null string counts as empty and as blank.
 */
public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return org.apache.commons.lang3.StringUtils.isEmpty(str);
    }

    public static boolean isNotEmpty(String str) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(str);
    }

    public static boolean isBlank(String str) {
        return org.apache.commons.lang3.StringUtils.isBlank(str);
    }

    public static boolean isNotBlank(String str) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(str);
    }

    /** true when both are null or both hold the same characters */
    public static boolean equals(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static String defaultIfBlank(String str, String defaultStr) {
        return org.apache.commons.lang3.StringUtils.defaultIfBlank(str, defaultStr);
    }

    /** the value's text without leading and trailing whitespace; "" for null */
    public static String trimToEmpty(Object value) {
        // Any object is accepted and its toString is trimmed, so a value whose text is only spaces
        // gives "".
        return value == null ? "" : value.toString().trim();
    }

    /** the text followed by the value; a null value adds nothing, a null text counts as "" */
    public static String append(String str, Object value) {
        // Starting from "" for a null text means append(null, 5) gives "5" and append(null, null)
        // gives "".
        StringBuilder sb = new StringBuilder(str == null ? "" : str);
        if (value != null) {
            sb.append(value);
        }
        return sb.toString();
    }
}
