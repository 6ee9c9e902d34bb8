/*
 * parse reads the server's UTC text into a Date, and format writes it again with a display pattern
 * in the device's zone and language. Text that cannot be read passes through unchanged instead of
 * throwing. Durations are plain arithmetic on seconds, and the boost remainder is relative to the
 * current clock.
 */
package app.util;

import android.content.Context;
import android.text.format.DateUtils;

import app.util2.StringUtils;

import com.dalnolin.postcard.common.custom.ToastHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shows the server's dates and durations. Dates arrive as UTC ISO text in the same form
 * ServiceFactory's Gson uses ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") and are shown in the device's zone;
 * durations arrive as a number of seconds.
 */
public class DateTimeUtils {

    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Null for empty or unreadable text.
     */
    private static Date parse(String serverDate) {
        if (StringUtils.isEmpty(serverDate))
            return null;
        // A new formatter per call, since SimpleDateFormat is not thread-safe. Locale.US keeps
        // parsing fixed whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
        // Without this the 'Z' suffix, which is only a quoted letter, would be read in the
        // device's zone, shifting the time.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(serverDate);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Text that is not a server date is shown as it came ("" for null).
     */
    private static String format(String serverDate, String pattern) {
        Date date = parse(serverDate);
        if (date == null)
            return serverDate == null ? "" : serverDate;
        // The pattern has no zone set, so output is in the device's default zone, with weekday
        // names in its language.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * Date, weekday and time of day, e.g. "2024.05.01 (Wed) 14:30".
     */
    public static String getDayWeekTimeString(Context context, String serverDate) {
        return format(serverDate, "yyyy.MM.dd (E) HH:mm");
    }

    /**
     * The day only, e.g. "2024.05.01".
     */
    public static String getDate(String serverDate) {
        return format(serverDate, "yyyy.MM.dd");
    }

    /**
     * Month, day and time of day, e.g. "05.01 14:30".
     */
    public static String getDate2(String serverDate) {
        return format(serverDate, "MM.dd HH:mm");
    }

    /**
     * A number of seconds as hours, minutes and seconds, e.g. "86400" gives "24:00:00". Text that
     * is not a number is shown as it came ("" for null).
     */
    public static String getCoconutTimeLimitString(Context context, String seconds) {
        long total;
        try {
            // Surrounding spaces are trimmed: " 3725 " gives 1 hour, 2 minutes and 5 seconds, that
            // is "1:02:05". Hours are not capped at 24.
            total = Long.parseLong(seconds.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return seconds == null ? "" : seconds;
        }
        return String.format(Locale.US, "%d:%02d:%02d", total / 3600, (total / 60) % 60, total % 60);
    }

    /**
     * Toasts how far the boost's end date is from now (e.g. "In 3 hours") and returns that text;
     * an unreadable date shows nothing and returns "".
     */
    public static String getBoostRemainDate(Context context, String serverDate) {
        Date end = parse(serverDate);
        if (end == null)
            return "";
        // Minutes are the smallest unit shown; a date already past reads as time ago rather than
        // time ahead.
        String remain = DateUtils.getRelativeTimeSpanString(end.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
        ToastHelper.show(context, remain);
        return remain;
    }
}
