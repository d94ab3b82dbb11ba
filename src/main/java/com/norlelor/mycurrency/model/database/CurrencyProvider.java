/*
 * Exposes the currency and exchange_rate tables of CurrencyDatabaseHelper through content URIs
 * under the contract authority. URI_MATCHER turns each incoming URI into one of five codes, and
 * query, insert, update, delete and getType switch on that code to choose a table, a join or an id
 * filter. Each throws UnsupportedOperationException for a code it does not handle. Changes are
 * announced through the content resolver so that cursors registered by query reload. applyBatch
 * runs a whole batch in one database transaction and then announces a rate update once. The helper
 * is created in onCreate and closed in shutdown.
 */
package com.norlelor.mycurrency.model.database;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;

import lib.core.util.Logger;

import java.util.ArrayList;

/**
 * Provider for the MyCurrency database.
 */
public class CurrencyProvider extends ContentProvider
{
    private static final String TAG = Logger.makeLogTag(CurrencyProvider.class);

    /**
     * Content URI matcher.
     */
    private static final UriMatcher URI_MATCHER = buildUriMatcher();

    /**
     * Currency table content type.
     */
    private static final int CURRENCY_ITEM = 100;
    /**
     * Currency item content type.
     */
    private static final int CURRENCY_ITEM_ID = 101;
    /**
     * Currency with exchange rate data content type.
     */
    private static final int CURRENCY_WITH_RATE = 102;

    /**
     * Exchange rate content type.
     */
    private static final int EXCHANGE_RATE = 200;
    /**
     * Update exchange rate content type.
     */
    private static final int EXCHANGE_RATE_UPDATE = 201;

    /**
     * Database helper.
     */
    private CurrencyDatabaseHelper dbHelper;

    /**
     * Inner join of the {@code currency} and {@code exchange_rate} tables.
     */
    private static final SQLiteQueryBuilder joinQueryBuilder;

