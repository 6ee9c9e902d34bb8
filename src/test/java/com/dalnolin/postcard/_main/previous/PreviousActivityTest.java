/*
 * Tests the screen listing the letters exchanged with one account, opened with that account's uid
 * as "tid". The screen starts empty, then letters and a reply are posted on the server and a
 * simulated pull reloads the list, newest first. A server-side translation of one row is checked,
 * then reply routing: a special reply screen while the newest letter is the user's own, and
 * WriteActivity once a newer letter has arrived through onActivityResult. The last result passes a
 * reply id back and closes the screen.
 */
package com.dalnolin.postcard._main.previous;

import static com.dalnolin.postcard._main.write.Cards.box;
import static com.dalnolin.postcard._main.write.Cards.join;
import static com.dalnolin.postcard._main.write.Cards.login;
import static com.dalnolin.postcard._main.write.Cards.send;
import static com.dalnolin.postcard._main.write.Cards.started;
import static com.dalnolin.postcard._main.write.Cards.text;
import static com.dalnolin.postcard._main.write.Cards.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.network.ServiceFactory;
import app.util.LocaleUtils;
import app.util2.PreferenceUtil;

import com.dalnolin.postcard.R;

import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.postbox.message.PostboxMessage;
import com.dalnolin.postcard._main.special_bird.SpecialBirdReplyActivity;
import com.dalnolin.postcard._main.write.Cards;
import com.dalnolin.postcard._main.write.WriteActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The letters exchanged with one account (PreviousActivity) against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PreviousActivityTest {

    /** A pull on the list, as SwipeRefreshLayout reports it. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // The private mListener is read by reflection so onRefresh runs exactly as after a pull
        // gesture.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
    }

    @Test
    public void theLettersPageBothWaysAndTheReplyFollowsTheFirstOne() throws Exception {
        String lang = Cards.lang();
        UserSettings me = login(join(1, 2, "KR", lang));
        UserSettings other = join(2, 2, "BR", "pt");
        // "tid" picks the account whose letters are shown.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PreviousActivity.class).putExtra("tid", other.uid);
        PreviousActivity empty = Robolectric.buildActivity(PreviousActivity.class, open).setup().get();
        // With no letters yet, the empty view becomes visible once loading finishes.
        until(() -> empty.empty.getVisibility() == View.VISIBLE);

        for (int i = 0; i < 6; i++) send(other, "Letter number " + i + " from Brazil", lang, 1);
        // Six cards are listed newest first, so index 5 is "Letter number 0"; the type 1 postcard
        // with its _id is a reply to it.
        PostboxMessage oldest = box(me, "N").get(5);
        text(ServiceFactory.call().sendPostcard(me.akey, "{\"type\":1,\"_id\":\"" + oldest._id + "\",\"text\":\"My answer\"}"));
        pull(empty.swipe);                                        // rows arrive: the empty view goes
        until(() -> Cards.laidOut(empty.mList) && empty.mAdapter.getDataCount() == 7);   // 5, then 2 older (LT)
        assertEquals(View.GONE, empty.empty.getVisibility());
        // The reply is the newest item, so row 0 is the user's own "My answer" and row 6 is the
        // first letter.
        assertTrue(empty.mAdapter.getItem(0).isMy);
        assertEquals("My answer", empty.mAdapter.getItem(0).text);
        assertEquals("Letter number 0 from Brazil", empty.mAdapter.getItem(6).text);

        PreferenceUtil.write(RuntimeEnvironment.getApplication(), "SETTING_TRANSLATE_V2", true);   // the server translates
        // Row 1 is the newest letter from the other account, "Letter number 5".
        View row = empty.mList.findViewHolderForAdapterPosition(1).itemView;
        row.findViewById(R.id.btn_translate).performClick();
        TextView shown = row.findViewById(R.id.tv_text);
        until(() -> shown.getText().toString().startsWith("[") && Cards.laidOut(empty.mList));
        // The target language comes from the app locale through LocaleUtils, not from a written
        // preference.
        assertEquals("[" + LocaleUtils.get(RuntimeEnvironment.getApplication()).getLanguage() + "] Letter number 5 from Brazil",
                shown.getText().toString());

        empty.btn_reply.performClick();                           // the newest is mine: a special letter
        assertEquals(SpecialBirdReplyActivity.class.getName(), started(empty).getComponent().getClassName());

        send(other, "A newer letter from Brazil", lang, 1);
        // Result code 25 loads letters newer than row 0, so the new letter becomes row 0 and the
        // count goes from 7 to 8.
        empty.onActivityResult(1000, 25, null);                   // one newer than the first row (GT)
        until(() -> empty.mAdapter.getDataCount() == 8);
        assertEquals("A newer letter from Brazil", empty.mAdapter.getItem(0).text);
        empty.btn_reply.performClick();
        Intent reply = started(empty);
        assertEquals(WriteActivity.class.getName(), reply.getComponent().getClassName());
        // Now that the newest letter is not the user's, reply opens WriteActivity aimed at row 0.
        assertEquals(empty.mAdapter.getItem(0)._id, ((PostboxMessage) reply.getSerializableExtra("to"))._id);

        empty.onActivityResult(1000, 26, new Intent().putExtra("_id", "x1"));   // replied: passes it up
        // Result code 26 with an "_id" makes the screen finish.
        assertTrue(empty.isFinishing());
    }
}
