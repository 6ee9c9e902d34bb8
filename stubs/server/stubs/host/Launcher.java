// Stand-in for Android's launcher and device, for the start (README): under Robolectric it starts
// the backend stand-in, points the app's settings at it, registers the Play Store billing stand-in,
// then starts the activity of the manifest's MAIN/LAUNCHER filter as a launcher does. While it runs
// (-Dseconds, default 30) it follows every activity the app starts and prints each screen that the
// app reaches: the activity, its visible texts and those of a dialog on top.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static ShadowActivity.PermissionsRequest sAnswered;
    private final List<Activity> mStack = new ArrayList<>();

    /**
     * Points each host setting of the app at the stand-in server, unless it is set already. It also
     * names the VM as Android's does, so that Retrofit answers on the main thread as on a device.
     */
    public static void pointAt(StubServer server) {
        System.setProperty("java.vm.name", "Dalvik");
        String url = server.url();
        String[][] settings = {{"postcard.api.server", url}, {"postcard.ip.lookup", url + "ip/json"},
                {"postcard.translate.url", url + "translate_a/single"}, {"postcard.web.url", url + "web/"},
                {"postcard.storage", url + "fs/"}};
        for (String[] setting : settings) {
            if (System.getProperty(setting[0]) == null) System.setProperty(setting[0], setting[1]);
        }
    }

    /** Creates the content providers of the manifest (Firebase's init provider), as Android does when the app's process starts. */
    @SuppressWarnings("unchecked")
    public static void installProviders(Application app) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider.authority);
        }
    }

    /** Starts the launcher activity of the manifest, as a tap on the app's icon does. */
    public static Activity launch(Application app) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        return start(main.setClassName(app, info.activityInfo.name));
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Plays the system's permission dialog for the request the activity made last, answered "allow". */
    public static boolean allowPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == sAnswered) return false;
        sAnswered = request;
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // All entries are 0, which is PackageManager.PERMISSION_GRANTED, so every permission asked
        // for comes back granted; on a device a person may also deny them.
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        return true;
    }

    /** The activity's name and the texts a person sees on it, and on a dialog shown over it. */
    public static String describe(Activity activity) {
        StringBuilder texts = new StringBuilder(activity.getClass().getSimpleName() + ":");
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.append(" | dialog:");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start(0);
        pointAt(server);
        Application app = RuntimeEnvironment.getApplication();
        installProviders(app);
        BillingServiceHost.register(app);
        mStack.add(launch(app));
        String shown = "";
        long end = System.currentTimeMillis() + Long.getLong("seconds", 30) * 1000;
        while (System.currentTimeMillis() < end && !mStack.isEmpty()) {
            // Each pass moves the main looper's clock on by 100 ms but sleeps only 50 ms, so
            // delayed app work runs ahead of the wall clock that -Dseconds counts, unlike on a
            // device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            Intent next = shadowOf(app).getNextStartedActivity();
            // The new activity is brought to resumed while the one below is never paused or
            // stopped; when the top one finishes it is only dropped, and the one below gets no
            // onResume.
            if (next != null && next.getComponent() != null) mStack.add(start(next));
            mStack.removeIf(Activity::isFinishing);
            if (!mStack.isEmpty() && allowPermissions(mStack.get(mStack.size() - 1))) System.out.println("(permissions allowed)");
            String now = mStack.isEmpty() ? "(the app closed)" : describe(mStack.get(mStack.size() - 1));
            if (!now.equals(shown)) System.out.println(shown = now);
        }
        server.stop();
    }
}
