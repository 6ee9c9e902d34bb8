/*
 * Opens the inquiry screen from the settings' inquiry row. It checks that sending is refused with
 * a toast while the text is empty, and that once text is typed the inquiry is sent and the screen
 * closes.
 */
package com.dalnolin.postcard._main.inquiry;

import static com.dalnolin.postcard._main.write.Cards.toast;
import static com.dalnolin.postcard._main.write.Cards.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.setting.SettingActivity;
import com.dalnolin.postcard._main.write.Cards;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InquiryWriteActivityTest {

    @Test
    public void anInquiryFromTheSettingsIsSentAndAnEmptyTextIsRefused() {
        Cards.login(Cards.join(1, 2, "FR", "fr"));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(settings.findViewById(R.id.layout_inquiry).performClick());
        Intent next = shadowOf(settings).getNextStartedActivity();
        // The settings screen starts the inquiry with a lock extra of false. Because the default
        // here is true, the check fails if the extra is missing.
        assertFalse(next.getBooleanExtra("lock", true));
        InquiryWriteActivity q = Robolectric.buildActivity(InquiryWriteActivity.class, next).setup().get();
        assertTrue(q.btn_send.performClick());
        assertEquals(q.getString(R.string.error_text_empty), toast());
        // The refused send leaves the screen open, so the same activity takes the typed text next.
        assertFalse(q.isFinishing());

        q.ed_question.setText("How do I get a special bird?");
        assertTrue(q.btn_send.performClick());
        // The send reaches the server asynchronously, so the test waits for the finish before
        // reading the completion toast.
        until(q::isFinishing);
        assertEquals(q.getString(R.string.msg_send_complete), toast());
    }
}
