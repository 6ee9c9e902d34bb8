/*
 * Sends feedback as a newly joined and logged-in account. An empty text is refused with a toast,
 * and the screen stays open. With text, the screen finishes and shows the sent message.
 */
package com.dalnolin.postcard._main.feedback;

import static com.dalnolin.postcard._main.write.Cards.toast;
import static com.dalnolin.postcard._main.write.Cards.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.write.Cards;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Test
    public void feedbackIsSentAndAnEmptyTextIsRefused() {
        Cards.login(Cards.join(1, 2, "FR", "fr"));
        FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // performClick returns true only when a click listener ran, so this also proves the button
        // is wired.
        assertTrue(f.btn_send.performClick());
        assertEquals(f.getString(R.string.error_text_empty), toast());
        assertFalse(f.isFinishing());

        f.ed_question.setText("More hats, please.");
        assertTrue(f.btn_send.performClick());
        until(f::isFinishing);
        assertEquals(f.getString(R.string.msg_send_complete), toast());
    }
}
