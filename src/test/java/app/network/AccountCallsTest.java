/*
 * Robolectric tests of the account endpoints through ServiceFactory.call() against the shared stub
 * server, which TestServer.get() starts once. Calls are enqueued and their answers collected
 * through the app's own callbacks: body() uses ResponseCallback for typed bodies, and text() uses
 * BaseResponseCallback for {success, json, message}, where the message is the mapped error text.
 * SEQ gives each test unique device ids, nicknames and phone numbers, so accounts made earlier on
 * the same server do not collide.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import app.ads.AdBase;
import app.model.UserProfile;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.join.model.CertResponse;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.login.l.VersionInfo;
import com.google.gson.Gson;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.ResponseBody;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import retrofit2.Call;
import retrofit2.Response;

/** The account calls as the app makes them: ServiceFactory against the stub server, answers through the app's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class AccountCallsTest {
    private static final AtomicInteger SEQ = new AtomicInteger();
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    /** The typed body of a successful answer (ResponseCallback, as LoginActivity/JoinActivity use it). */
    private <T> T body(Call<T> call) {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        call.enqueue(new ResponseCallback<T>(context, false) {
            @Override
            public void onResponse(boolean ok, Call<T> c, Response<T> response, String error) {
                answer.set(new Object[]{ok, ok ? response.body() : null, error});
            }
        });
        Object[] a = TestServer.await(answer);
        // An error answer fails the test with the callback's error text.
        if (!(Boolean) a[0]) fail("failed: " + a[2]);
        @SuppressWarnings("unchecked") T t = (T) a[1];
        return t;
    }

    /** {success, json, message} as BaseResponseCallback hands them to the screens. */
    private String[] text(Call<ResponseBody> call) {
        AtomicReference<String[]> answer = new AtomicReference<>();
        call.enqueue(new BaseResponseCallback(context, true) {
            @Override
            public void onResponse(boolean ok, String json, String message) {
                answer.set(new String[]{String.valueOf(ok), json, message});
            }
        });
        return TestServer.await(answer);
    }

    /**
     * Serializes a profile as the join and login calls take it: device id, nick, password,
     * language "en" and version code 131; a null nick or password is passed as it is.
     */
    private static String profile(String did, String nick, String pw) {
        UserProfile p = new UserProfile();
        p.setDid(did);
        p.setNick(nick);
        p.setPw(pw);
        p.setLang("en");
        p.setVer_code(131);
        return new Gson().toJson(p);
    }

    private UserSettings join(String did, String nick, String pw) {
        return body(ServiceFactory.call().createAccount(profile(did, nick, pw)));
    }

    @Test
    public void versionCheckCarriesTheAdKeys() {
        VersionInfo info = body(ServiceFactory.call().getVersionCheck("0", "131"));
        assertFalse(info.update);
        AdBase.saveKeyList(context, info);
        // Keys are looked up by screen name; only the first entry of each list is checked to be
        // non-empty.
        assertFalse(AdBase.getKey(context, "FeedActivity")[0].isEmpty());
        assertFalse(AdBase.getKeyReward(context, "CoconutActivity")[0].isEmpty());
    }

    @Test
    public void joinedAccountLogsInByKeyAndByDevice() {
        int n = SEQ.incrementAndGet();
        UserSettings joined = join("dev-k" + n, "gull" + n, "pw12");
        // The server's account key is 24 characters, and the password comes back as given.
        assertEquals(24, joined.akey.length());
        assertEquals("pw12", joined.pw);

        UserProfile again = new UserProfile();
        again.setDid("dev-k" + n);
        again.setUid(joined.uid);
        // Login by key sends the key with a profile carrying the device id and uid.
        UserSettings byKey = body(ServiceFactory.call().loginAccount(joined.akey, new Gson().toJson(again)));
        assertEquals(joined.uid, byKey.uid);

        // Login by device id alone, with no nick or password, must reach the same account.
        UserSettings byDevice = body(ServiceFactory.call().loginAccountDID(profile("dev-k" + n, null, null)));
        assertEquals(joined.akey, byDevice.akey);
    }

    @Test
    public void passwordLoginChecksTheNickAndPasswordPair() {
        int n = SEQ.incrementAndGet();
        UserSettings joined = join("dev-p" + n, "owl" + n, "4321");

        // A wrong password fails, and the screen text is error_login_info_wrong.
        String[] wrong = text(ServiceFactory.call().checkPassword(null, "9999", "owl" + n));
        assertEquals("false", wrong[0]);
        assertEquals(context.getString(R.string.error_login_info_wrong), wrong[2]);

        assertEquals("true", text(ServiceFactory.call().checkPassword(null, "4321", "owl" + n))[0]);
        // Another device with the right nick and password logs in to the same account.
        UserSettings login = body(ServiceFactory.call().loginAccount(null, profile("dev-other" + n, "owl" + n, "4321")));
        assertEquals(joined.akey, login.akey);
    }

    @Test
    public void takenNickAndResignedAccountAreRefused() {
        int n = SEQ.incrementAndGet();
        UserSettings joined = join("dev-r" + n, "tern" + n, "abcd");
        // The nick just joined is taken; only the mapped message is compared.
        assertEquals(context.getString(R.string.error_exist_nick), text(ServiceFactory.call().checkNick("tern" + n))[2]);

        assertEquals("true", text(ServiceFactory.call().resignCustomer(joined.akey))[0]);
        // Resigning a second time fails with error_customer_resign.
        String[] after = text(ServiceFactory.call().resignCustomer(joined.akey));
        assertEquals(context.getString(R.string.error_customer_resign), after[2]);
    }

    @Test
    public void certificationCodeComesFromTheServerAndValidatesOnce() {
        // Unique phone per test: the prefix plus 1000 + the sequence, e.g. 1003 for the third
        // number drawn.
        String phone = "0101234" + (1000 + SEQ.incrementAndGet());
        CertResponse cert = body(ServiceFactory.call().requestCertification(null, phone));
        assertEquals(6, cert.code.length());

        // A code sure to differ from the real one: "000000" unless that is the real code.
        String other = cert.code.equals("000000") ? "000001" : "000000";
        assertEquals("false", text(ServiceFactory.call().validateCertification(null, phone, other))[0]);
        assertEquals("true", text(ServiceFactory.call().validateCertification(null, phone, cert.code))[0]);
        // The right code validates once; the same code again fails.
        assertEquals("false", text(ServiceFactory.call().validateCertification(null, phone, cert.code))[0]);

        UserProfile p = new Gson().fromJson(profile("dev-c" + phone, "kite" + phone, "qwer"), UserProfile.class);
        // The certification's id goes into the profile as sid when joining.
        p.setSid(cert._id);
        assertFalse(body(ServiceFactory.call().createAccount(new Gson().toJson(p))).uid.isEmpty());
    }

    @Test
    public void objectIdsAreNewEachTime() {
        AtomicReference<String> first = new AtomicReference<>(), second = new AtomicReference<>();
        ServiceFactory.getObjectId(context, first::set);
        ServiceFactory.getObjectId(context, second::set);
        // Each id is 24 lowercase hex characters, and two calls give different ids.
        assertTrue(TestServer.await(first).matches("[0-9a-f]{24}"));
        assertNotEquals(first.get(), TestServer.await(second));
    }
}
