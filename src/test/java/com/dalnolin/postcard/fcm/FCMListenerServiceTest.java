/*
 * Exercises FCMListenerService the way the messaging host would. Each test resets the static
 * lifecycle tracker, installs the host's providers, turns every alarm setting on and builds the
 * service. Messages go straight to onMessageReceived with a type in "body" and a sender name in
 * "title". The test reads back the notification with id 1000 and the broadcast that every type
 * sends. In the background the type, its alarm setting and the quiet hours decide whether a
 * notification appears and on which channel; in the foreground nothing is raised and open screens
 * react instead. The last test checks that a new token is stored only once an account uses this
 * device.
 */
package com.dalnolin.postcard.fcm;

import static com.dalnolin.postcard._main.write.Cards.idle;
import static com.dalnolin.postcard._main.write.Cards.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.model.UserProfile;
import app.network.ServiceFactory;
import app.util.DeviceIdUtils;
import app.util2.PreferenceUtil;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.postbox.PostboxActivity;
import com.dalnolin.postcard._main.stage.StageActivity;
import com.dalnolin.postcard._main.stage.StageTests;
import com.dalnolin.postcard._main.write.Cards;
import com.dalnolin.postcard.application.AppLifecycle;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Launcher;

/** The host hands the service its messages and tokens, as Firebase does on a device. */
@RunWith(RobolectricTestRunner.class)
public class FCMListenerServiceTest {
    /**
     * The broadcast action suffix for each type, indexed by the type number; index 0 is unused
     * because types start at 1, and types 5 and 6 share postcard.ad.
     */
    private static final String[] ACTIONS = {null, "postcard.new", "postcard.reply", "postcard.notice", "postcard.inquiry",
            "postcard.ad", "postcard.ad"};
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private FCMListenerService service() throws Exception {
        // a new process: the lifecycle tracker (static) starts over with this test's application
        Field tracker = AppLifecycle.class.getDeclaredField("sInstance");
        tracker.setAccessible(true);
        tracker.set(null, null);
        AppLifecycle.init(app);
        Launcher.installProviders(app);
        // Every alarm is switched on, so each test only turns off the settings it checks.
        for (String on : new String[]{"SETTING_ALRAM", "SETTING_ALRAM_APP", "SETTING_ALRAM_NEW", "SETTING_ALRAM_REPLY",
                "SETTING_ALRAM_MENTION"}) PreferenceUtil.write(app, on, true);
        return Robolectric.buildService(FCMListenerService.class).create().get();
    }

    /** The notification the message raised (id 1000), or null. */
    private Notification push(FCMListenerService service, String type) {
        // Cancelling first means a null from getNotification shows that this message raised
        // nothing, not that an older notification was left over.
        notifications.cancelAll();
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("body", type).addData("title", "Mira").build());
        return shadowOf(notifications).getNotification(1000);
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void eachTypeNotifiesInTheBackgroundWhenItsAlarmIsOnSilentInQuietHoursAndIsBroadcast() throws Exception {
        FCMListenerService service = service();
        // Indexed by type: 1 and 2 name the sender, 3 and 4 show fixed texts (push_type_4 and
        // push_type_3 respectively), 5 raises nothing, and 6 formats the sender into its text.
        String[] texts = {null, app.getString(R.string.push_type_1) + " from Mira", app.getString(R.string.push_type_2) + " from Mira",
                app.getString(R.string.push_type_4), app.getString(R.string.push_type_3), null,
                String.format(app.getString(R.string.push_type_5), "Mira")};
        for (int type = 1; type <= 6; type++) {
            Notification n = push(service, String.valueOf(type));
            if (texts[type] == null) assertNull(n);
            else assertEquals(texts[type], text(n));
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            Intent last = sent.get(sent.size() - 1);
            // Every type is broadcast, including those that raise no notification, with the type
            // number as a string extra.
            assertEquals("com.dalnolin.postcard.incomming." + ACTIONS[type], last.getAction());
            assertEquals(String.valueOf(type), last.getStringExtra("type"));
        }
        // Outside quiet hours the notification goes to the Postcard_push_false channel, which the
        // test marks as the one with sound.
        assertEquals("Postcard_push_false", push(service, "1").getChannelId());    // with sound

        // Quiet hours from one hour before to one hour after now put the notification on the
        // silent channel.
        PreferenceUtil.write(app, "SETTING_ALRAM_TIME", true);                  // quiet hours around now: silent
        DateTimeFormatter hm = DateTimeFormatter.ofPattern("HH:mm");
        PreferenceUtil.write(app, "SETTING_ALRAM_TIME_START", LocalTime.now().minusHours(1).format(hm));
        PreferenceUtil.write(app, "SETTING_ALRAM_TIME_END", LocalTime.now().plusHours(1).format(hm));
        assertEquals("Postcard_push_true", push(service, "1").getChannelId());
        // Moving the window to two and three hours ahead leaves now outside it, so the sound
        // channel is used again.
        PreferenceUtil.write(app, "SETTING_ALRAM_TIME_START", LocalTime.now().plusHours(2).format(hm));
        PreferenceUtil.write(app, "SETTING_ALRAM_TIME_END", LocalTime.now().plusHours(3).format(hm));
        assertEquals("Postcard_push_false", push(service, "1").getChannelId());

        PreferenceUtil.write(app, "SETTING_ALRAM_NEW", false);                  // that type's alarm off
        // With the new-card alarm off, type 1 raises nothing while type 2 still does; the master
        // alarm switch then silences type 2 as well.
        assertNull(push(service, "1"));
        assertNotNull(push(service, "2"));
        PreferenceUtil.write(app, "SETTING_ALRAM", false);                      // all alarms off
        assertNull(push(service, "2"));
    }

