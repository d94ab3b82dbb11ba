/*
 * Turns a JSON chart response into a TimeSeriesData. parse walks the top-level object: it hands
 * "meta" to readTimeSeriesMeta and "series" to readSeries, which calls readChartDataPoint for each
 * array element. Dates are read through one SimpleDateFormat that is built per instance and pinned
 * to UTC. Unknown keys are skipped at every level. A point whose date is missing or unparsable is
 * dropped. The whole result is null unless both the meta and series keys appear.
 */
package app.currency.parse;

import android.util.JsonReader;

import com.norlelor.mycurrency.model.remote.ChartDataPoint;
import com.norlelor.mycurrency.model.remote.TimeSeriesData;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ChartDataParser {

  private final DateFormat dateFormat;

  public ChartDataParser() {
    // Both the T and the Z are quoted literals, so the pattern itself implies no time zone. The
    // UTC zone set on the next line is what makes the parsed times UTC.
    dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  private ChartDataPoint readChartDataPoint(JsonReader reader)
      throws IOException {

    // If the object has no "quote" key, the value stays 0. The point is still kept as long as it
    // has a date.
    double value = 0;
    Calendar date = null;

    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if ("date".equals(name)) {
        GregorianCalendar calendar = new GregorianCalendar();
        try {
          String dateString = reader.nextString();
          calendar.setTime(dateFormat.parse(dateString));
          date = calendar;
        } catch (ParseException e) {
          // An unparsable date leaves the point without a date
        }
      } else if ("quote".equals(name)) {
        value = reader.nextDouble();
      } else {
        reader.skipValue();
      }
    }

    reader.endObject();

    // Returning null here signals readSeries to leave the point out.
    if (date == null) {
      return null;
    }

    return new ChartDataPoint(value, date);
  }

  private TimeSeriesData readTimeSeriesMeta(JsonReader reader)
      throws IOException {

    // A missing key keeps its default: count 0, a null period, and 0.0 for both high and low.
    int dataPointCount = 0;
    String period = null;
    double high = 0.0d;
    double low = 0.0d;

    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if ("dataPointCount".equals(name)) {
        dataPointCount = reader.nextInt();

      } else if ("period".equals(name)) {
        period = reader.nextString();

      } else if ("high".equals(name)) {
        high = reader.nextDouble();

      } else if ("low".equals(name)) {
        low = reader.nextDouble();
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();

    return new TimeSeriesData(dataPointCount, low, high, period);
  }

  private List<ChartDataPoint> readSeries(JsonReader reader)
      throws IOException {

    List<ChartDataPoint> series = new ArrayList<>();

    reader.beginArray();
    while (reader.hasNext()) {
      ChartDataPoint point = readChartDataPoint(reader);
      // Because dateless points are dropped, the list can be shorter than the dataPointCount
      // reported in meta.
      if (point != null) {
        series.add(point);
      }
    }
    reader.endArray();

    return series;
  }

  public TimeSeriesData parse(InputStream in) throws IOException {
    TimeSeriesData timeSeriesData = null;
    List<ChartDataPoint> series = null;

    // try-with-resources closes the JsonReader, and closing it also closes the wrapped
    // InputStreamReader and the input stream.
    try (JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"))) {
      reader.beginObject();
      while (reader.hasNext()) {
        String name = reader.nextName();
        if ("meta".equals(name)) {
          timeSeriesData = readTimeSeriesMeta(reader);
        } else if ("series".equals(name)) {
          series = readSeries(reader);
        } else {
          reader.skipValue();
        }
      }
      reader.endObject();
    }

    // A response that lacks either section yields null, never a partially filled object.
    if (series == null || timeSeriesData == null) {
      return null;
    }

    // Attaches the parsed points to the meta object, so the caller receives a single object
    // holding both.
    timeSeriesData.dataPoints =  series;
    return timeSeriesData;
  }
}
