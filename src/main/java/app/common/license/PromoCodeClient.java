/*
 * Both public calls build a small JSON payload and hand it to request, which posts it
 * synchronously to a path under MyCurrencyApi.apiUrl() and reads the answer. A licence is written
 * under Features.KEY_LICENSE in Features.PREFS_FILE before it is returned, so other code can read
 * it without a network call. The only state held is the context used to open those preferences.
 */
package app.common.license;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import com.norlelor.mycurrency.model.remote.MyCurrencyApi;

import licensing.Features;
import lib.core.util.Logger;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the licence server: checks the licence of an account and redeems gift (promo) codes.
 * POST {base}/api/license/check {"account"} and POST {base}/api/license/redeem {"code","account"};
 * a 2xx answer carries {"license": n}, on the app's server (MyCurrencyApi.apiUrl). The licence of
 * a successful answer is stored for licensing.Features; any failure returns -1 and leaves the
 * stored licence as it was.
 * Performs network I/O: call it off the main thread.
 */
public class PromoCodeClient {

    private static final String TAG = Logger.tagFor(PromoCodeClient.class);
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    private final Context context;

    public PromoCodeClient(Context context) {
        // Keeps the application context when there is one, so a client kept for a long time does
        // not hold on to an Activity; otherwise the given context is used as is.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public long checkLicense(String account) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("account", account);
        } catch (JSONException e) {
            // A failure while building the payload returns -1 before any request is made.
            return -1;
        }
        return request("api/license/check", payload);
    }

    public long redeemPromoCode(String code, String account) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("code", code);
            payload.put("account", account);
        } catch (JSONException e) {
            return -1;
        }
        return request("api/license/redeem", payload);
    }

    private long request(String path, JSONObject payload) {
        // A new client is built on every request. The three limits apply separately, so one call
        // may wait up to 15 s to connect and then 15 s for each read or write.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15000, TimeUnit.MILLISECONDS)
                .readTimeout(15000, TimeUnit.MILLISECONDS)
                .writeTimeout(15000, TimeUnit.MILLISECONDS)
                .build();
        Request request = new Request.Builder()
                .url(MyCurrencyApi.apiUrl().newBuilder().addPathSegments(path).build())
                .post(RequestBody.create(JSON_MEDIA_TYPE, payload.toString()))
                .build();

        // execute blocks the calling thread; try-with-resources closes the response on every path
        // out.
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            // A non-2xx status or a missing body returns -1 and logs the status code.
            if (!response.isSuccessful() || body == null) {
                Logger.w(TAG, path + " refused: HTTP " + response.code());
                return -1;
            }
            // string reads the whole body; text that is not a JSON object throws JSONException,
            // which the catch below turns into -1.
            JSONObject answer = new JSONObject(body.string());
            // An answer without a license field returns -1 and stores nothing.
            if (!answer.has("license")) {
                return -1;
            }
            // getLong also accepts a numeric string; any other value throws JSONException and
            // nothing is stored.
            long license = answer.getLong("license");
            // apply updates the preferences in memory at once and writes to disk later, so the
            // licence is readable as soon as this method returns.
            context.getSharedPreferences(Features.PREFS_FILE, Context.MODE_PRIVATE).edit()
                    .putLong(Features.KEY_LICENSE, license).apply();
            return license;
        } catch (IOException | JSONException e) {
            Logger.w(TAG, path + " failed: " + e);
            return -1;
        }
    }
}
