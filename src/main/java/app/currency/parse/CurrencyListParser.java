/*
 * Parses a JSON currency list. parse walks the top-level object: the "currencies" array goes
 * through readCurrencies and readCurrency, and "timestamp" is stored in a field that getTimestamp
 * returns. For that reason getTimestamp is only meaningful after parse has run. Each currency
 * keeps just its code, name and three flags. "localizedNames" and any other keys are skipped.
 */
package app.currency.parse;

import android.util.JsonReader;

import app.currency.Currency;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CurrencyListParser {

  /**
   * This field stays 0 until a "timestamp" key is read. It is not reset between calls, so a later
   * input without the key still reports the earlier value.
   */
  private long timestamp;

  private List<Currency> readCurrencies(JsonReader reader)
      throws IOException {
    List<Currency> currencies = new ArrayList<>();

    reader.beginArray();
    while (reader.hasNext()) {
      Currency currency = readCurrency(reader);
      currencies.add(currency);
    }
    reader.endArray();
    return currencies;
  }

  private Currency readCurrency(JsonReader reader) throws IOException {
    String code = null;
    String name = null;
    // A missing flag key leaves its flag false. A missing code or name leaves that field null.
    boolean isMetal = false;
    boolean isObsolete = false;
    boolean isVirtual = false;
    reader.beginObject();
    while (reader.hasNext()) {
      String key = reader.nextName();
      if ("code".equals(key)) {
        code = reader.nextString();

      } else if ("name".equals(key)) {
        name = reader.nextString();

      } else if ("metal".equals(key)) {
        isMetal = reader.nextBoolean();

      } else if ("obsolete".equals(key)) {
        isObsolete = reader.nextBoolean();

      } else if ("virtual".equals(key)) {
        isVirtual = reader.nextBoolean();

      } else if ("localizedNames".equals(key)) {
        reader.skipValue();

      } else {
        reader.skipValue();
      }
    }
    reader.endObject();


    // The id is -1 because the JSON holds no database id.
    Currency myCurrency = new Currency(-1, code);
    myCurrency.name = name;
    myCurrency.isMetal = isMetal;
    myCurrency.isObsolete = isObsolete;
    myCurrency.isVirtual = isVirtual;

    return myCurrency;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public List<Currency> parse(InputStream in) throws IOException {
    List<Currency> currencies = null;
    try (JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"))) {
      reader.beginObject();
      while (reader.hasNext()) {
        String name = reader.nextName();
        if ("currencies".equals(name)) {
          currencies = readCurrencies(reader);
        } else if ("timestamp".equals(name)) {
          timestamp = reader.nextLong();
        } else {
          reader.skipValue();
        }
      }
      reader.endObject();
    }

    // Returns null when the input has no "currencies" key. An empty array gives an empty list.
    return currencies;
  }
}
