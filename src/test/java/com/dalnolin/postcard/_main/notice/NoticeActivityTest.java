/*
 * Opens the notice screen from the stage's bottle and also directly, and waits for its first load
 * through the activity's mIsLoading and mInitListLoading flags. A row's translate button is
 * checked to switch the text to its translated form and back. The second test turns on the
 * translation setting and points the outside translator at an unreachable address, then restores
 * the property. A notice type other than the bottle's lists nothing.
 */
package com.dalnolin.postcard._main.notice;

import static com.dalnolin.postcard._main.stage.StageTests.login;
import static com.dalnolin.postcard._main.stage.StageTests.stage;
import static com.dalnolin.postcard._main.write.Cards.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.util2.PreferenceUtil;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.stage.StageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bottle's notices: listed from the server, each translatable. */
@RunWith(RobolectricTestRunner.class)
public class NoticeActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns once loading has stopped and the first list load has run.
     */
    private static NoticeActivity notices(Intent intent) {
        NoticeActivity notices = Robolectric.buildActivity(NoticeActivity.class, intent).setup().get();
        until(() -> !notices.mIsLoading && notices.mInitListLoading);
        return notices;
    }

    /** Taps the row's translate button and waits until its text changes. */
    private static String translate(View row) {
        TextView text = row.findViewById(R.id.tv_text);
        String before = text.getText().toString();
        row.findViewById(R.id.btn_translation).performClick();
        // Comparing with the text before the tap lets the same helper serve both ways, to the
        // translation and back.
        until(() -> !text.getText().toString().equals(before));
        return text.getText().toString();
    }

    @Test
    public void bottleListsTheNoticesThatTranslateAndThenItIsGone() {
        login();
        StageActivity stage = stage();
        View bottle = stage.findViewById(R.id.iv_bottle);
        assertEquals(View.VISIBLE, bottle.getVisibility());
        bottle.performClick();
        Intent opened = shadowOf(stage).getNextStartedActivity();
        // The bottle opens the notice screen with type TYPE_GT.
        assertEquals(NoticeActivity.TYPE_GT, opened.getStringExtra("type"));

        NoticeActivity notices = notices(opened);
        until(() -> notices.mList.getChildCount() > 0);
        View row = notices.mList.getChildAt(0);
        String original = ((TextView) row.findViewById(R.id.tv_text)).getText().toString();
        assertTrue(original.startsWith("Welcome to Postcard!"));
        assertEquals("[en] " + original, translate(row));   // TranslateHelper, through its setting
        assertEquals(original, translate(row));             // and back, without a call

        notices.findViewById(R.id.btn_close).performClick();
        assertTrue(notices.isFinishing());
        // The stage gets result 11 as the notice screen closes, after which the bottle is hidden.
        shadowOf(stage).receiveResult(opened, 11, null);
        until(() -> bottle.getVisibility() == View.GONE);   // all read
    }

    @Test
    public void theServerTranslatesWhenSetAndOtherTypesListNothing() {
        login();
        PreferenceUtil.write(context, "SETTING_TRANSLATE_V2", true);
        // The previous value is kept so the finally block can put it back.
        String url = System.getProperty("postcard.translate.url");
        System.setProperty("postcard.translate.url", "http://127.0.0.1:1/none");   // the outside translator is out of reach
        try {
            NoticeActivity notices = notices(new Intent(context, NoticeActivity.class).putExtra("type", NoticeActivity.TYPE_GT));
            until(() -> notices.mList.getChildCount() > 0);
            View row = notices.mList.getChildAt(0);
            String original = ((TextView) row.findViewById(R.id.tv_text)).getText().toString();
            assertEquals("[en] " + original, translate(row));
        } finally {
            System.setProperty("postcard.translate.url", url);
        }

        // A notice screen of type "2" lists no rows.
        NoticeActivity none = notices(new Intent(context, NoticeActivity.class).putExtra("type", "2"));
        assertEquals(0, none.mAdapter.getItemCount());
    }
}
