/*
 * Resolves the API key, trying a process-wide static value first, then encrypted preferences, then
 * the server's decrypt endpoint. A key decrypted by the server is written back to encrypted
 * preferences. The constructor obtains the encrypted preferences through a shared registry slot.
 * If a legacy preference entry exists, it also removes the old stored key, its keystore entry and
 * that legacy entry.
 */
package com.norlelor.mycurrency.model.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.JsonReader;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.norlelor.mycurrency.R;
import com.norlelor.preferences.AppPreferences;
import com.norlelor.preferences.IntKeyPreferences;
import com.norlelor.preferences.ResourcePreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import lib.common.util.KeyAliasUtil;
import lib.core.util.Logger;
import lib.secure.prefs.EncryptedPrefs;
import lib.secure.prefs.EncryptedPrefsFactory;
import lib.secure.prefs.EncryptedPrefsRegistry;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiKeyProvider
{
  private static final String TAG = Logger.tagFor(ApiKeyProvider.class);
  private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

  /**
   * Static, so every instance shares one resolved key for the life of the process; once non-null
   * it is returned without touching preferences or the network.
   */
  private static String cachedApiKey;

  private final AppPreferences prefs;
  private final Context        context;
  /**
   * Stays null if creating the encrypted preferences throws; cacheKey and getApiKey then skip the
   * store and rely on the server.
   */
  private       EncryptedPrefs encryptedPrefs;

  public ApiKeyProvider(AppPreferences prefs,
                        Context context)
  {
    this.prefs = prefs;
    this.context = context;

    String masterKeyAlias = KeyAliasUtil.getMasterKeyAlias(context);

    try
    {
      EncryptedPrefs createdPrefs = EncryptedPrefsFactory.create(context,
                                                                 "automaticallyKeyedPref",
                                                                 "automaticallyKeyedKey",
                                                                 "automaticallyKeyed",
                                                                 Context.MODE_PRIVATE,
                                                                 masterKeyAlias);

      EncryptedPrefsRegistry registry = EncryptedPrefsRegistry.getInstance();

      // Registry slot 0 is reused once filled, so later instances get the first registered
      // preferences object and the newly created one is discarded.
      encryptedPrefs = registry.get(0);

      if (encryptedPrefs == null)
      {
        registry.register(0,
                          "automaticallyKeyedPref",
                          "automaticallyKeyed",
                          createdPrefs);

        encryptedPrefs = registry.get(0);
      }
    }
    catch (GeneralSecurityException gse) {}

    // migrateLegacyKey always removes this entry at its end, so the migration runs only once.
    if (this.prefs.contains("prefs_encrypted_my_currency_api_key"))
    {
      migrateLegacyKey();
    }
  } // ctor(AppPreferences, Context)

  /**
   * Reads one JSON object and returns its "dec_key" string, skipping every other member; returns
   * null when that member is absent.
   */
  private String parseDecryptedKey(InputStream stream) throws IOException
  {
    JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));

    String decKey = null;

    reader.beginObject();

    while (reader.hasNext())
    {
      String name = reader.nextName();

      if ("dec_key".equals(name))
      {
        decKey = reader.nextString();
      }
      else
      {
        reader.skipValue();
      }
    }

    reader.endObject();
    reader.close();

    return decKey;
  } // parseDecryptedKey(InputStream)

  private void migrateLegacyKey()
  {
    // drop the previously stored key
    IntKeyPreferences plainPrefs;

    plainPrefs = new ResourcePreferences(context, R.string.obfuscated_prefs_store);

    if (plainPrefs.contains(R.string.obfuscated_api_key))
    {
      plainPrefs.remove(R.string.obfuscated_api_key);
    }

    try
    {
      KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
      // AndroidKeyStore must be loaded, with a null parameter, before aliases can be queried or
      // deleted.
      ks.load(null);

      if (ks.containsAlias("mc_rsa_key"))
      {
        Logger.log(TAG, "generateKeyPair: DELETING KEY!");
        ks.deleteEntry("mc_rsa_key");
      }
    }
    catch (CertificateException e) {}
    catch (NoSuchAlgorithmException e) {}
    catch (KeyStoreException e) {}
    catch (IOException e) {}

    // Runs even when the keystore step failed, because those exceptions are swallowed above.
    prefs.remove("prefs_encrypted_my_currency_api_key");
  } // migrateLegacyKey()

  /**
   * Posts {"enc_key": encKey} over a client pinned to CertificatePins with 15 s timeouts. Returns
   * the "dec_key" value, or null on a non-2xx status, a missing body, or an IO or JSON error.
   */
  private String decryptRemoteKey(String encKey)
  {
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    builder.certificatePinner(CertificatePins.pinner);
    builder.connectTimeout(15000, TimeUnit.MILLISECONDS);
    builder.readTimeout(15000, TimeUnit.MILLISECONDS);
    builder.writeTimeout(15000, TimeUnit.MILLISECONDS);
    OkHttpClient httpClient = builder.build();

    HttpUrl.Builder urlBuilder = MyCurrencyApi.apiUrl().newBuilder();

    urlBuilder.addPathSegment("sec-api");
    urlBuilder.addPathSegment("keymanager");
    urlBuilder.addPathSegment("decrypt");

    ResponseBody body    = null;
    HttpUrl url     = urlBuilder.build();
    String result = null;

    try
    {
      JSONObject  jsonObject  = new JSONObject();

      jsonObject.put("enc_key", encKey);

      String      payload     = jsonObject.toString();
      Response response;
      RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, payload);

      Request.Builder requestBuilder = new Request.Builder();
      requestBuilder.url(url);
      requestBuilder.addHeader("Content-Type", "application/json");
      requestBuilder.post(requestBody);

      response = FirebasePerfOkHttpClient.execute(httpClient.newCall(requestBuilder.build()));
      body     = response.body();

      if (response.isSuccessful() && body != null)
      {
        result = parseDecryptedKey(body.byteStream());
      }
    }
    catch (IOException | JSONException e)
    {
      e.printStackTrace();
    }
    finally
      {
        // Closing in finally releases the connection even when parsing throws.
        if (body != null) { body.close(); }
      }

    if (result != null)
    {
      // Only a successful decrypt is persisted, so a failed call leaves the store untouched and
      // the next lookup retries the server.
      cacheKey(result);
    }

    return result;
  } // decryptRemoteKey(String)

  /**
   Stores the key in the encrypted preferences.

   @param key Decrypted key returned by the server
   */
  private void cacheKey(String key)
  {
    SharedPreferences prefs = encryptedPrefs;

    if (prefs != null)
    {
      try
      {
        // apply writes asynchronously, and runtime errors from the encrypted store are ignored. A
        // lost write only means a later process start asks the server again.
        prefs.edit()
             .putString("sec_pref_api_key", key)
             .apply();
      }
      catch (RuntimeException re) { }
    }
  } // cacheKey(String)

  public String getApiKey(String encKey)
  {
    // encKey is used only when both the static value and the stored preference are missing.
    if (cachedApiKey != null) return cachedApiKey;

    SharedPreferences prefs = encryptedPrefs;

    if (prefs != null)
    {
      try
      {
        cachedApiKey = prefs.getString("sec_pref_api_key", null);
      }
      catch (RuntimeException re) { }
    }

    // If the server call also fails, cachedApiKey stays null and null is returned, so the next
    // call repeats the whole lookup.
    if (cachedApiKey == null)
    {
      cachedApiKey = decryptRemoteKey(encKey);
    }

    return cachedApiKey;
  } // getApiKey(String)

} // class
