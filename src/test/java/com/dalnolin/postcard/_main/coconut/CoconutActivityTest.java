/*
 * Tests the coconut roulette as the stage opens it. open() taps the stage's coconut counter, keeps
 * the intent it started, and builds the roulette from that intent. spin() starts the wheel and
 * parses the won amount from the reward dialog. Balances are read from the server before and
 * after, so each test checks the server's total, not the screen's. The kept intent is later used
 * to send the roulette's result back to the stage.
 */
package com.dalnolin.postcard._main.coconut;

import static com.dalnolin.postcard._main.stage.StageTests.body;
import static com.dalnolin.postcard._main.stage.StageTests.buy;
import static com.dalnolin.postcard._main.stage.StageTests.clickInDialog;
import static com.dalnolin.postcard._main.write.Cards.dialog;
import static com.dalnolin.postcard._main.stage.StageTests.dialogText;
import static com.dalnolin.postcard._main.write.Cards.idle;
import static com.dalnolin.postcard._main.stage.StageTests.login;
import static com.dalnolin.postcard._main.stage.StageTests.stage;
import static com.dalnolin.postcard._main.stage.StageTests.text;
import static com.dalnolin.postcard._main.write.Cards.toast;
import static com.dalnolin.postcard._main.write.Cards.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import app.network.ServiceFactory;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.stage.StageActivity;
import com.dalnolin.postcard.application.Keys;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The coconut roulette: opened from the stage's coconut, a spin after an ad, the reward on the balance. */
@RunWith(RobolectricTestRunner.class)
public class CoconutActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Intent opened;

    private int balance() {
        // The server's coconut count for the signed-in account key.
        return body(ServiceFactory.call().getCoconut(Keys.getAKey(context))).coco;
    }

    /** The roulette screen as the stage's coconut opens it, once the server's coupon state is shown. */
    private CoconutActivity open(StageActivity stage) {
        stage.findViewById(R.id.layout_coconut_count).performClick();
        until(() -> shadowOf(stage).peekNextStartedActivity() != null);
        // The intent is kept in the field so the first test can later answer it with
        // receiveResult.
        opened = shadowOf(stage).getNextStartedActivity();
        assertEquals(CoconutActivity.class.getName(), opened.getComponent().getClassName());
        CoconutActivity roulette = Robolectric.buildActivity(CoconutActivity.class, opened).setup().get();
        // A non-empty tv_desc3 means the coupon state from the server has arrived.
        until(() -> roulette.tv_desc3.getText().length() > 0);
        return roulette;
    }

    /** Taps the wheel's start (answering its question) and waits for the reward dialog; its coconuts. */
    private int spin(CoconutActivity roulette, boolean confirm) {
        roulette.iv_start.performClick();
        idle(300);
        if (confirm) {
            // With ads on, a question comes first; the test checks its text and confirms.
            assertEquals(context.getString(R.string.msg_roulette_start), dialogText(R.id.tv_msg));
            clickInDialog(R.id.btn_ok);
        }
        // Only the reward dialog has iv_image, so waiting for it skips the question dialog and any
        // dialog still closing.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.iv_image) != null);
        // For example, "Coconuts you got: 5" yields 5; without a match, the assertTrue fails.
        Matcher got = Pattern.compile("Coconuts you got: (\\d+)").matcher(dialogText(R.id.tv_msg));
        assertTrue(got.find());
        return Integer.parseInt(got.group(1));
    }

    @Test
    public void spinAfterTheAdAddsTheSlotsCoconutsThenTheCouponTellsItsTime() {
        login();
        StageActivity stage = stage();
        int before = balance();
        CoconutActivity roulette = open(stage);
        // An unused coupon shows its full four hours before the spin.
        assertTrue(roulette.tv_desc3.getText().toString().contains("4:00:00"));

        int got = spin(roulette, true);
        // The server's balance rises by exactly the amount the dialog announced.
        assertEquals(before + got, balance());
        idle(1000);
        clickInDialog(R.id.layout_frame);   // the dialog closes, and the roulette with it
        assertTrue(roulette.isFinishing());

        // the coupon runs now: the stage's coconut tells the time left instead of opening the roulette
        shadowOf(stage).receiveResult(opened, 11, null);
        stage.findViewById(R.id.layout_coconut_count).performClick();
        until(() -> toast() != null && toast().matches("Your coconut coupon is valid for (3:59:\\d\\d|4:00:00)\\."));
        // No new activity was started, so the tap only showed the toast.
        assertEquals(null, shadowOf(stage).getNextStartedActivity());
    }

    @Test
    public void adSkipSpinsAtOnceAndTheServerRefusesASecondSpin() throws Exception {
        login();
        buy("item_ad_removal");   // no movie ads either
        StageActivity stage = stage();
        CoconutActivity roulette = open(stage);
        // With ad removal bought, tv_desc1 is hidden, and spin() is told to expect no question.
        assertEquals(android.view.View.GONE, roulette.tv_desc1.getVisibility());
        int before = balance();
        int got = spin(roulette, false);   // no question, no ad
        int after = balance();
        assertEquals(before + got, after);

        // a second screen while the coupon runs: the server refuses, nothing is added
        CoconutActivity again = Robolectric.buildActivity(CoconutActivity.class).setup().get();
        until(() -> again.tv_desc3.getText().length() > 0);
        // Dialogs from the first spin are forgotten so no reward dialog from it can be matched.
        ShadowDialog.reset();
        again.iv_start.performClick();
        until(() -> context.getString(R.string.error_exist_data).equals(toast()));
        // After the refusal, the wheel is not left running.
        assertFalse(again.bRunning);
        assertEquals(after, balance());
        // Asked directly with "Y", the server also answers "false".
        assertEquals("false", text(ServiceFactory.call().getRouletteCoconut(Keys.getAKey(context), "Y"))[0]);
    }
}
