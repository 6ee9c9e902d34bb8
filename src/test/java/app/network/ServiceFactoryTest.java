/*
 * Takes the first interceptor from ServiceFactory's OkHttp client and drives it directly with a
 * fabricated Chain, so its response handling is tested without a network. through() builds a
 * response with the given code and body. The proxy chain returns the request for request() and
 * that response for every other method, proceed included.
 */
package app.network;

import static org.junit.Assert.assertEquals;

import app.util.Decryptor;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import retrofit2.Retrofit;

/** ServiceFactory's response interceptor: 200 bodies are decoded (Decryptor), others pass as sent. */
@RunWith(RobolectricTestRunner.class)
public class ServiceFactoryTest {
    private static Interceptor interceptor;

    @BeforeClass
    public static void interceptor() throws Exception {
        TestServer.get(); // ServiceFactory reads its host once: the shared stub server's
        // ServiceFactory.call() is a Retrofit proxy; the Retrofit instance is found among its
        // invocation handler's fields by type and read reflectively.
        InvocationHandler handler = Proxy.getInvocationHandler(ServiceFactory.call());
        for (Field f : handler.getClass().getDeclaredFields()) {
            if (f.getType() == Retrofit.class) {
                f.setAccessible(true);
                // Relies on the decoding interceptor being first in the client's list.
                interceptor = ((OkHttpClient) ((Retrofit) f.get(handler)).callFactory()).interceptors().get(0);
            }
        }
    }

    /** The interceptor's answer to a server that replied code + body. */
    private static String through(int code, String body) throws Exception {
        Request request = new Request.Builder().url("http://127.0.0.1/api/x").build();
        Response sent = new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(code).message("m")
                .body(ResponseBody.create(MediaType.get("text/plain"), body)).build();
        Interceptor.Chain chain = (Interceptor.Chain) Proxy.newProxyInstance(Interceptor.Chain.class.getClassLoader(),
                new Class<?>[]{Interceptor.Chain.class}, (p, m, a) -> m.getName().equals("request") ? request : sent);
        return interceptor.intercept(chain).body().string();
    }

    @Test
    public void okBodyIsDecodedFromBase64Utf8() throws Exception {
        // Non-ASCII text checks that the decoded bytes are read as UTF-8.
        String json = "{\"nick\":\"달놀이 ✉\"}";
        assertEquals(json, through(200, Decryptor.Encryption(json)));
        assertEquals("e30=", Decryptor.Encryption("{}")); // standard Base64, what the server sends
    }

    @Test
    public void errorBodyPassesAsSent() throws Exception {
        // A non-200 body comes back unchanged.
        assertEquals("{\"Message\":\"exist_nick\"}", through(400, "{\"Message\":\"exist_nick\"}"));
    }
}
