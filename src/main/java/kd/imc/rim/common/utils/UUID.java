/*
 * Produces three kinds of identifier: random hex ids from java.util.UUID, batch numbers made of
 * time plus random digits, and sequential bill numbers. getNumber combines the largest counter
 * already saved in an entity with the last number it handed out, kept through CacheHelper for a
 * day, and then stores the new number back. Two calls in a row therefore give consecutive numbers
 * even before either bill is saved. counterOf reads a counter back out of a number for both
 * sources.
 */
package kd.imc.rim.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Ids, batch numbers and bill numbers.
 */
public class UUID {

    /** digits of the counter that getNumber appends to its prefix */
    private static final int NUMBER_DIGITS = 4;
    /** how long getNumber remembers the last number it handed out, in seconds */
    private static final int NUMBER_CACHE_SECONDS = 24 * 3600;

    private UUID() {
    }

    /** a random id of 32 lower-case hex digits (a UUID without dashes) */
    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /** a random id of 32 hex digits, each half zero-padded to 16 digits */
    public static String randomUUIDZero() {
        java.util.UUID u = java.util.UUID.randomUUID();
        // %016x keeps leading zeros in each 64-bit half and prints negative longs as their
        // unsigned hex, so the result is always exactly 32 digits.
        return String.format("%016x%016x", u.getMostSignificantBits(), u.getLeastSignificantBits());
    }

    /** the time to the millisecond (yyyyMMddHHmmssSSS) followed by four random digits */
    public static String getBatchNo() {
        // A SimpleDateFormat is created per call because instances of that class are not
        // thread-safe; the result is 17 time digits plus 4 random ones, 21 characters.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + getRandomNum(4);
    }

    /** the prefix followed by getBatchNo(), e.g. READY202401051030001234711 */
    public static String getBatchNo(String prefix) {
        // A null prefix gives the plain batch number.
        return (prefix == null ? "" : prefix) + getBatchNo();
    }

    /** the tax number followed by getBatchNo(), so batches of different tax numbers never collide */
    public static String getBatchNoByTaxNo(String taxNo) {
        return getBatchNo(taxNo);
    }

    /** count random decimal digits (leading zeros kept) */
    public static String getRandomNum(int count) {
        // Math.max keeps the capacity from going negative, which the StringBuilder constructor
        // would reject; a negative count gives "".
        StringBuilder sb = new StringBuilder(Math.max(count, 0));
        ThreadLocalRandom r = ThreadLocalRandom.current();
        for (int i = 0; i < count; i++) {
            // '0' plus a value from 0 to 9 always stays within the digit characters.
            sb.append((char) ('0' + r.nextInt(10)));
        }
        return sb.toString();
    }

    /** a random int from 0 to bound - 1; a bound below 1 gives 0 */
    public static int getOneRandom(int bound) {
        return bound < 1 ? 0 : ThreadLocalRandom.current().nextInt(bound);
    }

    /** the next number of the entity's "number" field for the prefix, see getNumber(String, String, Object, String) */
    public static String getNumber(String prefix, String cacheKey, Object entityId) {
        return getNumber(prefix, cacheKey, entityId, "number");
    }

    /**
     * The prefix followed by a four-digit counter, e.g. FPY20240105 gives FPY202401050001, then
     * FPY202401050002. The counter follows the highest number with that prefix already saved in
     * the entity's field and the last one handed out under cacheKey (a number shown on a new,
     * unsaved form is not handed out twice).
     */
    public static synchronized String getNumber(String prefix, String cacheKey, Object entityId, String numberField) {
        // A null prefix is read as "", so every number in the field then counts.
        String pre = prefix == null ? "" : prefix;
        long max = 0L;
        // Without an entity name, only the cached last number decides the counter.
        if (entityId != null && StringUtils.isNotBlank(entityId.toString())) {
            // The like filter on pre% also returns longer prefixes, e.g. prefix AB matches
            // ABC0007; counterOf gives those 0, so they never raise the counter.
            for (DynamicObject row : QueryServiceHelper.query(entityId.toString(), numberField,
                    new QFilter[]{new QFilter(numberField, "like", pre + "%")})) {
                max = Math.max(max, counterOf(row.getString(numberField), pre));
            }
        }
        // The cache entry is per cacheKey and prefix, so the same cacheKey with a new prefix
        // starts again from the saved numbers.
        String key = cacheKey + ":" + pre;
        max = Math.max(max, counterOf(CacheHelper.get(key), pre));
        // Example: saved AB0003 and cached AB0005 give max 5 and number AB0006. The counter is
        // padded to at least four digits but never cut, so after AB9999 comes AB10000.
        String number = pre + org.apache.commons.lang3.StringUtils.leftPad(String.valueOf(max + 1), NUMBER_DIGITS, '0');
        // Storing the number just issued is what makes the next call skip it, even if this bill is
        // never saved.
        CacheHelper.put(key, number, NUMBER_CACHE_SECONDS);
        return number;
    }

    private static long counterOf(String number, String prefix) {
        if (number == null || !number.startsWith(prefix)) {
            return 0L;
        }
        String rest = number.substring(prefix.length());
        // Only 1 to 18 digits are parsed, which always fits in a long; anything else after the
        // prefix, such as a suffix or a 19-digit run, counts as 0.
        return rest.matches("\\d{1,18}") ? Long.parseLong(rest) : 0L;
    }
}
