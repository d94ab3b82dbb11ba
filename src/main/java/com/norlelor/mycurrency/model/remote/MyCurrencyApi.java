package com.norlelor.mycurrency.model.remote;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.currency.Currency;
import app.currency.parse.ChartDataParser;
import app.currency.parse.CurrencyListParser;
import app.currency.parse.RatesParser;
import lib.core.util.Logger;

/**
 Client for the remote rates API.
 */
public class MyCurrencyApi implements RatesSource, RateSourceMarker, TimeSeriesSource
{
  private static final String TAG = Logger.tagFor(MyCurrencyApi.class);

  private       int  lastStatus;
  private final String apiKey;
  private       long ttlMillis;
  private final OkHttpClient httpClient;

  /**
   * -1 marks the TTL as unknown until getCurrencies succeeds. One HTTP client, built with the pins
   * from CertificatePins and the 15000 millisecond settings, serves every request of this
   * instance.
   */
  public MyCurrencyApi(String apiKey)
  {
    this.apiKey = apiKey;

    ttlMillis = -1;
    OkHttpClient.Builder builder = new OkHttpClient.Builder();

    builder.certificatePinner(CertificatePins.pinner);

    builder.connectTimeout(15000, TimeUnit.MILLISECONDS);
    builder.readTimeout(15000, TimeUnit.MILLISECONDS);

    httpClient = builder.build();
  } // - -

  /**
   * The server's address: the system property mycurrency.api.url, by default the app's server.
   * Runs and tests point it at a stand-in.
   */
  public static HttpUrl apiUrl()
  {
    return HttpUrl.get(System.getProperty("mycurrency.api.url", "https://rates-service.example"));
  }

  /**
   * Must run off the main thread. Returns null when the request fails, when an IOException is
   * thrown, or when the image can't be decoded, since BitmapFactory.decodeStream returns null for
   * undecodable data. A null currencyCode throws NullPointerException. lastStatus is not touched.
   */
  public Bitmap fetchCurrencyIcon(String currencyCode,
                                  int    widthInPixels,
                                  int    heightInPixels)
  {
    HttpUrl.Builder urlBuilder = apiUrl().newBuilder();

    urlBuilder
      .addPathSegment("api")
      .addPathSegment("currency-icon")
      .addQueryParameter("currency", currencyCode.toUpperCase())
      .addQueryParameter("width", String.valueOf(widthInPixels))
      .addQueryParameter("height", String.valueOf(heightInPixels));

    HttpUrl url = urlBuilder.build();

    Request.Builder reqBuilder = new Request.Builder();
    reqBuilder.url(url);
    reqBuilder.addHeader("Content-Type", "application/json");
    reqBuilder.addHeader("Accept", "image/png");
    reqBuilder.addHeader("x-api-key", apiKey);

    Request request = reqBuilder.build();
    ResponseBody body    = null;

    try
    {
      Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
      body = response.body();

      if (response.isSuccessful() && body != null)
      {
        // Decoding finishes before the finally block closes the body.
        return BitmapFactory.decodeStream(body.byteStream());
      }
    }
    catch (IOException ioe)
    {
      String message = "MyCurrencyApi.fetchCurrencyIcon(): Error fetching " +
                       "image for " + currencyCode +
                       " width=" + widthInPixels +
                       " height=" + heightInPixels;
      Logger.logError(TAG, message, ioe);
    }
    finally
    {
      if (body != null) { body.close(); }
    }

    return null;
  } // fetchCurrencyIcon(String, int, int)

