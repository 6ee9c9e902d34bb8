/*
 * Null-safe emptiness checks and thousands grouping, shared by the utility classes.
 */
package app.util2;

import java.util.Locale;

/**
 * Null-safe text checks and number formatting used across the app.
 */
public class StringUtils {

    /**
     * True for null or a zero-length text; whitespace counts as content.
     */
    public static boolean isEmpty(CharSequence text) {
        // Only a zero length counts as empty, so " " is not empty.
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    /**
     * Groups the digits by thousands with commas, e.g. 1234567 gives "1,234,567".
     */
    public static String makeComma(long number) {
        // Locale.US makes the separator always a comma whatever the device language; -1234 gives
        // "-1,234".
        return String.format(Locale.US, "%,d", number);
    }
}