    @Test
    public void theOpenScreensReactAndNothingIsRaisedInTheForeground() throws Exception {
        FCMListenerService service = service();
        // StageTests puts a logged-in stage activity in the foreground.
        UserSettings me = StageTests.login();
        StageActivity stage = StageTests.stage();
        // While a screen is in the foreground the message gives a toast instead of a notification.
        assertNull(push(service, "2"));                                        // the app is in the foreground
        idle(500);
        assertEquals(app.getString(R.string.push_type_2) + " from Mira", Cards.toast());

        String lang = Cards.lang();                                            // the postbox reloads its first page
        PreferenceUtil.write(app, "TUTORIAL_POSTBOX", true);
        // A fresh language on the profile means only cards aimed at it reach this postbox.
        Cards.body(ServiceFactory.call().setProfile(me.akey, "", lang, "", ""));
        PostboxActivity postbox = Robolectric.buildActivity(PostboxActivity.class).setup().get();
        idle(1000);
        RecyclerView inbox = list(postbox.getWindow().getDecorView());
        until(() -> inbox.getAdapter() != null);
        int before = inbox.getAdapter().getItemCount();
        // A card sent with no push does not change the open list, so the postbox does not reload
        // by itself.
        Cards.send(Cards.join(2, 3, "BR", "pt"), "Sent while the postbox is open", lang, 1);
        idle(1000);
        assertEquals(before, inbox.getAdapter().getItemCount());
        push(service, "1");
        // The type 1 push makes the open postbox reload its first page, now one item longer.
        until(() -> inbox.getAdapter().getItemCount() == before + 1);
        stage.finish();
    }

    /** The first list in the view tree. */
    public static RecyclerView list(View v) {
        // Depth-first in child order, so the first RecyclerView found wins; null when the tree
        // holds none.
        if (v instanceof RecyclerView) return (RecyclerView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView r = list(((ViewGroup) v).getChildAt(i));
            if (r != null) return r;
        }
        return null;
    }

    @Test
    public void aNewTokenIsSentForThisDeviceAndKeptOnceTheServerTakesIt() throws Exception {
        FCMListenerService service = service();
        service.onNewToken("token-before-join");
        idle(1000);
        // No account uses this device's id yet, so the token is not kept and the stored value
        // reads as an empty string.
        assertEquals("", PreferenceUtil.readString(app, "PUSH_TOKEN"));       // no account uses this device yet

        UserProfile p = new UserProfile();
        // The new account gets this device's id, so the next token is sent for an account the
        // server knows.
        p.setDid(DeviceIdUtils.getDeviceID(app));
        p.setNick("gannet" + System.nanoTime() % 100000);
        p.setPw("pw12");
        p.setLang("en");
        p.setVer_code(131);
        Cards.body(ServiceFactory.call().createAccount(new Gson().toJson(p)));
        service.onNewToken("token-1");
        // The token is stored asynchronously once the server takes it, hence the wait.
        until(() -> "token-1".equals(PreferenceUtil.readString(app, "PUSH_TOKEN")));
    }
}
