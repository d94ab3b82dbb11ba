/*
 * Checks the parsers for server answers by feeding each one a JSON string from memory and
 * comparing what it builds. The currency list test flattens every Currency into its code, name and
 * three 0/1 flags, so one string comparison covers both order and flags. The rates test picks the
 * answer format by the constructor argument. The chart test checks how dates are read and which
 * points are dropped.
 */
package app.currency.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.currency.Currency;

import com.norlelor.mycurrency.model.remote.TimeSeriesData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.TimeZone;

/** Server answers; the bundled files (TextRateParser, StreamReader, CurrencyListParser) are in CurrencyDatabaseTest. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /**
     * Single quotes become double quotes so the JSON can sit in Java strings without escapes,
     * which means no test text can contain a real apostrophe; getBytes uses the platform charset,
     * which is enough because the texts are ASCII.
     */
    private static InputStream json(String text) {
        return new ByteArrayInputStream(text.replace('\'', '"').getBytes());
    }

    @Test
    public void currencyListReadsFlagsAndTimestampAndSkipsOtherKeys() throws Exception {
        CurrencyListParser parser = new CurrencyListParser();
        StringBuilder read = new StringBuilder();
        // The unknown keys 'v' and 'x', with their nested values, must be skipped whole, and the
        // timestamp after the array must still be read.
        for (Currency c : parser.parse(json("{'v': {'a': 1}, 'currencies': [{'code': 'XAU', 'name': 'Gold', 'metal': true,"
                + " 'localizedNames': {'de': 'Gold'}}, {'code': 'DEM', 'name': 'Mark', 'obsolete': true, 'x': [1]},"
                + " {'code': 'BTC', 'name': 'Bitcoin', 'virtual': true}], 'timestamp': 1797292800}"))) {
            // Each currency adds code, name, then metal, obsolete and virtual as digits; for
            // example XAU with only the metal flag gives "XAUGold100".
            read.append(c.getCode()).append(c.name).append(c.isMetal ? 1 : 0).append(c.isObsolete ? 1 : 0).append(c.isVirtual ? 1 : 0);
        }
        assertEquals("XAUGold100DEMMark010BTCBitcoin001", read.toString());
        assertEquals(1797292800L, parser.getTimestamp());
        // An answer with a timestamp but no currencies array yields null, not an empty list.
        assertNull(new CurrencyListParser().parse(json("{'timestamp': 1}")));
    }

    @Test
    public void ratesFormatsOneAndTwoAndNoOther() throws Exception {
        String nested = "{'baseCurrency': 'USD', 'timestamp': 1797292800, 'rates': {'USD': 1, 'EUR': 0.862}}";
        // Format 2 reads the map nested under 'rates' beside the base and timestamp, format 1
        // reads the bare map, and the integer 1 comes back as 1.0 in both.
        assertEquals(Map.of("USD", 1.0, "EUR", 0.862), new RatesParser(2).parse(json(nested)));
        assertEquals(Map.of("USD", 1.0, "EUR", 0.862), new RatesParser(1).parse(json("{'USD': 1, 'EUR': 0.862}")));
        // A format number other than 1 or 2 yields null even for input that format 2 reads.
        assertNull(new RatesParser(3).parse(json(nested)));
    }

    @Test
    public void chartDataReadsUtcDatesDropsUndatedPointsAndNeedsMetaAndSeries() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The parser is built while the default zone is New York and used after the zone is
        // restored, so the asserted millis hold only if the 'Z' dates are read as UTC and not in
        // the zone in force at construction.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        ChartDataParser parser = new ChartDataParser();
        TimeZone.setDefault(zone);
        // Of the four points, the one dated 'today' and the one with no date are dropped, leaving
        // two.
        TimeSeriesData data = parser.parse(json("{'meta': {'dataPointCount': 4, 'period': '1d'}, 'series': ["
                + "{'date': '2026-12-15T10:00:00Z', 'quote': 0.86}, {'date': 'today', 'quote': 0.9}, {'quote': 0.9},"
                + " {'date': '2026-12-15T11:00:00Z', 'quote': 0.87}]}"));

        assertEquals(2, data.dataPoints.size());
        assertEquals(1797328800000L, data.dataPoints.get(0).timestamp.getTimeInMillis());
        assertEquals(0.86, data.dataPoints.get(0).rate, 0);
        // 1797332400000 − 1797328800000 = 3,600,000 ms, the one hour between the two date strings.
        assertEquals(1797332400000L, data.dataPoints.get(1).timestamp.getTimeInMillis());
        assertEquals(0.87, data.dataPoints.get(1).rate, 0);
        // Without 'meta' the parser returns null, even though the series is valid.
        assertNull(new ChartDataParser().parse(json("{'series': []}")));
    }
}
