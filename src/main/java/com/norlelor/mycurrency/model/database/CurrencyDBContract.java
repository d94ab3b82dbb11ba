package com.norlelor.mycurrency.model.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.annotation.Keep;

/**
 * Defines contract for database tables and columns.
 */
public class CurrencyDBContract {

    /**
     * The authority for the currency provider.
     */
    static final String CONTENT_AUTHORITY = "com.norlelor.mycurrency";

    /**
     * The base content URI for the currency provider.
     */
    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Maps to the {@code currency} table in the database.
     */
    @Keep
    public static final class CurrencyEntry implements BaseColumns {

        /**
         * Column name for currency ISO code.
         */
        public static final String COLUMN_CODE = "code";

        /**
         * Column name for the name of the currency.
         */
        public static final String COLUMN_NAME = "name";

        /**
         * Column name for virtual flag.
         */
        public static final String COLUMN_IS_VIRTUAL = "is_virtual";

        /**
         * Column name for metal flag.
         */
        public static final String COLUMN_IS_METAL = "is_metal";

        /**
         * Column name for obsolete flag.
         */
        public static final String COLUMN_IS_OBSOLETE = "is_obsolete";

        /**
         * Column name for favorite flag.
         */
        public static final String COLUMN_IS_FAVORITE = "is_favorite";

        /**
         * Column name for base flag.
         */
        public static final String COLUMN_IS_BASE_CURRENCY = "is_base_currency";

        /**
         * Column name for display order.
         */
        public static final String COLUMN_DISPLAY_ORDER = "display_order";

        /**
         * Database table name.
         */
        public static final String TABLE_NAME = "currency";

        /**
         * Base URI for currencies.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();

        /**
         * Metadata describing currency item type.
         */
        static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY
                + "/" + TABLE_NAME;

        /**
         * Metadata describing currency table type.
         */
        static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY
                + "/" + TABLE_NAME;

        /**
         * Build {@link #CONTENT_URI item} URI for the specified item in the table.
         * @return The item URI.
         */
        public static Uri buildCurrencyUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        /**
         * Build {@link #CONTENT_URI table} URI for the currency table including exchange rate data.
         * @return The table URI including exchange rate data.
         */
        public static Uri buildCurrencyWithRateUri() {
            return CONTENT_URI.buildUpon().appendPath(ExchangeRateEntry.TABLE_NAME).build();
        }
    }

    /**
     * Maps to the {@code exchange_rate} table in the database.
     */
    public static final class ExchangeRateEntry implements BaseColumns {

        /**
         * Database table name.
         */
        public static final String TABLE_NAME = "exchange_rate";

        /**
         * Column name for the currency ISO code.
         */
        public static final String COLUMN_CURRENCY_CODE = "currency_code";

        /**
         * Column name for the exchange rate.
         */
        public static final String COLUMN_RATE = "rate";

        /**
         * Metadata describing exchange rate table type.
         */
        static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY
                + "/" + TABLE_NAME;

        /**
         * Base URI for exchange rate.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();

        /**
         * Build {@link #CONTENT_URI base} URI for updating exchange rate.
         * @return The base URI for exchange rate updating.
         */
        public static Uri buildUpdateUri() {
            return CONTENT_URI.buildUpon().appendPath("update").build();
        }

        /**
         * Build {@link #CONTENT_URI item} URI for the specified item in the table.
         * @return The item URI.
         */
        public static Uri buildExchangeRateUri(long id) {
            // For example, id 3 gives .../exchange_rate/3. The provider registers no
            // "exchange_rate/#" pattern, so query, update and delete reject this URI with
            // UnsupportedOperationException.
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }
}
