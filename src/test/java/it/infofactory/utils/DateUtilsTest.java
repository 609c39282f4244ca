/*
 * Checks that printTime turns seconds into minutes and two-digit seconds without rolling minutes
 * into hours, so 3661 gives 61:01. It also checks that getDate takes one-based months, so month 1
 * maps to Calendar.JANUARY.
 */
package it.infofactory.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;

public class DateUtilsTest {
    @Test
    public void printsMinutesAndSecondsAndBuildsDatesWithOneBasedMonths() {
        assertEquals("2:05", DateUtils.printTime(125));
        assertEquals("0:00", DateUtils.printTime(0));
        assertEquals("61:01", DateUtils.printTime(3661));
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtils.getDate(2020, 1, 15, 10, 30, 0));
        assertEquals(Calendar.JANUARY, c.get(Calendar.MONTH));
        assertEquals(15, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(10, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, c.get(Calendar.MINUTE));
    }
}
