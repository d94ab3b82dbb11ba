/*
 * Shows the currencies from the content provider in a searchable, checkable list and lets the user
 * toggle a currency's favorite flag. A CursorLoader with id 1 queries the currency table ordered
 * by name, filtered by the current query when one is set. Its cursor is swapped into a
 * CurrencyAdapter that builds rows tagged with ViewHolders. The search view in the options menu
 * updates the query field and restarts the loader. Tapping a row writes the inverted favorite flag
 * through a background AsyncTask. The loader is first started in onResume, after onCreate has
 * taken any initial query from a search intent.
 */
package com.norlelor.mycurrency.selection;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.currency.Currency;
import app.util.CurrencyIcons;
import lib.core.util.Logger;
import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.model.database.CurrencyDBContract;

public class CurrencySelectionFragment extends Fragment implements
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener {

    private static final String TAG = Logger.tagFor(CurrencySelectionFragment.class);

    /**
     * bindView reads these columns by index: 0 id, 1 code, 2 name, 3 base flag, 4 favorite flag.
     * Reordering this array breaks row binding.
     */
    private static final String[] PROJECTION = new String[]{
            "currency._id",
            "code",
            "name",
            "is_base_currency",
            "is_favorite"};

    private CurrencyAdapter adapter;
    private SearchView searchView;
    /**
     * Current search text, where null means no filter. onCreateLoader reads it each time the
     * loader is created or restarted.
     */
    private String query;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_selection, container, false);

        ListView list = view.findViewById(R.id.currency_list_view);
        list.setOnItemClickListener(this);
        list.setItemsCanFocus(false);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setTextFilterEnabled(true);

        // init adapter
        adapter = new CurrencyAdapter(
                getActivity(),
                R.layout.list_item_icon_text_checkmark,
                null,
                new String[]{
                        "code",
                        "is_favorite",
                        "name"},
                new int[]{
                        R.id.clist_tf_code,
                        R.id.clist_checkbox,
                        R.id.clist_tf_name,
                        R.id.clist_tf_name});

        // attaching adapter to list view
        list.setAdapter(adapter);

        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        String where = null;
        String[] selectionArgs = null;
        // A non-empty query matches name or code by substring. For example, query dol becomes the
        // pattern %dol% for both placeholders.
        if (query != null && !"".equalsIgnoreCase(query)) {
            where = "name LIKE ? OR code LIKE ?";
            String filter = '%' + query + '%';
            selectionArgs = new String[]{filter, filter};
        }
        Context context = getContext();
        // Creating a loader needs an attached fragment. A detached one fails here with an
        // exception rather than querying without a context.
        if (context == null) {
            throw new IllegalStateException("getContext() == null in onCreateLoader()");
        }
        return new CursorLoader(context, CurrencyDBContract.CurrencyEntry.CONTENT_URI, PROJECTION, where, selectionArgs, "name");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // changeCursor also closes the previously held cursor.
        adapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor on reset keeps the adapter off a cursor the loader is about to
        // close.
        adapter.changeCursor(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // On later resumes, initLoader reuses the existing loader with id 1 instead of creating a
        // new one. Only restartLoader in the query callbacks forces a fresh query.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();

        hideKeyboard();
    }

    public static CurrencySelectionFragment newInstance() {

        return new CurrencySelectionFragment();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // newView sets this tag on every row view, and the holder's currency was filled by the
        // latest bindView for that row.
        ViewHolder holder = (ViewHolder) view.getTag();
        Currency currency = holder.currency;
        // The base currency cannot be toggled, so the user gets a toast and nothing is written.
        if (currency.isBaseCurrency) {
            Toast.makeText(getActivity(), R.string.strg_need_currency, Toast.LENGTH_LONG).show();
            return;
        }

        // persist the toggled favorite state in the background
        Activity activity = getActivity();
        if (activity != null) {
            // The new value is the inverse of the favorite state the row last bound from the
            // cursor.
            boolean isFavorite = !currency.isFavorite;
            // Because the adapter is cursor-backed, id is the row's _id value, so the URI targets
            // that currency.
            Uri uri = CurrencyDBContract.CurrencyEntry.buildCurrencyUri(id);
            ContentValues values = new ContentValues(1);
            values.put("is_favorite", isFavorite);
            final ContentResolver contentResolver = activity.getContentResolver();
            // Pointing the cursor's notification URI at the changed row lets the loader see a
            // change notified on that URI and reload the list.
            adapter.getCursor().setNotificationUri(contentResolver, uri);
            // The write runs off the main thread, and the task holds only the resolver, URI and
            // values.
            new FavoriteUpdateTask(contentResolver, uri, values).execute();
        }
    }

    /**
     * Does nothing until the options menu has created the search view and that view is attached to
     * a window.
     */
    private void hideKeyboard() {
        Activity activity = getActivity();
        if (searchView != null) {
            IBinder token = searchView.getWindowToken();
            if (token != null && activity != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(token, 0);
                }
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting always restarts the loader, even with an unchanged query, and then dismisses
        // the keyboard.
        this.query = query;
        getLoaderManager().restartLoader(1, null, this);

        hideKeyboard();

        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Empty text becomes null, so clearing the field removes the filter. The next two checks
        // skip a restart when nothing changed, for example null to null or eu to eu.
        if (TextUtils.isEmpty(query)) {
            query = null;
        }

        if (this.query == null && query == null) {
            return true;
        }

        if (this.query != null && this.query.equals(query)) {
            return true;
        }

        this.query = query;
        getLoaderManager().restartLoader(1, null, this);

        return true;
    }

    /**
     * Static nested class, so the task keeps no reference to the fragment. The update passes no
     * selection, so the row is chosen by the URI alone.
     */
    private static class FavoriteUpdateTask extends AsyncTask<Void, Void, Void> {
        private final ContentResolver resolver;
        private final Uri uri;
        private final ContentValues values;

        private FavoriteUpdateTask(ContentResolver resolver, Uri uri, ContentValues values) {
            this.resolver = resolver;
            this.uri = uri;
            this.values = values;
        }

        @Override
        protected Void doInBackground(Void... params) {
            resolver.update(uri, values, null, null);
            return null;
        }
    }

    /**
     * Caches a row's child views and the Currency last bound to it, so a click can read the row's
     * state without querying.
     */
    private static class ViewHolder {
        TextView codeView;
        TextView nameView;
        ImageView iconView;
        CheckedTextView checkBox;
        Currency currency;
    }

    /**
     * Overrides both newView and bindView, so the superclass's column-to-view mapping does not do
     * the binding. columnIds only supplies view ids by position.
     */
    private static class CurrencyAdapter extends SimpleCursorAdapter {
        private final int layoutId;
        private final int[] columnIds;
        private final Context context;
        private final LayoutInflater inflater;

        CurrencyAdapter(Context context, int layoutId, Cursor cursor, String[] columns,
                        int[] columnIds) {
            super(context, layoutId, cursor, columns, columnIds, 0);

            this.layoutId = layoutId;
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            this.columnIds = columnIds;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();

            // Values are read by their index in PROJECTION, not by column name.
            String code = cursor.getString(1);
            long id = cursor.getLong(0);
            Currency currency = new Currency(id, code);
            currency.isFavorite = cursor.getInt(4) != 0;
            currency.isBaseCurrency = cursor.getInt(3) != 0;
            currency.name = cursor.getString(2);

            holder.codeView.setText(currency.getCode());
            holder.nameView.setText(currency.name);
            holder.iconView.setImageDrawable(CurrencyIcons.getDrawable(currency, this.context));
            holder.checkBox.setChecked(currency.isFavorite);
            holder.currency = currency;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = inflater.inflate(layoutId, parent, false);

            // holder describes element views
            ViewHolder holder = new ViewHolder();
            // Positions in columnIds: 0 is the code view, 1 the checkbox, 2 the name view. The
            // fourth entry is not read here.
            holder.codeView = view.findViewById(columnIds[0]);
            holder.nameView = view.findViewById(columnIds[2]);
            holder.iconView = view.findViewById(R.id.clist_icon);
            holder.checkBox = view.findViewById(columnIds[1]);
            view.setTag(holder);

            return view;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The search item is built in code with its own SearchView instead of being inflated
            // from a menu resource, and it is always shown in the bar.
            MenuItem searchItem = menu.add(getString(R.string.strg_search));
            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            searchView = new SearchView(activity);
            searchView.setIconifiedByDefault(true);
            searchView.setIconified(true);
            searchView.setQueryHint(getString(R.string.strg_search));
            searchView.setOnQueryTextListener(this);
            searchItem.setActionView(searchView);

            // Run after setup so the search view's inner text views, including the hint, are
            // colored white.
            whitenText(searchView);
        }
    }

    /**
     * Walks the view tree recursively, coloring every TextView white and descending into every
     * ViewGroup. Other views are left as they are.
     */
    private void whitenText(View view) {
        if (view != null) {
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(Color.WHITE);
            } else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); ++i) {
                    whitenText(group.getChildAt(i));
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        Intent intent;
        // Only an ACTION_SEARCH launch seeds the query, which the loader uses on its first
        // creation in onResume. Otherwise the list starts unfiltered.
        if (activity != null && (intent = activity.getIntent()) != null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);

            Toast.makeText(getActivity(), query, Toast.LENGTH_LONG).show();
        } else {
            this.query = null;
        }

        // Without this, onCreateOptionsMenu is not called and the search item never appears.
        setHasOptionsMenu(true);
    }
}
