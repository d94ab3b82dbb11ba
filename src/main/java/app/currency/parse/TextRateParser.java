/*
 * Parses newline-separated CODE=value lines into a map, skipping a START line and stopping at an
 * END line; for example, "ABC=1.5" maps ABC to 1.5.
 */
package app.currency.parse;

import java.util.HashMap;
import java.util.Map;

public class TextRateParser {


  public Map<String, Double> parseRates(String source) {
    String[] split = source.split("\n");
    Map<String, Double> rateMap = new HashMap<>(split.length);
    for (String line : split) {
      switch (line) {
        case "START":
          continue;
        case "END":
          return rateMap;
        default:
          // A line without "=" makes rate[1] throw ArrayIndexOutOfBoundsException.
          String[] rate = line.split("=");
          String currencyCode = rate[0];
          double value = Double.parseDouble(rate[1]);
          rateMap.put(currencyCode, value);
          break;
      }
    }

    return rateMap;
  }
}