    static {

        // Built once for the class as an inner join on currency.code =
        // exchange_rate.currency_code. Currencies without a rate row are left out of
        // CURRENCY_WITH_RATE results, and columns that exist in both tables, such as _id, must be
        // qualified with the table name in projections or selections.
        joinQueryBuilder = new SQLiteQueryBuilder();

        // Join currency table with exchange rate
        String join = CurrencyDBContract.CurrencyEntry.TABLE_NAME + " INNER JOIN " +
                CurrencyDBContract.ExchangeRateEntry.TABLE_NAME + " ON " +
                CurrencyDBContract.CurrencyEntry.TABLE_NAME + "." + CurrencyDBContract.CurrencyEntry.COLUMN_CODE +
                " = " + CurrencyDBContract.ExchangeRateEntry.TABLE_NAME + "." + CurrencyDBContract.ExchangeRateEntry.COLUMN_CURRENCY_CODE;
        joinQueryBuilder.setTables(join);
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException
    {
        // Locks on the provider, so concurrent applyBatch calls run one at a time against the
        // shared writable database.
        synchronized (this) {
            SQLiteDatabase dbWritable = dbHelper.getWritableDatabase();
            dbWritable.beginTransaction();
            ContentProviderResult[] results;
            try {
                // super.applyBatch calls this provider's insert, update and delete for each
                // operation, and they all join the open transaction. An exception from any of them
                // skips setTransactionSuccessful, so the whole batch is rolled back and the
                // exception propagates before any notification below.
                results = super.applyBatch(operations);
                dbWritable.setTransactionSuccessful();
            } finally {
                dbWritable.endTransaction();
            }

            // Find out whether we just updated the rate and, if so, notify the rate update to content observers.

            int numOps = operations.size();
            // Notification comes after the commit so observers read the new rates. The loop stops
            // at the first operation on exchange_rate/update, so a batch of, say, 150 rate updates
            // sends one notifyChange.
            for (int i = 0; i < numOps; i++) {
                Uri uri = operations.get(i).getUri();
                if (URI_MATCHER.match(uri) == EXCHANGE_RATE_UPDATE) {
                    if (getContext() != null)
                        getContext().getContentResolver().notifyChange(operations.get(i).getUri(), null);
                    break;
                }
            }
            return results;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase dbWritable = dbHelper.getWritableDatabase();
        int rowsDeleted;

        String id;
        switch (URI_MATCHER.match(uri)) {
            case CURRENCY_ITEM:
                rowsDeleted = dbWritable.delete(CurrencyDBContract.CurrencyEntry.TABLE_NAME, selection, selectionArgs);
                break;
            case CURRENCY_ITEM_ID:
                // The # in the matcher accepts digits only, so the last segment is numeric; for
                // example, currency/42 deletes the row with _id=42 and ignores selection.
                id = CurrencyDBContract.CurrencyEntry._ID + "=" + uri.getLastPathSegment();
                rowsDeleted = dbWritable.delete(CurrencyDBContract.CurrencyEntry.TABLE_NAME, id, null);
                break;
            case EXCHANGE_RATE:
                rowsDeleted = dbWritable.delete(CurrencyDBContract.ExchangeRateEntry.TABLE_NAME, selection, selectionArgs);
            break;
            default:
                throw new UnsupportedOperationException("Unknown URI: " + uri);
        }

        // Observers are notified only when at least one row was actually removed.
        if (rowsDeleted != 0)
            if (getContext() != null)
                getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    /**
     * EXCHANGE_RATE_UPDATE has no case here, so asking for the type of exchange_rate/update
     * throws. The join URI reports the same directory type as the currency table.
     */
    @Override
    public String getType(Uri uri)
    {
        switch (URI_MATCHER.match(uri)) {
            case CURRENCY_ITEM:
                return CurrencyDBContract.CurrencyEntry.CONTENT_TYPE;
            case CURRENCY_ITEM_ID:
                return CurrencyDBContract.CurrencyEntry.CONTENT_ITEM_TYPE;
            case CURRENCY_WITH_RATE:
                return CurrencyDBContract.CurrencyEntry.CONTENT_TYPE;
            case EXCHANGE_RATE:
                return CurrencyDBContract.ExchangeRateEntry.CONTENT_TYPE;
        }
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        SQLiteDatabase dbWritable = dbHelper.getWritableDatabase();
        long id;
        Uri returnUri;

        switch (URI_MATCHER.match(uri)) {
            case CURRENCY_ITEM:
                id = dbWritable.insert(CurrencyDBContract.CurrencyEntry.TABLE_NAME, null, values);
                // SQLiteDatabase.insert returns -1 on failure instead of throwing, for example
                // when the unique code index rejects a duplicate, so that result becomes an
                // SQLException here.
                if (id > 0)
                    returnUri = CurrencyDBContract.CurrencyEntry.buildCurrencyUri(id);
                else
                    throw new SQLException("Failed to insert row into " + uri);
                break;
            case EXCHANGE_RATE:
                id = dbWritable.insert(CurrencyDBContract.ExchangeRateEntry.TABLE_NAME, null, values);
                if (id > 0)
                    returnUri = CurrencyDBContract.ExchangeRateEntry.buildExchangeRateUri(id);
                else
                    throw new SQLException("Failed to insert row into " + uri);
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI: " + uri);
        }

        // Notifies the table URI that was passed in, not the URI of the new row.
        if (getContext() != null)
            getContext().getContentResolver().notifyChange(uri, null);
        return returnUri;
    }

    @Override
    public boolean onCreate()
    {
        // Only builds the helper; the database file is opened, created or upgraded on the first
        // getReadableDatabase or getWritableDatabase call.
        dbHelper = new CurrencyDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor queryReturn;

        switch (URI_MATCHER.match(uri)) {
            case CURRENCY_ITEM:
                queryReturn = dbHelper.getReadableDatabase().query(
                        CurrencyDBContract.CurrencyEntry.TABLE_NAME,
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CURRENCY_ITEM_ID:
                SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
                qBuilder.setTables(CurrencyDBContract.CurrencyEntry.TABLE_NAME);
                // This case ignores selection and selectionArgs; the id taken from the numeric
                // last segment is the only WHERE clause.
                String where = CurrencyDBContract.CurrencyEntry._ID + "=" + uri.getLastPathSegment();
                qBuilder.appendWhere(where);
                queryReturn = qBuilder.query(dbHelper.getReadableDatabase(),
                        projection, null, null, null, null, sortOrder);
                break;
            case CURRENCY_WITH_RATE:
                queryReturn = joinQueryBuilder.query(dbHelper.getReadableDatabase(),
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case EXCHANGE_RATE:
                queryReturn = dbHelper.getReadableDatabase().query(
                        CurrencyDBContract.ExchangeRateEntry.TABLE_NAME,
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
        // Registers the cursor on the request URI, so a later notifyChange for that URI lets the
        // cursor's observers reload.
        if (getContext() != null)
            queryReturn.setNotificationUri(getContext().getContentResolver(), uri);
        return queryReturn;
    }

    /**
     * Closes the helper's open databases before the base class shuts down.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override public void shutdown()
    {
        dbHelper.close();
        super.shutdown();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsUpdated;

        switch (URI_MATCHER.match(uri)) {
            case CURRENCY_ITEM:
                rowsUpdated = db.update(
                        CurrencyDBContract.CurrencyEntry.TABLE_NAME, values, selection, selectionArgs);
                break;
            case CURRENCY_ITEM_ID:
                rowsUpdated = db.update(CurrencyDBContract.CurrencyEntry.TABLE_NAME,
                        values,
                        CurrencyDBContract.CurrencyEntry._ID + " = ?",
                        new String[]{uri.getLastPathSegment()});
                break;
            case EXCHANGE_RATE:
                rowsUpdated = db.update(CurrencyDBContract.ExchangeRateEntry.TABLE_NAME,
                        values, selection, selectionArgs);
                break;
            // Uses the same table and filter as EXCHANGE_RATE. The separate URI changes only which
            // URI is notified, and applyBatch looks for it to send its single batch notification.
            case EXCHANGE_RATE_UPDATE:
                rowsUpdated = db.update(CurrencyDBContract.ExchangeRateEntry.TABLE_NAME,
                        values, selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
        if (rowsUpdated != 0)
            if (getContext() != null)
                getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    /**
     * Builds a URI matcher used for handling the internal content URI for this content provider.
     * @return Configured URI matcher.
     */
    public static UriMatcher buildUriMatcher()
    {
        // A URI that matches no pattern gets NO_MATCH, which falls to the default branches and
        // throws.
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(CurrencyDBContract.CONTENT_AUTHORITY,
                CurrencyDBContract.CurrencyEntry.TABLE_NAME,
                CURRENCY_ITEM);
        matcher.addURI(CurrencyDBContract.CONTENT_AUTHORITY,
                CurrencyDBContract.CurrencyEntry.TABLE_NAME + "/#",
                CURRENCY_ITEM_ID);
        // currency/exchange_rate is not taken by currency/# because # matches digits only;
        // currency/7 gives CURRENCY_ITEM_ID, while currency/exchange_rate gives
        // CURRENCY_WITH_RATE.
        matcher.addURI(CurrencyDBContract.CONTENT_AUTHORITY,
                CurrencyDBContract.CurrencyEntry.TABLE_NAME + "/" + CurrencyDBContract.ExchangeRateEntry.TABLE_NAME,
                CURRENCY_WITH_RATE);

        matcher.addURI(CurrencyDBContract.CONTENT_AUTHORITY,
                CurrencyDBContract.ExchangeRateEntry.TABLE_NAME,
                EXCHANGE_RATE);
        matcher.addURI(CurrencyDBContract.CONTENT_AUTHORITY,
                CurrencyDBContract.ExchangeRateEntry.TABLE_NAME + "/" + "update",
                EXCHANGE_RATE_UPDATE);

        return matcher;
    }
}
