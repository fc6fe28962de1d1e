/*
 * Checks AppUtils' date parsing, ordinal formatting and day and minute arithmetic with the JVM's
 * default locale and time zone pinned, so month names and Calendar fields come out the same on
 * every machine.
 */
package com.mobile.android.grptalk.utils;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The date helpers behind the history rows and the schedule screen.
 */
public class DateHelpersTest {

    private Locale locale;
    private TimeZone timeZone;

    @Before
    public void setUp() {
        // Saved so tearDown can put them back; both defaults are JVM-wide and would leak into
        // later tests.
        locale = Locale.getDefault();
        timeZone = TimeZone.getDefault();
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        TimeZone.setDefault(timeZone);
    }

    private static Date date(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, which Calendar.getInstance() would
        // otherwise take from the current time, so equality with parsed dates holds.
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTime();
    }

    @Test
    public void serverDateTimeIsParsedAndBadInputFallsBackToNow() {
        // Month first and a 12-hour clock: 02:30:00 PM on 03/05 is 14:30 on 5 March.
        assertEquals(date(2024, Calendar.MARCH, 5, 14, 30), AppUtils.parseDateTime("03/05/2024 02:30:00 PM"));

        // Unparseable input yields the current time, so each result is checked to fall between two
        // clock readings taken around the calls.
        long before = System.currentTimeMillis();
        long empty = AppUtils.parseDateTime("").getTime();
        long bad = AppUtils.parseDateTime("not a date").getTime();
        long after = System.currentTimeMillis();
        assertEquals(true, empty >= before && empty <= after);
        assertEquals(true, bad >= before && bad <= after);
    }

    @Test
    public void historyDateCarriesTheOrdinalSuffix() {
        // Each expected string starts with a space; 11th and 13th keep "th", while 1st and 21st
        // take "st".
        assertEquals(" 1st Mar 2024", AppUtils.formatDateWithOrdinal(date(2024, Calendar.MARCH, 1, 9, 0)));
        assertEquals(" 2nd Mar 2024", AppUtils.formatDateWithOrdinal(date(2024, Calendar.MARCH, 2, 9, 0)));
        assertEquals(" 3rd Mar 2024", AppUtils.formatDateWithOrdinal(date(2024, Calendar.MARCH, 3, 9, 0)));
        assertEquals(" 11th Mar 2024", AppUtils.formatDateWithOrdinal(date(2024, Calendar.MARCH, 11, 9, 0)));
        assertEquals(" 13th Mar 2024", AppUtils.formatDateWithOrdinal(date(2024, Calendar.MARCH, 13, 9, 0)));
        assertEquals(" 21st Mar 2024", AppUtils.formatDateWithOrdinal(date(2024, Calendar.MARCH, 21, 9, 0)));
        assertEquals(" 24th Mar 2024", AppUtils.formatDateWithOrdinal(date(2024, Calendar.MARCH, 24, 9, 0)));
    }

    @Test
    public void scheduleSpansCountWholeDaysAndMinutesWithinTheHour() {
        Date start = date(2024, Calendar.JANUARY, 30, 10, 0);
        // January 2024 has 31 days, so three days from 30 January lands on 2 February at the same
        // time of day.
        assertEquals(date(2024, Calendar.FEBRUARY, 2, 10, 0), AppUtils.addDays(start, 3));

        // 36 hours is one whole day; an end before the start counts down.
        assertEquals(1, AppUtils.daysBetween(start, date(2024, Calendar.JANUARY, 31, 22, 0)));
        assertEquals(-2, AppUtils.daysBetween(start, date(2024, Calendar.JANUARY, 28, 10, 0)));
        // 135 minutes gives the 15 past the hour.
        assertEquals(15, AppUtils.minutesBetween(start, date(2024, Calendar.JANUARY, 30, 12, 15)));
    }
}