  /**
   Make sure this is not run on the main thread, as it performs a network
   request.

   @param currencyCode Currency to fetch the series for.
   @param period       Specifies the period for the data.

   @return TimeSeriesData containing minimum and maximum values along
           with a set of {@link ChartDataPoint ChartDataPoints}.
           Null on error. See {@link #getLastStatus()} for more details.

   @see TimeSeriesData
   @see ChartDataPoint
   */
  @Override
  public TimeSeriesData getTimeSeries(String currencyCode,
                                      String period)
  {
    // Reset first so a status from an earlier call never carries over to this one.
    lastStatus = 0;

    HttpUrl.Builder urlBuilder = apiUrl().newBuilder();

    urlBuilder
      .addPathSegment("api")
      .addPathSegment("timeseries")
      .addPathSegment(currencyCode)
      .addQueryParameter("period", period)
    ;

    HttpUrl url = urlBuilder.build();

    Request.Builder reqBuilder = new Request.Builder();
    reqBuilder.url(url);
    reqBuilder.addHeader("Content-Type", "application/json");
    reqBuilder.addHeader("x-api-key", apiKey);

    Request request = reqBuilder.build();
    ResponseBody body    = null;

    try
    {
      Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
      body = response.body();

      if (response.isSuccessful() && body != null)
      {
        InputStream     stream  = body.byteStream();
        ChartDataParser parser  = new ChartDataParser();

        // The parser must consume the whole stream here, because the body is closed in finally as
        // soon as this return value is computed.
        return parser.parse(stream);
      }
      else
      {
        // A value of 404 means the symbol is unknown. Every other failure in this branch is
        // reported as a generic request error.
        if (response.code() == 404)
        {
          lastStatus = STATUS_REQUEST_SYMBOL_NOT_FOUND;
        }
        else
        {
          lastStatus = STATUS_REQUEST_ERROR;
        }
      }
    }
    catch (IOException ioe)
    {
      // I/O failures are reported as symbol-not-found too, matching the getLastStatus
      // documentation.
      lastStatus = STATUS_REQUEST_SYMBOL_NOT_FOUND;
    }
    finally
    {
      if (body != null) { body.close(); }
    }

    return null;
  } // getTimeSeries(String, String)

  /**
   * Returns null on any failure. Unlike getTimeSeries, it leaves lastStatus as it was.
   */
  @Override
  public Map<String, Double> getRates()
  {
    HttpUrl.Builder urlBuilder = apiUrl().newBuilder();

    urlBuilder
      .addPathSegment("api")
      .addPathSegment("rates");

    HttpUrl url = urlBuilder.build();

    Request.Builder reqBuilder = new Request.Builder();
    reqBuilder.url(url);
    reqBuilder.addHeader("Content-Type", "application/json");
    reqBuilder.addHeader("x-api-key", apiKey);

    Request request = reqBuilder.build();
    ResponseBody body    = null;

    try
    {
      Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
      body = response.body();

      if (response.isSuccessful() && body != null)
      {
        InputStream  stream  = body.byteStream();
        RatesParser  parser  = new RatesParser(2);

        return parser.parse(stream);
      }
    }
    catch (IOException ioe)
    {
      // treated as no data
    }
    finally
    {
      if (body != null) { body.close(); }
    }

    return null;
  } // getRates()


  /**
   @return The status of the last call made to getTimeSeries().
           0 indicates the retrieval was successful.
           -1 indicates the retrieval had an error.
           -3 indicates the symbol could not be found, or the request failed

   @see TimeSeriesSource#STATUS_REQUEST_ERROR
   @see TimeSeriesSource#STATUS_REQUEST_SYMBOL_NOT_FOUND
   */
  @Override
  public int getLastStatus()
  {
    return lastStatus;
  } // - -


  /**
   Requests a list of currencies and data from the API.

   @return A list of {@link Currency} objects fetched from API. Null
           on error.

   @see Currency
   */
  public List<Currency> getCurrencies()
  {
    HttpUrl.Builder urlBuilder = apiUrl().newBuilder();

    urlBuilder
      .addPathSegment("api")
      .addPathSegment("currencies")
    ;

    HttpUrl url = urlBuilder.build();

    Request.Builder reqBuilder = new Request.Builder();
    reqBuilder.url(url);
    reqBuilder.addHeader("Content-Type", "application/json");
    reqBuilder.addHeader("x-api-key", apiKey);

    Request request = reqBuilder.build();
    ResponseBody body    = null;

    try
    {
      Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
      body = response.body();

      if (response.isSuccessful() && body != null)
      {
        // Only a value of exactly 200 yields data. Any other outcome returns null and keeps the
        // previous ttlMillis.
        if (response.code() == 200)
        {
          InputStream        stream  = body.byteStream();
          CurrencyListParser parser  = new CurrencyListParser();

          // ttlMillis below is the parser's timestamp times 1000, computed in long arithmetic; for
          // example, 3600 becomes 3,600,000.
          List<Currency> result = parser.parse(stream);

          // store the ttlMillis as provided by API.
          ttlMillis = parser.getTimestamp() * 1000L;

          return result;
        }
      }
    }
    catch (IOException ioe)
    {
      // treated as no data
    }
    finally
    {
      if (body != null) { body.close(); }
    }

    return null;
  } // getCurrencies()

  /**
   Returns the TTL from the last currencies response of the server.

   @return TTL in millis, as provided by server, or -1 if not known
   */
  public long getTtlMillis()
  {
    return ttlMillis;
  } // - -

} // class
