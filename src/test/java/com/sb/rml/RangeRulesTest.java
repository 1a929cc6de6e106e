/*
 * Pins the default time zone to Zurich and checks where TimeUtils puts the bounds of months, years
 * and weeks, and the start of a day some days back. Each bound is compared with a local midnight
 * built by local. Each end bound is one millisecond before the next period's start. The default
 * zone and locale are saved before each test and restored after it, because the tests change both.
 */
package com.sb.rml;

import static org.junit.Assert.assertEquals;

import com.sb.rml.utils.TimeUtils;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The bounds behind the time ranges (job 8) and the composites (jobs 3, 7): TimeUtils gives the
 * first and the last millisecond of a day, week, month or year in the device's zone and locale.
 */
public class RangeRulesTest extends AppTestBase {
    private TimeZone zone;
    private Locale locale;

    @Before
    public void zurich() {
        zone = TimeZone.getDefault();
        locale = Locale.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    /**
     * The month is Calendar's zero-based constant. clear zeroes the time fields, so the result is
     * local midnight in the default zone.
     */
    private static long local(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day);
        return c.getTimeInMillis();
    }

    @Test
    public void monthsAndYearsRunFromTheirFirstToTheirLastMillisecond() {
        // Mid-afternoon in the middle of a leap-year February, so the month has 29 days.
        long leapFeb = local(2024, Calendar.FEBRUARY, 10) + 15 * 3600000L;
        assertEquals(local(2024, Calendar.FEBRUARY, 1), TimeUtils.startingTimeOf(leapFeb, TimeUtils.TYPE_MONTH));
        assertEquals(local(2024, Calendar.MARCH, 1) - 1, TimeUtils.endingTimeOf(leapFeb, TimeUtils.TYPE_MONTH));
        // the month with the change to summer time
        long march = local(2024, Calendar.MARCH, 31) + 12 * 3600000L;
        assertEquals(local(2024, Calendar.APRIL, 1) - 1, TimeUtils.endingTimeOf(march, TimeUtils.TYPE_MONTH));
        // December ends where the next year begins
        long dec = local(2023, Calendar.DECEMBER, 31) + 23 * 3600000L;
        assertEquals(local(2024, Calendar.JANUARY, 1) - 1, TimeUtils.endingTimeOf(dec, TimeUtils.TYPE_MONTH));
        // a year ends on 31 December, also seen from a shorter month
        assertEquals(local(2024, Calendar.JANUARY, 1), TimeUtils.startingTimeOf(leapFeb, TimeUtils.TYPE_YEAR));
        assertEquals(local(2025, Calendar.JANUARY, 1) - 1, TimeUtils.endingTimeOf(leapFeb, TimeUtils.TYPE_YEAR));
    }

    @Test
    public void aWeekRunsSevenDaysFromTheLocalesFirstDay() {
        long wed = local(2024, Calendar.JANUARY, 3) + 12 * 3600000L;
        Locale.setDefault(Locale.US);
        // US weeks start on Sunday, so a Wednesday early in January starts its week in the
        // previous December.
        assertEquals(local(2023, Calendar.DECEMBER, 31), TimeUtils.startingTimeOf(wed, TimeUtils.TYPE_WEEK));
        assertEquals(local(2024, Calendar.JANUARY, 7) - 1, TimeUtils.endingTimeOf(wed, TimeUtils.TYPE_WEEK));
        Locale.setDefault(Locale.GERMANY);
        // German weeks start on Monday, which here is the first day of the year.
        assertEquals(local(2024, Calendar.JANUARY, 1), TimeUtils.startingTimeOf(wed, TimeUtils.TYPE_WEEK));
        assertEquals(local(2024, Calendar.JANUARY, 8) - 1, TimeUtils.endingTimeOf(wed, TimeUtils.TYPE_WEEK));
    }

    @Test
    public void theLastDaysStartAtLocalMidnight() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        Calendar c = Calendar.getInstance();
        // Keeps today's date in Tokyo but zeroes the hour, minute and second; the next line zeroes
        // the millisecond.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, -30);
        assertEquals(c.getTimeInMillis(), TimeUtils.daysAgoFromNow(30));
    }
}
