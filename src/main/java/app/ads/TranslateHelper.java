/*
 * Offers two ways to translate text, plus a parser for the raw reply. translate sends an HTTP GET
 * with the text URL-encoded and the source language set to auto. It uses an OkHttp client with
 * retries, a 15 s connect timeout and a 30 s read timeout, and passes the raw body to the
 * callback. translateV2 goes through the app's service API with a key from Keys. getParsingText
 * pulls the translated pieces out of a raw body.
 */
package app.ads;

import android.content.Context;

import app.network.BaseResponseCallback;
import app.network.ServiceFactory;
import app.util2.StringUtils;

import com.dalnolin.postcard.application.Keys;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import se.akerfeldt.okhttp.signpost.OkHttpOAuthConsumer;

public class TranslateHelper {
    private OkHttpOAuthConsumer mConsumer;

    private int OKHTTP_CONNETION_TIMEOUT = 15;
    private int OKHTTP_READ_TIMEOUT = 30;
    private Context mContext;
    private OkHttpClient mClient;

    public TranslateHelper(Context context) {
        mContext = context;
        mClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(OKHTTP_CONNETION_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(OKHTTP_READ_TIMEOUT, TimeUnit.SECONDS)
                .build();

        mConsumer = new OkHttpOAuthConsumer(Keys.getNa(), Keys.getNs());
    }

    /**
     * Finds each segment that starts with [" and ends at the next ",", then cuts off the first two
     * and last three characters. For example, in [["Hello","Hi",null]] the match is ["Hello"," and
     * "Hello" is appended. Values of exactly 32 lowercase letters or digits are skipped, and the
     * rest are joined with no separator.
     */
    public static String getParsingText(String input) {
        Pattern pattern = Pattern.compile("\\[\".*?\",\"");
        Matcher matcher = pattern.matcher(input);
        StringBuilder builder = new StringBuilder();
        while (matcher.find()) {
            String output = matcher.group();
            if (!StringUtils.isNotEmpty(output) || output.length() < 3) continue;
            String value = output.substring(2, output.length() - 3);
            Pattern sentence_pattern = Pattern.compile("^[a-z0-9]{32}$");
            Matcher sentence_matcher = sentence_pattern.matcher(value);
            if (sentence_matcher.find()) {
                continue;
            }
            builder.append(value);
        }
        return builder.toString();
    }

    public static void translateV2(Context context, String text, String lang, TranslateCallback callback) {
        String key = Keys.getAKey(context);
        ServiceFactory.call().getTranslate(key, text, lang).enqueue(new BaseResponseCallback(context, true) {
            @Override
            public void onResponse(boolean success, String result, String message) {
                callback.onResponse(success, result, message);
            }
        });
    }

    public void translate(String text, String lang, final TranslateCallback callback) {

        String urlStr = "";
        String temp = "";
        try {
            // If encoding throws, temp stays empty and the request goes out with an empty q
            // parameter.
            temp = URLEncoder.encode(text, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String sourceLang = "auto";
        // The base address can be replaced through the postcard.translate.url system property.
        // lang is appended as given, without encoding.
        urlStr = System.getProperty("postcard.translate.url", "https://translate.google.co.kr/translate_a/single") + "?client=gtx&dt=t&ie=UTF-8&oe=UTF-8&sl=" + sourceLang + "&tl=" + lang + "&q=" + temp;
        Request request = new Request.Builder().url(urlStr).get().build();
        Call call = mClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp runs both callbacks on a worker thread, so callers have to switch to the
                // UI thread before touching views.
                callback.onResponse(false,  null, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body = "";
                try {
                    // The body is read before the status check. A read error leaves body empty,
                    // and a successful status then passes that empty string as the result.
                    body = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (!response.isSuccessful()) {
                    callback.onResponse(false, null, response.code() + " " + response.message());
                    return;
                }
                callback.onResponse(true, body, null);
            }
        });
    }


    public interface TranslateCallback {
        void onResponse(boolean success, String result, String message);
    }
}
