/*
 * Reports a postcard from the postbox through ReportWriteActivity, checking the screen's rules
 * before anything is sent and the server state afterwards. A second account sends a card in my
 * language, so it appears in my "N" box. The report screen is built from the intent
 * ReportWriteActivity.open starts from a plain host activity. The run goes through an empty send,
 * the fifth reason that needs text, a cancelled and then a confirmed send. It then checks the
 * result, that the card has left the box, and that a second report is refused.
 */
package com.dalnolin.postcard._main.report;

import static com.dalnolin.postcard._main.write.Cards.box;
import static com.dalnolin.postcard._main.write.Cards.click;
import static com.dalnolin.postcard._main.write.Cards.join;
import static com.dalnolin.postcard._main.write.Cards.login;
import static com.dalnolin.postcard._main.write.Cards.send;
import static com.dalnolin.postcard._main.write.Cards.started;
import static com.dalnolin.postcard._main.write.Cards.text;
import static com.dalnolin.postcard._main.write.Cards.toast;
import static com.dalnolin.postcard._main.write.Cards.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import app.network.ServiceFactory;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.postbox.message.PostboxMessage;
import com.dalnolin.postcard._main.write.Cards;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Reporting a postcard (ReportWriteActivity) against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ReportWriteActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aReasonIsNeededAndTheReportedCardLeavesThePostbox() {
        String lang = Cards.lang();
        UserSettings me = login(join(1, 2, "KR", lang));
        send(join(2, 2, "US", "en"), "Something nobody should send", lang, 1);
        // The first card in my "N" box is the one just sent; its _id and from_nick feed the
        // report.
        PostboxMessage card = box(me, "N").get(0);
        Activity postbox = Robolectric.buildActivity(Activity.class).setup().get();
        // open is called on a plain Activity only to capture the intent it starts;
        // started(postbox) then hands that intent to the real ReportWriteActivity.
        ReportWriteActivity.open(postbox, card._id, ReportWriteActivity.ReportType.POSTCARD, card.from_nick);
        ReportWriteActivity r = Robolectric.buildActivity(ReportWriteActivity.class, started(postbox)).setup().get();
        assertEquals(card.from_nick, r.tv_target.getText().toString());

        // Sending with no reason picked is refused with a toast.
        r.btn_send.performClick();
        assertEquals(app.getString(R.string.error_report_empty), toast());
        r.mArrayItem[4].performClick();                           // the fifth reason needs words
        assertEquals(View.VISIBLE, r.ed_text.getVisibility());
        assertEquals(View.VISIBLE, r.mArrayItemCheck[4].getVisibility());
        r.btn_send.performClick();
        assertEquals(app.getString(R.string.error_text_empty), toast());
        // Picking another reason hides the text field again, so the fifth has to be picked once
        // more and then filled in.
        r.mArrayItem[1].performClick();
        assertEquals(View.GONE, r.ed_text.getVisibility());
        r.mArrayItem[4].performClick();
        r.ed_text.setText("It asks for money");
        r.btn_send.performClick();
        click(R.id.btn_cancel);                                   // not confirmed: nothing is sent
        assertFalse(r.isFinishing());
        r.btn_send.performClick();
        click(R.id.btn_ok);
        until(r::isFinishing);
        // The result goes back to the caller with code 8 and the reported card's id as tid.
        assertEquals(8, shadowOf(r).getResultCode());
        assertEquals(card._id, shadowOf(r).getResultIntent().getStringExtra("tid"));
        assertTrue(box(me, "N").isEmpty());
        assertEquals("false", text(ServiceFactory.call().registReport(me.akey, card._id, "0", "", "1"))[0]);   // once
    }
}
