/*
 * Checks ErrorMessages.get on its main cases: a known code, wrapped in a Message object or given
 * plain, maps to its string resource; an unknown code maps to error_unkown; a msg_custom prefix
 * yields the rest of the code as the text; and null yields an empty string.
 */
package app.network;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dalnolin.postcard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ErrorMessages: a server error code (plain or as {"Message":"<code>"}) becomes the text the user sees. */
@RunWith(RobolectricTestRunner.class)
public class ErrorMessagesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void codesMapToText() {
        assertEquals(context.getString(R.string.error_exist_nick), ErrorMessages.get(context, "{\"Message\":\"exist_nick\"}"));
        assertEquals(context.getString(R.string.error_exist_nick), ErrorMessages.get(context, "exist_nick"));
        assertEquals(context.getString(R.string.error_unkown), ErrorMessages.get(context, "{\"Message\":\"no_such_code\"}"));
        assertEquals("Hello", ErrorMessages.get(context, "{\"Message\":\"msg_customHello\"}"));
        assertEquals("", ErrorMessages.get(context, null));
    }
}
