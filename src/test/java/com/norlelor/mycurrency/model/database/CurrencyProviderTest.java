/*
 * Robolectric tests of the app's content provider through a content resolver. They cover the table
 * URIs for currencies and rates, the item URI returned by insert, the joined with-rate URI, and
 * the rate update URI used in batches. The tests insert a test currency ABC and watch when it
 * appears in the join. They also check which URIs honour the caller's selection, which notify
 * observers, and which are rejected.
 */
package com.norlelor.mycurrency.model.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Looper;

import com.norlelor.mycurrency.AppTestSupport;
import com.norlelor.mycurrency.model.database.CurrencyDBContract.CurrencyEntry;
import com.norlelor.mycurrency.model.database.CurrencyDBContract.ExchangeRateEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CurrencyProviderTest {

    private static final Uri RATES = ExchangeRateEntry.CONTENT_URI;

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void start() throws Exception {
        AppTestSupport.startProviders();
    }

    /**
     * Takes arguments as key, value, key, value; an odd count throws on the missing value, and
     * every value is put as a string.
     */
    private static ContentValues values(String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return values;
    }

    /** A column of the rows the URI gives. */
    private List<String> rows(Uri uri, String column, String selection) {
        List<String> rows = new ArrayList<>();
        // No sort order is passed, so callers expect a single row or compare in the provider's own
        // order.
        try (Cursor c = resolver.query(uri, new String[]{column}, selection, null, null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0));
            }
        }
        return rows;
    }

    @Test
    public void tableUrisWriteRowsItemUriActsOnItsOwnRowJoinNeedsARateAndDeleteTakesIt() {
        // Insert returns the item URI of the new currency row; with no rate row yet, the join
        // shows only EUR.
        Uri item = resolver.insert(CurrencyEntry.CONTENT_URI, values("code", "ABC", "name", "Test"));
        assertEquals(List.of("EUR"), rows(CurrencyEntry.buildCurrencyWithRateUri(), "code", "code IN ('ABC', 'EUR')"));
        resolver.insert(RATES, values("currency_code", "ABC", "rate", "2.5"));
        // printf rounds to one decimal, so the rate reads back as 2.5 however it was stored.
        assertEquals(List.of("2.5"), rows(CurrencyEntry.buildCurrencyWithRateUri(), "printf('%.1f', rate)", "code = 'ABC'"));
        // The rate table URI honours the selection and reports one changed row.
        assertEquals(1, resolver.update(RATES, values("rate", "3"), "currency_code = 'ABC'", null));

        // the item URI ignores the caller's selection
        assertEquals(List.of("ABC"), rows(item, "code", "code = 'USD'"));
        // The update and delete below also reach ABC rather than USD, and each counts one row.
        assertEquals(1, resolver.update(item, values("name", "Renamed"), "code = 'USD'", null));
        assertEquals(List.of("Renamed"), rows(CurrencyEntry.CONTENT_URI, "name", "code = 'ABC'"));
        assertEquals(1, resolver.delete(item, "code = 'USD'", null));
        // Deleting the currency also removed its rate row.
        assertEquals(List.of(), rows(RATES, "rate", "currency_code = 'ABC'"));

        // Table URIs apply the caller's selection, so each call changes exactly the dollar's row.
        assertEquals(1, resolver.update(CurrencyEntry.CONTENT_URI, values("name", "Dollar"), "code = 'USD'", null));
        assertEquals(1, resolver.delete(RATES, "currency_code = 'USD'", null));
        assertEquals(1, resolver.delete(CurrencyEntry.CONTENT_URI, "code = 'USD'", null));
    }

    @Test
    public void rateUpdateBatchChangesRatesAndNotifiesTheUpdateUri() throws Exception {
        // A one-element array lets the anonymous observer record the call, since captured locals
        // must be effectively final.
        boolean[] notified = {false};
        resolver.registerContentObserver(ExchangeRateEntry.buildUpdateUri(), false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                notified[0] = true;
            }
        });
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newUpdate(ExchangeRateEntry.buildUpdateUri())
                .withSelection("currency_code = ?", new String[]{"USD"}).withValue("rate", 1.5).build());
        // The batch update goes to the update URI; idling the looper then delivers the change
        // notification to the observer.
        resolver.applyBatch(CurrencyDBContract.CONTENT_AUTHORITY, batch);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(notified[0]);
        assertEquals(List.of("1.5"), rows(RATES, "printf('%.1f', rate)", "currency_code = 'USD'"));
    }

    @Test
    public void unknownUrisAndFailedInsertsAreRejected() {
        // An exchange-rate item URI has no match in the provider, so query, update and delete all
        // throw.
        Uri unknown = ExchangeRateEntry.buildExchangeRateUri(3);
        assertThrows(UnsupportedOperationException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(unknown, values("rate", "1"), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(unknown, null, null));
        // The joined URI accepts no inserts.
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.insert(CurrencyEntry.buildCurrencyWithRateUri(), values("code", "ABC")));
        // a code that is already there
        assertThrows(SQLException.class, () -> resolver.insert(CurrencyEntry.CONTENT_URI, values("code", "USD", "name", "x")));
    }
}
