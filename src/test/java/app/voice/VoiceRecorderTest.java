/*
 * Exercises the profile's voice recorder from start to end: opening it from the voice icon,
 * recording, playing back, saving to the server and storage, reopening and deleting. host() logs
 * in one account and waits for its profile screen, and each test opens the dialog through
 * recorder(). The recording itself is a file the test writes at the recorder's temp path, so the
 * uploaded bytes are known in advance. The thirty-second test replaces RxJava's computation
 * scheduler with a TestScheduler so the countdown moves only when the test advances it.
 * plainSchedulers() resets RxJava's hooks after each test.
 */
package app.voice;

import static com.dalnolin.postcard._main.profile.TestUsers.dialog;
import static com.dalnolin.postcard._main.profile.TestUsers.idle;
import static com.dalnolin.postcard._main.profile.TestUsers.image;
import static com.dalnolin.postcard._main.profile.TestUsers.profile;
import static com.dalnolin.postcard._main.profile.TestUsers.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import app.network.ImageUploader;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.profile.ProfileActivity;
import com.dalnolin.postcard._main.profile.TestUsers;
import com.dalnolin.postcard.application.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.host.Launcher;

/** The profile voice (VoiceRecorder opened from ProfileActivity): record, play back, save, delete; the 30 s limit. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {
    /**
     * These exact bytes go into the recording file, and the voice read back from storage must
     * match them byte for byte.
     */
    private static final byte[] SOUND = "....the mic's sound, as the host's recorder wrote it....".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private ProfileActivity profile;
    private UserSettings me;

    @Before
    public void host() {
        // the host's player: every clip it is given lasts 1.2 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1200, 0));
        // The account key in me is what the tests use to read the saved profile straight from the
        // server.
        me = TestUsers.login("tern");
        profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        until("profile shown", profile.findViewById(R.id.layout_contents)::isShown);
    }

    @After
    public void plainSchedulers() {
        RxJavaPlugins.reset();
    }

    /** Opens the recorder from the voice icon (the permission asked and allowed the first time). */
    private View recorder() {
        profile.findViewById(R.id.iv_voice).performClick();
        idle(100);
        // A permission dialog appears only when the permission is not yet granted. After its OK,
        // the test fails unless Launcher.allowPermissions answers true.
        if (profile.getFragmentManager().findFragmentByTag("PERMISSION_CHECK") != null) {
            dialog(profile, "PERMISSION_CHECK").findViewById(R.id.btn_ok).performClick();
            idle(100);
            assertTrue(Launcher.allowPermissions(profile));
        }
        return dialog(profile, "PAGE_SOUND_SETTING");
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void recordedVoiceIsPlayedSavedAndDeleted() throws Exception {
        View rec = recorder();
        // Before recording, the description names the 30-second limit. The runtime's first field
        // counts the seconds left: it reads 29: once recording starts and 01: after 29 seconds.
        assertEquals(String.format(app.getString(R.string.msg_sound_desc), 30), text(rec, R.id.tv_desc));
        assertEquals("30:00", text(rec, R.id.tv_runtime));

        rec.findViewById(R.id.layout_action).performClick();                  // record
        // The file is written after the record tap, at the path the recorder uses, so the save
        // step uploads these known bytes.
        File recording = new File(FileUtil.getSoundPath(app), "soundtemp.mp4");
        Files.write(recording.toPath(), SOUND);
        until("counting down", () -> text(rec, R.id.tv_runtime).startsWith("29:"));
        // While recording, delete stays hidden; it appears only after stop.
        assertEquals(View.GONE, rec.findViewById(R.id.btn_delete).getVisibility());
        rec.findViewById(R.id.layout_action).performClick();                  // stop
        assertEquals(View.VISIBLE, rec.findViewById(R.id.btn_delete).getVisibility());

        rec.findViewById(R.id.layout_action).performClick();                  // play it back
        assertEquals(R.drawable.btn_record_pause, image(rec, R.id.btn_action));
        // The media info provider makes every clip 1.2 s long, so playback ends by itself and the
        // button goes back to the play image.
        until("played to the end", () -> image(rec, R.id.btn_action) == R.drawable.btn_record_play);

        // The temp key is read before saving. After the save, the profile's vid must equal it, and
        // the storage URL built from that key must serve SOUND.
        String key = profile(me.akey).getTempkey();
        rec.findViewById(R.id.btn_ok).performClick();                         // save
        until("voice saved", () -> key.equals(profile(me.akey).getVid()));
        try (InputStream in = new URL(ImageUploader.StorageUrls.FS_PROFILE_VOICE + key + "?alt=media").openStream()) {
            assertArrayEquals(SOUND, in.readAllBytes());
        }
        until("voice icon on", () -> image(profile.getWindow().getDecorView(), R.id.iv_voice) == R.drawable.img_voice);

        // Reopened with a saved voice, the dialog shows delete right away and plays the clip
        // fetched from storage.
        View again = recorder();                                              // the saved voice plays from the storage
        assertEquals(View.VISIBLE, again.findViewById(R.id.btn_delete).getVisibility());
        again.findViewById(R.id.layout_action).performClick();
        until("played to the end", () -> image(again, R.id.btn_action) == R.drawable.btn_record_play);
        again.findViewById(R.id.btn_delete).performClick();
        again.findViewById(R.id.btn_ok).performClick();
        // Delete only marks the voice; the OK tap commits it, after which the server's vid is null
        // and the icon switches off.
        until("voice deleted", () -> profile(me.akey).getVid() == null);
        until("voice icon off", () -> image(profile.getWindow().getDecorView(), R.id.iv_voice) == R.drawable.img_voice_off);
    }

    @Test
    public void recordingStopsAtThirtySeconds() {
        TestScheduler clock = new TestScheduler();
        // The handler is installed before recording starts, so the countdown's timer runs on this
        // clock.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        View rec = recorder();
        rec.findViewById(R.id.layout_action).performClick();
        // After 29 of the 30 seconds, one second is left, and idle() runs the UI updates posted to
        // the main looper.
        clock.advanceTimeBy(29, TimeUnit.SECONDS);
        idle(100);
        assertTrue(text(rec, R.id.tv_runtime), text(rec, R.id.tv_runtime).startsWith("01:"));
        assertEquals(View.GONE, rec.findViewById(R.id.btn_delete).getVisibility());
        // Two more seconds pass the limit. The recording stops by itself (delete shown, play
        // image), yet nothing has been saved, so vid stays null.
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        idle(100);
        assertEquals(View.VISIBLE, rec.findViewById(R.id.btn_delete).getVisibility());
        assertEquals(R.drawable.btn_record_play, image(rec, R.id.btn_action));
        assertNull(profile(me.akey).getVid());
    }
}
