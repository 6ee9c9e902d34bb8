/*
 * Checks DateRangeChecker.compareDates at chosen times of day, both for a range that crosses
 * midnight and for one inside a day. The current time is set by swapping the JVM's default time
 * zone, not by touching any clock. Each test calls at() before it builds a checker. restore() puts
 * the zone saved at construction back after every test, so later tests see the real zone.
 */
package app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DateRangeChecker (quiet hours): "now" is placed by giving the default time zone an offset. */
@RunWith(RobolectricTestRunner.class)
public class DateRangeCheckerTest {
    private final TimeZone saved = TimeZone.getDefault();

    @After
    public void restore() {
        TimeZone.setDefault(saved);
    }

    /** Makes the local time of day now equal to hh:mm. */
    private static void at(int hh, int mm) {
        // The result is target minutes of day minus current UTC minutes, wrapped into 0..1439. For
        // example, at 23:30 (1410) with UTC at 10:00 (600), 1410 - 600 = 810.
        long offset = Math.floorMod(hh * 60 + mm - System.currentTimeMillis() / 60000, 1440);
        // Folding keeps the offset within ±12 hours: 810 becomes -630, which is UTC-10:30, and
        // 10:00 minus 10:30 reads as 23:30.
        if (offset > 720) offset -= 1440;
        // The offset is converted to milliseconds; at most 720 × 60000 = 43,200,000, so the int
        // cast cannot overflow.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset * 60000), "test"));
    }

    @Test
    public void rangeAcrossMidnightHoldsEveningAndMorning() {
        at(23, 30);
        assertTrue(new DateRangeChecker().compareDates("22:00", "06:00"));
        at(5, 30);
        assertTrue(new DateRangeChecker().compareDates("22:00", "06:00"));
        at(12, 0);
        assertFalse(new DateRangeChecker().compareDates("22:00", "06:00"));
    }

    @Test
    public void rangeWithinOneDay() {
        at(12, 0);
        assertTrue(new DateRangeChecker().compareDates("09:00", "18:00"));
        assertFalse(new DateRangeChecker().compareDates("13:00", "18:00"));
    }
}
