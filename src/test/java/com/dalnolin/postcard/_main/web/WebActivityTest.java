/*
 * Opens each legal page from SettingActivity and follows it into WebActivity. The row click starts
 * an intent, and the WebActivity built from it loads a URL under the test server's web/Document
 * path. A direct HTTP request then checks that the server serves that page with its own name in
 * the body. Finally the test calls the WebView client by hand to show that only a page start with
 * a close parameter finishes the activity.
 */
package com.dalnolin.postcard._main.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import app.network.TestServer;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.setting.SettingActivity;
import com.dalnolin.postcard._main.write.Cards;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Test
    public void thePagesOfTheSettingsComeFromTheWebSettingAndACloseLinkClosesThem() throws Exception {
        // Settings need a logged-in account, so one is joined and stored as the current user
        // first.
        Cards.login(Cards.join(1, 2, "FR", "fr"));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        String[] pages = {"terms_of_service", "privacy_policy", "legal_notice"};
        // The rows pair by index with the page names, so the open-source row leads to
        // legal_notice.
        int[] rows = {R.id.layout_terms_of_service, R.id.layout_privacy_policy, R.id.layout_opensource};
        for (int i = 0; i < rows.length; i++) {
            assertTrue(settings.findViewById(rows[i]).performClick());
            Intent next = shadowOf(settings).getNextStartedActivity();
            WebActivity web = Robolectric.buildActivity(WebActivity.class, next).setup().get();
            // The WebActivity puts its WebView as the first child of container.
            WebView view = (WebView) web.container.getChildAt(0);
            String url = shadowOf(view).getLastLoadedUrl();
            assertEquals(TestServer.get().url() + "web/Document/" + pages[i] + ".html", url);
            HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
            assertEquals(200, page.getResponseCode());
            assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains(pages[i]));

            // onPageStarted is called directly because Robolectric's WebView loads nothing itself;
            // an ordinary further page keeps the screen open, while a URL with close=y finishes
            // it.
            shadowOf(view).getWebViewClient().onPageStarted(view, url + "?page=2", null);
            assertFalse(web.isFinishing());
            shadowOf(view).getWebViewClient().onPageStarted(view, url + "?close=y", null);
            assertTrue(web.isFinishing());
        }
    }
}
