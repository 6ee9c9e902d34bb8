/*
 * Tests CountyActivity for each "type" extra its callers pass: the title, searching the list, the
 * result code and extras it finishes with, flag images, and confirm dialogs. tap() finds a code's
 * row in the adapter's current data, which follows the search text. result() folds the result code
 * and extras into one string so each case fits a single comparison.
 */
package com.dalnolin.postcard._main.country;

import static com.dalnolin.postcard._main.write.Cards.click;
import static com.dalnolin.postcard._main.write.Cards.laidOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import app.util.LocaleUtils;

import app.util2.PreferenceUtil;

import com.dalnolin.postcard.R;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The country and language picker, for each type its callers open. */
@RunWith(RobolectricTestRunner.class)
public class CountyActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private CountyActivity open(String type) {
        Intent i = new Intent(app, CountyActivity.class).putExtra("type", type);
        return Robolectric.buildActivity(CountyActivity.class, i).setup().get();
    }

    /** Taps the row of that code in the list as shown now. */
    private static void tap(CountyActivity c, String code) {
        // The list is laid out before and after scrolling so the target row has a bound view
        // holder. The code must be among the rows shown now, since indexOf gives -1 otherwise.
        laidOut(c.mList);
        int position = c.mAdapter.getDataList().indexOf(code);
        c.mList.scrollToPosition(position);
        laidOut(c.mList);
        c.mList.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.layout_frame).performClick();
    }

    private static String result(CountyActivity c) {
        Intent data = shadowOf(c).getResultIntent();
        // For example, code 32 with type 7 and data de gives "32 7 de". With no result intent, it
        // is just the code, as in "27".
        return shadowOf(c).getResultCode() + (data == null ? "" : " " + data.getStringExtra("type") + " " + data.getStringExtra("data"));
    }

    @Test
    public void theWritersLanguageListStartsWithAllSearchesAndAnswers32() {
        CountyActivity c = open("7");
        assertEquals(app.getString(R.string.msg_to_language), c.tv_title.getText().toString());
        assertEquals("ALL", c.mAdapter.getItem(0));
        // The screen sets its default result when it opens, before any pick: 27 here and 31 for
        // type 6.
        assertEquals("27", result(c));                           // left without a pick
        // The search matches the name shown, not the code, so "GERM" brings "de" first. Clearing
        // the search restores the leading "ALL" row.
        c.ed_search.setText("GERM");
        assertEquals("de", c.mAdapter.getItem(0));
        c.ed_search.setText("");
        assertEquals("ALL", c.mAdapter.getItem(0));
        c.ed_search.setText("de");
        tap(c, "de");
        assertTrue(c.isFinishing());
        assertEquals("32 7 de", result(c));
    }

    @Test
    public void everyCountryHasItsOwnFlagAndRowsSideBySideDiffer() {
        CountyActivity c = open("2");
        // No code in the full list may fall back to flag_none.
        for (Object code : c.mAdapter.getDataList()) assertNotEquals(code.toString(), R.mipmap.flag_none, LocaleUtils.getFlag(app, code.toString()));
        laidOut(c.mList);
        Set<Integer> shown = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            ImageView flag = c.mList.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.iv_flag);
            int res = shadowOf(flag.getDrawable()).getCreatedFromResId();
            // Each of the first six rows must show the drawable whose entry name is "flag_" plus
            // its lower-cased code. The set then proves the six are all different.
            assertEquals("flag_" + c.mAdapter.getItem(i).toString().toLowerCase(), app.getResources().getResourceEntryName(res));
            shown.add(res);
        }
        assertEquals(6, shown.size());
    }

    @Test
    public void eachTypeAnswersWithItsOwnResult() {
        CountyActivity filterLang = open("6");
        assertEquals("31", result(filterLang));
        tap(filterLang, "ko");
        assertEquals("32 6 ko", result(filterLang));

        CountyActivity filterCountry = open("5");
        filterCountry.ed_search.setText("japan");
        tap(filterCountry, "JP");
        assertEquals("24 5 JP", result(filterCountry));

        CountyActivity lang = open("1");
        tap(lang, "en");
        assertEquals("24 1 en", result(lang));

        // Type 2 asks for confirmation. Cancel keeps the screen open, so the row is tapped again
        // and OK finishes it with 24.
        CountyActivity country = open("2");                      // asked first: no keeps it open
        tap(country, "KR");
        click(R.id.btn_cancel);
        assertFalse(country.isFinishing());
        tap(country, "KR");
        click(R.id.btn_ok);
        assertEquals("24 2 KR", result(country));

        CountyActivity ui = open("12");                          // a short fixed list without search
        assertEquals(8, ui.mAdapter.getDataCount());
        assertEquals(View.GONE, ui.ed_search.getVisibility());
        tap(ui, "ja");
        click(R.id.btn_ok);
        // Type 12 finishes with 40 and no extras. Its pick is written to the
        // SETTING_INTERFACE_LANG preference instead.
        assertEquals("40", result(ui));
        assertEquals("ja", PreferenceUtil.readString(app, "SETTING_INTERFACE_LANG"));
    }
}
