/*
 * Checks the tax-period, date and rule-expression helpers that the jobs rely on, partly through a
 * scenario and partly by direct calls with fixed dates.
 */
package kd.imc.rim.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.imc.rim.Scenarios;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ScriptUtils;

/**
 * The period, date-range and rule-expression computations the jobs rest on.
 */
public class CommonUtilsPeriodTest {

    @Test
    public void changeTaxPeriodOffersMonthBeforeToMonthAfter() {
        String out = Scenarios.run("common-change-tax-period");
        // The period picker spans one month before to one month after, here December 2023 to
        // February 2024, and returns the chosen period 202312.
        assertTrue(out.contains("[control taxperiod] setMinDate(2023-12-01 00:00:00)"));
        assertTrue(out.contains("[control taxperiod] setMaxDate(2024-02-01 00:00:00)"));
        assertTrue(out.contains("[view] returnDataToParent {\"taxPeriod\":\"202312\",\"status\":\"1\"}"));
    }

    @Test
    public void lastDayOfPeriodStillInsideAndRangeCountsCalendarDays() {
        // an invoice issued during the last day of the tax period passes the "not after the period" check
        assertEquals("2024-02-29 23:59:59", DateUtils.format(DateUtils.getLastDateOfMonth(DateUtils.stringToDate("2024-02-10")), "yyyy-MM-dd HH:mm:ss"));
        assertTrue(DateUtils.stringToDate("2024-02-29 18:30:00").compareTo(DateUtils.getLastDateOfMonth(DateUtils.stringToDate("202402", "yyyyMM"))) <= 0);
        // Jan 1 evening to Jan 31 morning is 30 days: a 31-day limit still allows it
        assertEquals(30L, DateUtils.daysBetween(DateUtils.stringToDate("2024-01-31 08:00:00"), DateUtils.stringToDate("2024-01-01 20:00:00")));
        // Going back a month from December 31 clamps to November 30, because November has no 31st.
        assertEquals("2023-11-30", DateUtils.format(DateUtils.addMonth(DateUtils.stringToDate("2023-12-31"), -1)));
    }

    @Test
    public void fileUrlLookupSkipsEmptyValues() {
        Map<String, Object> file = new HashMap<>();
        file.put("pdf_url", "");
        file.put("tax_pdf_url", "/tax/1.pdf");
        // The empty pdf_url is skipped and the next key is used; with only the empty key the
        // result is null.
        assertEquals("/tax/1.pdf", CommonUtils.getJsonValue(file, String.class, true, "pdf_url", "tax_pdf_url"));
        assertNull(CommonUtils.getJsonValue(file, String.class, true, "pdf_url"));
        // The value is trimmed and split on the full-width comma, and the empty piece after it is
        // dropped.
        assertEquals(Collections.singletonList("A1"), CommonUtils.getMultiValues(" A1 ，"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unbalancedRuleBracketsAreRefused() {
        assertTrue(ScriptUtils.eval("(true&&true)||true"));
        // The balanced expression must evaluate true first; the unbalanced one must throw
        // IllegalArgumentException, which the test expects.
        ScriptUtils.eval("((true)||true");
    }
}
