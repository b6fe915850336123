/*
 * Date helpers built on java.util.Date, Calendar and commons-lang3 DateUtils, all working in the
 * JVM's default time zone. Parsing is strict and reports bad input as KDBizException with a
 * localised message. The period helpers compose one another; for example, getLastDateOfMonth takes
 * the first of the month, adds a month, steps back a day and then takes the day end.
 */
package kd.imc.rim.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import kd.bos.exception.KDBizException;
import kd.bos.dataentity.resource.ResManager;

/**
 * Dates for periods and ranges. Days start at 00:00:00.000 and end at 23:59:59 (no
 * milliseconds, so an end stored in a database column with whole seconds stays equal). Weeks run
 * Monday to Sunday. Null dates give null.
 */
public class DateUtils {

    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

    /** what stringToDate(String) accepts, longest first */
    private static final String[] PARSE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm:ss",
        "yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMddHHmmss", "yyyyMMdd", "yyyy-MM", "yyyyMM"};

    /**
     * The text must be exactly four digits followed by 01 to 12, so month 13 or a five-digit text
     * fails. The year digits are not range-checked.
     */
    private static final Pattern YYYYMM = Pattern.compile("\\d{4}(0[1-9]|1[0-2])");

    private DateUtils() {
    }

    /** the date as yyyy-MM-dd; null gives null */
    public static String format(Date date) {
        return format(date, DEFAULT_DATE_FORMAT);
    }

    /** the date in the SimpleDateFormat pattern; null gives null */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // A fresh SimpleDateFormat each call keeps this static method free of shared mutable
        // formatter state.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Text in one of the usual forms (yyyy-MM-dd HH:mm:ss, yyyy-MM-dd, yyyy/MM/dd, yyyyMMdd,
     * yyyy-MM, yyyyMM, ...). Blank text gives null; text in no known form throws KDBizException.
     */
    public static Date stringToDate(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            // The text is trimmed first. The yyyy-MM and yyyyMM forms give the first of the month
            // at 00:00.
            return org.apache.commons.lang3.time.DateUtils.parseDateStrictly(text.trim(), PARSE_PATTERNS);
        } catch (ParseException e) {
            throw badDate(text, "yyyy-MM-dd");
        }
    }

    /**
     * The value in the pattern; a Date is returned as it is, null or blank text gives null. Text
     * that does not fit the pattern throws KDBizException.
     */
    public static Date stringToDate(Object value, String pattern) {
        if (value instanceof Date) {
            // A Date passes through unchanged even where the pattern is coarser, so the time of
            // day is kept under yyyy-MM-dd.
            return (Date) value;
        }
        if (value == null || StringUtils.isBlank(value.toString())) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        // Non-lenient parsing makes month 13 throw instead of rolling over into the next year.
        sdf.setLenient(false);
        try {
            return sdf.parse(value.toString().trim());
        } catch (ParseException e) {
            throw badDate(value.toString(), pattern);
        }
    }

    private static KDBizException badDate(String text, String pattern) {
        return new KDBizException(String.format(ResManager.loadKDString("日期[%1$s]格式错误,正确格式为:%2$s",
                "DateUtils_0", "imc-rim-common"), text, pattern));
    }

    /** true for a six-digit year and month such as 202401 (month 01 to 12) */
    public static boolean matchyyyyMM(String text) {
        return text != null && YYYYMM.matcher(text).matches();
    }

    public static Date addDay(Date date, int days) {
        // commons-lang3 returns a new Date, so the argument is unchanged. Negative days go back.
        return date == null ? null : org.apache.commons.lang3.time.DateUtils.addDays(date, days);
    }

    /** calendar months; the day is kept or moved back to the month's last day (Jan 31 + 1 = Feb 28/29) */
    public static Date addMonth(Date date, int months) {
        return date == null ? null : org.apache.commons.lang3.time.DateUtils.addMonths(date, months);
    }

    public static Date addYear(Date date, int years) {
        // Feb 29 plus one year becomes Feb 28, with the same clamping as addMonth.
        return date == null ? null : org.apache.commons.lang3.time.DateUtils.addYears(date, years);
    }

    /**
     * Whole calendar days from the second date to the first (times of day are ignored), e.g.
     * (Jan 31, Jan 1) gives 30; negative when the first date is earlier. A null date gives 0.
     */
    public static long daysBetween(Date later, Date earlier) {
        if (later == null || earlier == null) {
            return 0L;
        }
        // Comparing LocalDates drops the time of day. So 23:59 on one day to 00:01 on the next
        // counts as 1 day, although only two minutes apart.
        return ChronoUnit.DAYS.between(toLocalDate(earlier), toLocalDate(later));
    }

    /** like Date.compareTo, to the millisecond; a null date is earlier than any date */
    public static int compare(Date a, Date b) {
        if (a == null || b == null) {
            // Two nulls compare equal.
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return a.compareTo(b);
    }

    /** the start of the date's day */
    public static Date trunc(Date date) {
        return getDayStart(date);
    }

    public static Date getDayStart(Date date) {
        // truncate zeroes the hour, minute, second and millisecond in the default zone.
        return date == null ? null : org.apache.commons.lang3.time.DateUtils.truncate(date, Calendar.DATE);
    }

    /** 23:59:59 of the date's day */
    public static Date getDayEnd(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        // Starting from the day start leaves the milliseconds at 0, since only hour, minute and
        // second are set afterwards.
        c.setTime(getDayStart(date));
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        return c.getTime();
    }

    /** 23:59:59 of the date's day, as getDayEnd */
    public static Date getDayEndTime(Date date) {
        return getDayEnd(date);
    }

    /** yesterday at the current time of day */
    public static Date getLastDay() {
        // For example, called at 14:30 on Mar 1 it gives 14:30 on the last day of February.
        return addDay(new Date(), -1);
    }

    /** the first day of the date's month at 00:00:00 */
    public static Date getFirstDateOfMonth(Date date) {
        return date == null ? null : org.apache.commons.lang3.time.DateUtils.truncate(date, Calendar.MONTH);
    }

    /** the last day of the date's month at 23:59:59, so anything dated that day is still within it */
    public static Date getLastDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        // For Feb 10 in a leap year: Feb 1, then Mar 1, then Feb 29 at 23:59:59. Going through the
        // first of the month avoids addMonth's day clamping.
        return getDayEnd(addDay(addMonth(getFirstDateOfMonth(date), 1), -1));
    }

    /** the last day of the current month at 23:59:59 */
    public static Date getLastDayOfMonth() {
        return getLastDateOfMonth(new Date());
    }

    /** the first day of the previous month at 00:00:00 */
    public static Date getPrevMonthFirstDate() {
        // Truncating first keeps the day at 1, so addMonth never has to clamp a day such as the
        // 31st.
        return addMonth(getFirstDateOfMonth(new Date()), -1);
    }

    /**
     * The first day, at 00:00:00, of the three calendar months that end with the date's month,
     * e.g. any day in May gives March 1.
     */
    public static Date getFirstDateOfThreeMonth(Date date) {
        // Two months back from the month's first day, so the date's own month counts as the third.
        return date == null ? null : addMonth(getFirstDateOfMonth(date), -2);
    }

    /** Monday of the current week at 00:00:00 */
    public static Date getFirstDayOfWeek() {
        // The offset is computed from DAY_OF_WEEK, so the locale's first day of week does not
        // shift the result.
        Calendar c = Calendar.getInstance();
        c.setTime(getDayStart(new Date()));
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        // Calendar counts Sunday as day 1; Sunday belongs to the week that began six days before.
        int back = dayOfWeek == Calendar.SUNDAY ? 6 : dayOfWeek - Calendar.MONDAY;
        c.add(Calendar.DATE, -back);
        return c.getTime();
    }

    /** Sunday of the current week at 23:59:59 */
    public static Date getLastDayOfWeek() {
        // Six days are added to Monday's start, so the result is always Sunday of the same week.
        return getDayEnd(addDay(getFirstDayOfWeek(), 6));
    }

    private static LocalDate toLocalDate(Date date) {
        // The conversion uses the JVM's default zone, matching the Calendar-based helpers above.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
