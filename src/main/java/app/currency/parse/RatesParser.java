/*
 * Reads a map from currency code to rate out of JSON, in one of two layouts chosen by the
 * constructor's format value. Format 1 is a flat object mapping each code to a number. Format 2 is
 * an object whose "rates" member holds such a map; "baseCurrency", "timestamp" and any other keys
 * are skipped. Any other format value reads nothing, and parse returns null.
 */
package app.currency.parse;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class RatesParser {

  private final int format;

  public RatesParser(int format) {
    this.format = format;
  }

  private Map<String, Double> readRatesObject(JsonReader reader)
      throws IOException {
    Map<String, Double> rates = new HashMap<>();
    reader.beginObject();
    while (reader.hasNext()) {
      String key = reader.nextName();
      switch (key) {
        case "baseCurrency":
          reader.skipValue();
          break;
        case "timestamp":
          reader.skipValue();
          break;
        case "rates":
          // putAll merges into the result, so if "rates" appears twice, the later values win for
          // codes present in both.
          rates.putAll(readRatesMap(reader));
          break;
        default:
          reader.skipValue();
          break;
      }
    }
    reader.endObject();
    return rates;
  }

  private static final class RateEntry {
    String code;
    double rate;
  }

  /**
   * Reads exactly one name and number pair. If no member remains, the entry keeps a null code and
   * a rate of 0.0; readRatesMap only calls this while hasNext is true.
   */
  private RateEntry readRateEntry(JsonReader reader) throws IOException {
    RateEntry rateEntry = new RateEntry();
    if (reader.hasNext()) {
      rateEntry.code = reader.nextName();
      rateEntry.rate = reader.nextDouble();
    }
    return rateEntry;
  }

  private Map<String, Double> readRatesMap(JsonReader reader)
      throws IOException {
    Map<String, Double> rates = new HashMap<>();
    reader.beginObject();
    while (reader.hasNext()) {
      RateEntry rateEntry = readRateEntry(reader);
      rates.put(rateEntry.code, rateEntry.rate);
    }
    reader.endObject();
    return rates;
  }

  private Map<String, Double> readSimpleRates(JsonReader reader)
      throws IOException {
    Map<String, Double> rates = new HashMap<>();
    reader.beginObject();
    while (reader.hasNext()) {
      String code = reader.nextName();
      double rate = reader.nextDouble();
      rates.put(code, rate);
    }
    reader.endObject();
    return rates;
  }

  public Map<String, Double> parse(InputStream in) throws IOException {
    Map<String, Double> rates = null;

    JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
    if (format == 1) {
      rates = readSimpleRates(reader);
    } else if (format == 2) {
      rates = readRatesObject(reader);
    }
    // Closing the JsonReader also closes the input stream, including when the format matched
    // neither branch.
    reader.close();

    return rates;
  }
}
