/*
 * Tests what FilterActivity saves and how the server's delivery follows it. open() waits for the
 * screen to load the stored filter into mObject. picked() answers the country or language picker
 * the screen just started. The first test turns the filter on through the status call, saves one
 * entry of each kind, and sends cards from senders who each match one entry. The second test
 * checks the rewarded-ad gate after five countries, the limit of ten, and payloads the server
 * refuses.
 */
package com.dalnolin.postcard._main.filter;

import static com.dalnolin.postcard._main.items.ItemsActivityTest.click;
import static com.dalnolin.postcard._main.write.Cards.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import app.network.ServiceFactory;
import app.util2.PreferenceUtil;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.country.CountyActivity;
import com.dalnolin.postcard._main.filter.model.FilterCriteria;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.postbox.message.PostboxMessage;
import com.dalnolin.postcard._main.write.Cards;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The incoming filter: what FilterActivity saves, and the server's delivery that obeys it. */
@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

    private static FilterActivity open() {
        FilterActivity f = Robolectric.buildActivity(FilterActivity.class).setup().get();
        // mObject is set once the filter loaded from the server has arrived.
        until(() -> f.mObject != null);
        return f;
    }

    /** What the country picker (CountyActivity type 5 / 6) hands back. */
    private static void picked(FilterActivity f, int result, String code) {
        // The add button must have started CountyActivity. It is then answered with 24 for a
        // country or 32 for a language, the codes CountyActivity returns.
        Intent pick = shadowOf(f).getNextStartedActivity();
        assertEquals(CountyActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(f).receiveResult(pick, result, new Intent().putExtra("data", code));
    }

    @Test
    public void savedFilterKeepsOutTheRefusedSenders() {
        String lang = Cards.lang();
        UserSettings me = Cards.login(Cards.join(2, 2, "KR", lang));
        // Status "0" switches the filter on; "1" switches it off further down.
        assertEquals("true", Cards.text(ServiceFactory.call().updateFilterStatus(me.akey, "status", "0"))[0]);  // the settings switch
        FilterActivity f = open();

        assertTrue(f.btn_add_1.performClick());                    // gender: male
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.layout_item_1) != null);
        Dialog genders = ShadowDialog.getLatestDialog();
        assertTrue(genders.findViewById(R.id.layout_item_1).performClick());
        until(() -> f.layout_list_1.getChildCount() == 1);
        assertTrue(f.btn_add_4.performClick());                    // age: the 20s
        // The wait requires a dialog other than the gender one, so the stale dialog cannot match.
        until(() -> ShadowDialog.getLatestDialog() != genders && ShadowDialog.getLatestDialog().findViewById(R.id.layout_item_2) != null);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.layout_item_2).performClick());
        until(() -> f.layout_list_4.getChildCount() == 1);
        assertTrue(f.btn_add_2.performClick());
        picked(f, 24, "IT");
        assertTrue(f.btn_add_3.performClick());
        picked(f, 32, "ja");
        assertEquals(1, f.layout_list_2.getChildCount());
        assertTrue(f.btn_save.performClick());
        until(f::isFinishing);

        // Read back from the server, each list holds exactly the one entry picked.
        FilterCriteria kept = Cards.body(ServiceFactory.call().getFilterStatus(me.akey));
        assertEquals(List.of(1), kept.f_genders);
        assertEquals(List.of(2), kept.f_ages);
        assertEquals(List.of("IT"), kept.f_countrys);
        assertEquals(List.of("ja"), kept.f_langs);

        Cards.send(Cards.join(1, 3, "FR", "fr"), "from a man", lang, 10);
        Cards.send(Cards.join(2, 2, "FR", "fr"), "from a woman in her 20s", lang, 10);
        Cards.send(Cards.join(2, 3, "IT", "it"), "from Italy", lang, 10);
        Cards.send(Cards.join(2, 3, "FR", "ja"), "in Japanese", lang, 10);
        Cards.send(Cards.join(2, 3, "FR", "fr"), "let in", lang, 10);
        // Each of the first four senders matches one saved entry (a man, the 20s, Italy, Japanese)
        // and is kept out. Only "let in", which matches none, reaches the box.
        List<PostboxMessage> box = Cards.box(me, "N");
        assertEquals(1, box.size());
        assertEquals("let in", box.get(0).text);

        // switched off, the filter keeps no one out
        Cards.text(ServiceFactory.call().updateFilterStatus(me.akey, "status", "1"));
        Cards.send(Cards.join(1, 3, "FR", "fr"), "switched off", lang, 10);
        // With the filter off, the male sender's card arrives, giving two.
        assertEquals(2, Cards.box(me, "N").size());
    }

    @Test
    public void moreThanFiveCountriesNeedARewardedAdAndTheServerRefusesWhatTheScreenCannotPick() {
        UserSettings me = Cards.login(Cards.join(1, 1, "US", "en"));
        // With movie ads enabled, adding a sixth country asks for an ad first.
        PreferenceUtil.write(RuntimeEnvironment.getApplication(), "SETTING_MOVIE_AD_OFF", false);
        FilterActivity f = open();
        String[] countries = {"AT", "BE", "CH", "DK", "EE"};
        for (String c : countries) {
            assertTrue(f.btn_add_2.performClick());
            picked(f, 24, c);
        }
        assertTrue(f.btn_add_2.performClick());                    // the sixth: an ad first
        // The sixth tap starts no picker; the dialog's OK plays the ad, and only then does a
        // picker open.
        assertNull(shadowOf(f).getNextStartedActivity());
        click(R.id.btn_ok);
        until(() -> f.mIsPlayCompleteAD);
        picked(f, 24, "FI");
        for (String c : new String[]{"GR", "HU", "IE", "LT"}) {
            assertTrue(f.btn_add_2.performClick());
            picked(f, 24, c);
        }
        // Once ten countries are listed, the add button is hidden.
        assertEquals(View.GONE, f.btn_add_2.getVisibility());    // at most ten
        assertTrue(f.btn_save.performClick());
        until(f::isFinishing);

        String[] refused = {"{\"f_genders\":[0]}", "{\"f_ages\":[5]}", "{\"f_langs\":[\"aa\",\"bb\",\"cc\",\"dd\",\"ee\",\"ff\"]}", "[]"};
        for (String data : refused) {
            // Each refused payload is used as the assertion message, and the server must answer
            // "false" to it.
            assertEquals(data, "false", Cards.text(ServiceFactory.call().updateFilterStatusV2(me.akey, data))[0]);
        }
        // The ten saved countries are still stored after the refused updates.
        assertEquals(10, Cards.body(ServiceFactory.call().getFilterStatus(me.akey)).f_countrys.size());   // saved, and kept
    }
}
