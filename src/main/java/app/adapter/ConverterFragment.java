/*
 * Shows the user's favorite currencies converted from an amount entered in a chosen base currency,
 * and keeps that list in sync with the content provider. A CursorLoader reads the base and
 * favorite rows; onLoadFinished puts every row into the base-currency spinner and every row except
 * the base into `currencies`, which the list adapter reads back through the data-source callbacks.
 * Reordering, swiping away, changing the base and a missing base flag are applied in memory first,
 * then written to the provider on a background thread. Rate refreshes start a foreground sync
 * service, and a Timer can schedule the next automatic refresh. The lifecycle order matters:
 * onViewCreated builds the list and its adapters, onActivityCreated binds the toolbar spinner,
 * amount field and keypad, and onResume and onPause read and save the preferences and register and
 * unregister the broadcast receiver.
 */
package app.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import app.calculator.keypad.NumpadController;

import app.currency.Currency;
import lib.core.util.Logger;
import app.util.UpdatePrefs;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.activities.IntentLauncher;
import com.norlelor.mycurrency.chart.ChartUiLoader;
import com.norlelor.mycurrency.common.CurrencyConverter;
import com.norlelor.mycurrency.common.MyCurrencyApp;
import com.norlelor.mycurrency.model.database.CurrencyDBContract;
import com.norlelor.mycurrency.model.sync.BackgroundRatesSyncService;
import com.norlelor.mycurrency.model.sync.ForegroundRatesSyncService;
import com.norlelor.mycurrency.selection.CurrencySelectionActivity;
import com.norlelor.preferences.AppPreferences;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

public class ConverterFragment extends Fragment
  implements NumpadController.ResetListener, CurrencyListAdapter.CurrencyActionListener, CurrencyListAdapter.CurrencyDataSource, FooterAdapter.FooterDataSource, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The column order fixes the cursor indexes read in onLoadFinished: 0 id, 1 code, 2 name, 3
     * is_base_currency, 4 is_favorite, 5 display_order, 6 rate. Reordering this array without
     * changing those reads would load values into the wrong fields.
     */
    private static final String[] PROJECTION = {
      "currency._id",
      "code",
      "name",
      "is_base_currency",
      "is_favorite",
      "display_order",
      "rate"};
    private static final String TAG = Logger.makeLogTag(ConverterFragment.class);
    /**
     * onResume sets both the minimum and maximum fraction digits from the precision preference, so
     * every amount it formats has exactly that many decimals. With precision "2", 1.0 formats as
     * "1.00", using the default locale's separators.
     */
    private final NumberFormat numberFormat = NumberFormat.getNumberInstance();
    /**
     * Registered for the rates start and finish actions in onResume and unregistered in onPause,
     * so it only receives broadcasts while the fragment is resumed.
     */
    private final BroadcastReceiver ratesReceiver = new RatesUpdateReceiver(this);
    /**
     * Detached whenever the spinner selection is set from code, and attached again afterwards, so
     * that only selections made outside that code reach it.
     */
    private final AdapterView.OnItemSelectedListener baseCurrencyListener = new BaseCurrencySelectedListener(this);
    /**
     * The outermost adapter set on the RecyclerView: a FooterAdapter around the swipe wrapper,
     * which wraps the drag wrapper, which wraps listAdapter.
     */
    private FooterAdapter wrappedAdapter;
    private CurrencyListAdapter listAdapter;
    private RecyclerViewSwipeManager swipeHelper;
    private NumpadController calculatorKeypad;
    private CurrencyAdapter spinnerAdapter;
    private RecyclerViewDragDropManager dragHelper;
    private RecyclerViewTouchActionGuardManager selectionHelper;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private EditText amountField;
    private AppCompatSpinner baseCurrencySpinner;
    /**
     * Holds the non-base currencies in display order, and listAdapter reads it through getCurrency
     * and getCurrencyCount. The base currency is kept out of this list and is held in baseCurrency
     * and in the spinner.
     */
    private List<Currency> currencies = new ArrayList<>();
    Currency baseCurrency;
    private CurrencyConverter conversionCalculator = new CurrencyConverter();
    /**
     * Epoch milliseconds of the last rate update, read from preferences and formatted by
     * getFooterText.
     */
    private long lastUpdateTime;
    private MenuItem refreshMenuItem;
    /**
     * Holds at most one pending refresh. cancelUpdateTimer discards it before a new Timer is
     * created.
     */
    private Timer updateTimer;

    // Binary search for the position at which the currency belongs in the sorted list.
    private int findInsertIndex(Currency currency, List list) {
        // Copies the list into an array so each probe is an index lookup, whatever List
        // implementation is passed.
        Currency currencyArray[] = (Currency[])list.toArray(new Currency[list.size()]);
        int j = currencyArray.length;
        int k = 0;
        int i;
        // k is the inclusive lower bound and l the exclusive upper bound. i carries the next value
        // of l into the loop update.
        for (int l = j; k < l; l = i) {
            j = (k + l) / 2;
            int comparison = currencyArray[j].compareTo(currency);
            if (comparison < 0) {
                k = j + 1;
                i = l;
            } else {
                i = j;
                // A greater element narrows the upper bound and keeps searching. An equal element
                // ends the search at its own index.
                if (comparison != 0)
                    continue;
                k = j;
                return k;
            }
        }

        return k;
    }

    /**
     * While a refresh runs, the menu item is disabled (flag ^ true is !flag) and its animated icon
     * runs. Icon animation is skipped before the menu exists, because the field is still null. It
     * also fails harmlessly with a ClassCastException when onCreateOptionsMenu had to fall back to
     * a static drawable.
     */
    void setRefreshing(boolean flag) {
        refreshLayout.setRefreshing(flag);
        if (refreshMenuItem != null) {
            refreshMenuItem.setEnabled(flag ^ true);
            try {
                if (flag) {
                    ((AnimatedVectorDrawableCompat)refreshMenuItem.getIcon()).start();
                } else
                    ((AnimatedVectorDrawableCompat)refreshMenuItem.getIcon()).stop();
            } catch (ClassCastException classcastexception) { }
        }
    }

    /**
     * A non-null key gives a one-off delay from UpdatePrefs.getDelayMillis. A null key uses the
     * update-frequency preference, which defaults to the one-day interval resource. Under that
     * null path, an interval below 1000 ms becomes 5000 ms; for example, 0 is scheduled at 5 s.
     */
    void scheduleRateUpdate(Context context, String s) {
        long l;
        if (s != null)
            l = UpdatePrefs.getDelayMillis(s, context);
        else {
            l = UpdatePrefs.getIntervalMillis((new AppPreferences(context)).getString(R.string.prefs_update_frequency, R.string.update_interval_1d), context);
            // Never schedule the periodic update sooner than a few seconds.
            if (l < 1000L)
                l = 5000L;
        }
        // A cancelled Timer can't accept new tasks, so the old one is discarded and a fresh Timer
        // is created. This also leaves at most one refresh pending.
        cancelUpdateTimer();
        updateTimer = new Timer();
        updateTimer.schedule(new RefreshTask(this), l);
    }

    /**
     * Writes each currency's position in the list as display_order, starting at 0. The list is
     * copied here, and the copy is read on the background thread when the task runs. Errors are
     * only printed, and nothing is written if there is no context.
     */
    private void persistCurrencyOrder(final List<Currency> order) {
        final List<Currency> currencies = new ArrayList<>(order);
        // Builds one update per currency, setting display_order to its list position, and applies
        // them all in one batch. Example: [EUR, USD, GBP] is stored as 0, 1, 2.
        AsyncTask.execute(() -> {
            ArrayList arraylist = new ArrayList(currencies.size());
            int j = currencies.size();
            for(int i=0;i<j;i++) {
                Uri uri = CurrencyDBContract.CurrencyEntry.buildCurrencyUri(currencies.get(i).getId());
                ContentValues contentvalues = new ContentValues();
                contentvalues.put("display_order", Integer.valueOf(i));
                arraylist.add(ContentProviderOperation.newUpdate(uri).withValues(contentvalues).withYieldAllowed(false).build());
            }

            try {
                Context context = getContext();
                if (context != null)
                    context.getContentResolver().applyBatch("com.norlelor.mycurrency", arraylist);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }

        });
    }

    /**
     * Requires a current baseCurrency, and newBase should be an element of `currencies`. The
     * in-memory swap happens first: the flags are exchanged, the spinner is moved without firing
     * its listener, the new base leaves the list, and the old base goes in at the position
     * findInsertIndex computes. The provider is then updated on a background thread.
     */
    void changeBaseCurrency(final Currency newBase) {
        final Currency oldBase = baseCurrency;
        oldBase.isBaseCurrency = false;
        newBase.isBaseCurrency = true;
        baseCurrency = newBase;
        selectSpinnerItem(newBase);
        currencies.remove(newBase);
        int insertIndex = findInsertIndex(oldBase, currencies);
        currencies.add(insertIndex, oldBase);
        // The list length is unchanged because one currency left and one joined. Every row is
        // still rebound, since each converted amount depends on the base currency.
        listAdapter.notifyItemRangeChanged(0, listAdapter.getItemCount());
        // The flags were already flipped in memory above, so this batch writes false for the old
        // base and true for the new one. Failures are logged, not retried.
        AsyncTask.execute(() -> {
            ArrayList toExecute = new ArrayList();
            Uri newBaseUri = CurrencyDBContract.CurrencyEntry.buildCurrencyUri(newBase.getId());
            Uri oldBaseUri = CurrencyDBContract.CurrencyEntry.buildCurrencyUri(oldBase.getId());
            ContentValues oldBaseContentValues = new ContentValues();
            oldBaseContentValues.put("is_base_currency", Boolean.valueOf(oldBase.isBaseCurrency));
            toExecute.add(ContentProviderOperation.newUpdate(oldBaseUri).withValues(oldBaseContentValues).withYieldAllowed(false).build());

            ContentValues newBaseContentValues = new ContentValues();
            newBaseContentValues.put("is_base_currency", Boolean.valueOf(newBase.isBaseCurrency));
            toExecute.add(ContentProviderOperation.newUpdate(newBaseUri).withValues(newBaseContentValues).withYieldAllowed(false).build());
            try {
                Context context = getContext();
                if (context != null)
                    context.getContentResolver().applyBatch("com.norlelor.mycurrency", toExecute);
            } catch (RemoteException e) {
                Logger.logError(TAG, "changeBaseCurrency: ", e);
            } catch (OperationApplicationException e) {
                Logger.logError(TAG, "changeBaseCurrency: ", e);
            }

        });
    }

    void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Removing the listener first keeps this code-driven selection from being handled as a user
     * choice of a new base. indexOf returns -1 if the currency is not in the spinner adapter.
     */
    private void selectSpinnerItem(Currency currency) {
        baseCurrencySpinner.setOnItemSelectedListener(null);
        int spinnerIndex = spinnerAdapter.getCurrencies().indexOf(currency);
        baseCurrencySpinner.setSelection(spinnerIndex, false);
        baseCurrencySpinner.setOnItemSelectedListener(baseCurrencyListener);
    }

    /**
     * The field is nulled so that scheduleRateUpdate always creates a new Timer, and so repeated
     * calls do nothing.
     */
    private void cancelUpdateTimer() {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer.purge();
            updateTimer = null;
        }
    }

    /**
     * Does nothing once the fragment is detached. The no-network branch is posted with
     * runOnUiThread, so the indicator and the toast are handled on the main thread whichever
     * thread calls this method.
     */
    final void refreshRates() {
        Activity activity = getActivity();
        if (activity == null)
            return;
        if (MyCurrencyApp.isNetworkAvailable(activity))
            activity.startService(new Intent(activity, ForegroundRatesSyncService.class));
        else
            activity.runOnUiThread(() -> {
                setRefreshing(false);
                showToast(getString(R.string.strg_err_no_internet));
            });
    }

    /**
     * setRetainInstance(true) keeps this object across activity recreation. The drag, swipe and
     * touch-guard helpers are therefore released, and the RecyclerView is detached from its
     * adapter and animator, when the view goes away. onViewCreated builds new ones for the next
     * view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dragHelper != null) {
            dragHelper.release();
            dragHelper = null;
        }
        if (swipeHelper != null) {
            swipeHelper.release();
            swipeHelper = null;
        }
        if (selectionHelper != null) {
            selectionHelper.release();
            selectionHelper = null;
        }
        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
    }

    /**
     * Runs before onDestroyView, so the helpers created in onViewCreated still exist here. Any
     * in-progress drag or swipe is cancelled before the fragment stops being interactive.
     */
    @Override
    public void onPause() {
        super.onPause();
        dragHelper.cancelDrag();
        swipeHelper.cancelSwipe();
        Context context = getContext();
        if (context != null)
            LocalBroadcastManager.getInstance(context).unregisterReceiver(ratesReceiver);
        baseCurrencySpinner.setOnItemSelectedListener(null);
        (new AppPreferences(getContext())).putFloat(R.string.prefs_last_amount, ((Double) amountField.getTag()).floatValue());
        // Records the number of foreign currencies in the list as an analytics user property.
        FirebaseAnalytics.getInstance(getContext()).setUserProperty("foreign_currencies", String.valueOf(listAdapter.getItemCount()));
        cancelUpdateTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPreferences prefs = new AppPreferences(getActivity());
        // The precision preference is stored as a string. It is parsed to an int and throws
        // NumberFormatException if it isn't numeric.
        int decimalPlaces = Integer.parseInt(prefs.getString(R.string.prefs_precision, R.string.prefs_precision_default));
        numberFormat.setMinimumFractionDigits(decimalPlaces);
        numberFormat.setMaximumFractionDigits(decimalPlaces);
        amountField.clearFocus();
        amountField.setText(null);
        // Falls back to an amount of 1.0 when none was saved.
        amountField.setTag(Double.valueOf(prefs.getFloat(R.string.prefs_last_amount, 1.0F)));
        amountField.setText(numberFormat.format(amountField.getTag()));
        IntentFilter intentfilter = new IntentFilter("com.norlelor.mycurrency.intent.action.START_RATES_UPDATE");
        intentfilter.addAction("com.norlelor.mycurrency.intent.action.FINISHED_RATES_UPDATE");
        Context context = getContext();
        if (context != null)
            LocalBroadcastManager.getInstance(context).registerReceiver(ratesReceiver, intentfilter);
        // Shows the indicator if a background sync is already running when the fragment resumes.
        if (BackgroundRatesSyncService.isUpdating())
            setRefreshing(true);
        // onLoadFinished destroys this loader after one delivery, so each resume creates it again
        // and reloads from the provider.
        getLoaderManager().initLoader(1, null, this);
        calculatorKeypad.setVibrateOnKeypress(prefs.getBoolean(R.string.prefs_keypress_vibration, R.bool.prefs_keypress_vibration_default));
        // The default update time comes from a string resource that must parse as a long.
        lastUpdateTime = prefs.getLong(R.string.prefs_last_update, Long.parseLong(getString(R.string.prefs_last_update_default)));
        // An automatic update is scheduled with the frequency interval (null key), unless a
        // foreground sync is already in progress.
        if (!ForegroundRatesSyncService.isInProgress() && prefs.getBoolean(R.string.prefs_autoupdate, R.bool.prefs_autoupdate_default))
            scheduleRateUpdate(getContext(), null);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_converter, container, false);
    }


    /**
     * Data-source callbacks for listAdapter. Positions index `currencies` directly, which excludes
     * the base currency.
     */
    @Override
    public Currency getCurrency(int index) {
        return currencies.get(index);
    }

    @Override
    public int getCurrencyCount() {
        return currencies.size();
    }

    /**
     * Moves one element by swapping it with each neighbor in turn, so the items in between shift
     * by one. Example: [A, B, C] with from 0 and to 2 gives [B, A, C] and then [B, C, A]. An equal
     * from and to changes nothing. The new order is only stored when persistCurrencyOrder runs.
     */
    @Override
    public void moveCurrency(int from, int to) {
        int dir = from < to ? 1 : -1;
        while(from != to) {
            Collections.swap(currencies, from, from + dir);
            from += dir;
        }
    }

    public boolean hasAmountFocus() {
        return amountField.hasFocus();
    }

    public void clearAmountFocus() {
        amountField.clearFocus();
    }

    /**
     * Selects rows that are either the base or a favorite, both matched against "1", ordered by
     * display_order and then name. A detached fragment has no context, so this throws.
     */
    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        String baseCurrencySelection = "is_base_currency= ? OR is_favorite= ?";
        String selectionArgs[] = {"1", "1"};
        String sortOrder = "display_order,name";
        Context context = getContext();
        if (context == null)
            throw new IllegalStateException("getContext() == null in onCreateLoader()");
        return new CursorLoader(context, CurrencyDBContract.CurrencyEntry.buildCurrencyWithRateUri(), PROJECTION, baseCurrencySelection, selectionArgs, sortOrder);
    }

    /**
     * Nothing to release, because onLoadFinished copies the rows into Currency objects and keeps
     * no reference to the cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    /**
     * lastUpdateTime and the footer are refreshed before the cursor is checked, so they update
     * even when no rows come back.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        lastUpdateTime = (new AppPreferences(getContext())).getLongWithDefaultRes(R.string.prefs_last_update, R.string.prefs_last_update_default);
        if (wrappedAdapter != null)
            wrappedAdapter.notifyDataSetChanged();
        // An empty or null cursor leaves the existing list, spinner and base currency as they
        // were.
        if (cursor == null || !cursor.moveToFirst())
            return;
        ArrayList arraylist = new ArrayList(cursor.getCount());
        int i = cursor.getCount();
        Currency newBaseCurrency = null;
        // Reads the current row, then advances the cursor. The column indexes follow PROJECTION.
        for (int j = 0; j < i; j++) {
            Currency currency = new Currency(cursor.getLong(0), cursor.getString(1));
            currency.name= (cursor.getString(2));
            currency.exchangeRate = cursor.getDouble(6);
            currency.displayOrder = cursor.getInt(5);
            currency.isFavorite = cursor.getInt(4) != 0;
            currency.isBaseCurrency = cursor.getInt(3) != 0;
            if (currency.isBaseCurrency)
                newBaseCurrency = currency;
            arraylist.add(currency);
            cursor.moveToNext();
        }
        // No base currency stored yet: promote the first one and persist that choice.
        if (newBaseCurrency == null) {
            newBaseCurrency = (Currency) arraylist.get(0);
            newBaseCurrency.isBaseCurrency = true;
            Uri uri = CurrencyDBContract.CurrencyEntry.buildCurrencyUri(newBaseCurrency.getId());
            ContentValues contentvalues = new ContentValues(1);
            contentvalues.put("is_base_currency", Boolean.valueOf(newBaseCurrency.isBaseCurrency));
            // The resolver comes from the loader's context, so this path does not depend on the
            // fragment still having one.
            ContentResolver contentresolver = cursorLoader.getContext().getContentResolver();
            (new UpdateBaseCurrencyTask(contentresolver, uri, contentvalues)).execute(new Void[0]);
        }
        // The spinner gets every row, base included, while `currencies` gets every row except the
        // base. removing by the same instance that was added to arraylist.
        baseCurrency = newBaseCurrency;
        refreshLayout.setRefreshing(false);
        spinnerAdapter.clear();
        spinnerAdapter.addAll(arraylist);
        baseCurrencySpinner.setAdapter(spinnerAdapter);
        baseCurrencySpinner.setSelection(arraylist.indexOf(baseCurrency), false);
        baseCurrencySpinner.setOnItemSelectedListener(baseCurrencyListener);
        currencies.clear();
        currencies.addAll(arraylist);
        currencies.remove(baseCurrency);
        listAdapter.notifyDataSetChanged();
        // Destroying the loader means later provider writes, such as those from this fragment's
        // own background tasks, don't trigger another load until onResume calls initLoader again.
        getLoaderManager().destroyLoader(1);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuinflater) {
        super.onCreateOptionsMenu(menu, menuinflater);
        Context context = getContext();
        if (context == null)
            return;
        // Item ids are used in onOptionsItemSelected: 1 adds a currency, 2 toggles reordering, 3 refreshes.
        // The animated icon is preferred, with a static tinted icon as the fallback.
        MenuItem refreshMenuItem = menu.add(0, 3, 0, "");
        AnimatedVectorDrawableCompat avdDrawable = AnimatedVectorDrawableCompat.create(context, R.drawable.avd_refresh_rotate);
        if (avdDrawable != null) {
            avdDrawable.setTint(Color.WHITE);
            refreshMenuItem.setIcon(avdDrawable);
        } else {
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_refresh_black_24dp);
            if (drawable != null) {
                Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(wrappedDrawable, Color.WHITE);
                refreshMenuItem.setIcon(wrappedDrawable);
            }
        }
        refreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Kept so that setRefreshing can disable this item and animate its icon.
        this.refreshMenuItem = refreshMenuItem;
        // onOptionsItemSelected swaps this item's icon between sort and check when reordering is
        // toggled.
        MenuItem sortMenuItem = menu.add(0, 2, 0, R.string.reorder_currencies);
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_sort_black_24dp);
        if (drawable != null) {
            Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(wrappedDrawable, Color.WHITE);
            sortMenuItem.setIcon(wrappedDrawable);
        }
        sortMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem addMenuItem = menu.add(0, 1, 0, R.string.navigation_drawer_add_currency);
        Drawable addDrawable = ContextCompat.getDrawable(context, R.drawable.ic_add_black_24dp);
        if (addDrawable != null) {
            Drawable wrappedDrawable = DrawableCompat.wrap(addDrawable);
            DrawableCompat.setTint(wrappedDrawable, Color.WHITE);
            addMenuItem.setIcon(wrappedDrawable);
        }
        addMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Opens rate charts from the base currency to the clicked currency. The chart is only shown
     * when the hosting activity implements ChartUiLoader; otherwise the ClassCastException is
     * logged.
     */
    @Override
    public void onCurrencyClick(View view) {
        Activity activity = getActivity();
        if (activity == null)
            return;
        // The clicked child may be nested inside the row, so the row view is found first and then
        // its adapter position.
        int position = recyclerView.getChildAdapterPosition(recyclerView.findContainingItemView(view));
        // NO_POSITION means the view has no adapter position, so the click is ignored.
        if (position == RecyclerView.NO_POSITION)
            return;
        String baseCode = baseCurrency.getCode();
        String toCode = listAdapter.getCurrency(position).getCode();
        try {
            ChartUiLoader chartUiLoader = (ChartUiLoader) getActivity();
            chartUiLoader.openCharts(baseCode, toCode);
        } catch (ClassCastException e) {
            Logger.logError(TAG, "showCurrencyChartUi: CANNOT SHOW CHART! Activity dies not implement ChartUiLoader", e);
        }
    }

    /**
     * Each wrapper adds behavior over the adapter beneath it: dragging over listAdapter, swiping
     * over that, and the footer on top. The helpers attach to the RecyclerView after the adapter
     * is set: touch guard first, then swipe, then drag.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.converter_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        selectionHelper = new RecyclerViewTouchActionGuardManager();
        selectionHelper.setInterceptVerticalScrollingWhileAnimationRunning(true);
        selectionHelper.setEnabled(true);
        dragHelper = new RecyclerViewDragDropManager();
        dragHelper.setCheckCanDropEnabled(true);
        swipeHelper = new RecyclerViewSwipeManager();
        listAdapter = new CurrencyListAdapter(this);
        listAdapter.setActionListener(this);
        RecyclerView.Adapter dragableAdapter = dragHelper.createWrappedAdapter(listAdapter);
        RecyclerView.Adapter swipeableAdapter = swipeHelper.createWrappedAdapter(dragableAdapter);
        wrappedAdapter = new FooterAdapter(swipeableAdapter, this);
        recyclerView.setAdapter(wrappedAdapter);
        SimpleItemAnimator defaultAnimator = new DraggableItemAnimator();
        // With change animations off, rows rebound after a notifyItem…Changed call redraw in place
        // instead of cross-fading.
        defaultAnimator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(defaultAnimator);
        selectionHelper.attachRecyclerView(recyclerView);
        swipeHelper.attachRecyclerView(recyclerView);
        dragHelper.attachRecyclerView(recyclerView);
        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.accent, R.color.primary);
        refreshLayout.setOnRefreshListener(() -> refreshRates());
        // Starts empty. onLoadFinished fills it and attaches it to the spinner.
        spinnerAdapter = new CurrencyAdapter(getContext(), R.layout.spinner_row, new ArrayList());
    }

    @Override
    public void onMakeBase(Currency currency) {
        changeBaseCurrency(currency);
    }

    /**
     * The row index is ignored, so every footer row shows the same text.
     */
    @Override
    public String getFooterText(int i) {
        // The date and the time of the last update, separated by two spaces.
        return DateUtils.formatDateTime(getActivity(), lastUpdateTime, DateUtils.FORMAT_SHOW_DATE) + "  " + DateUtils.formatDateTime(getActivity(), lastUpdateTime, DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Converts the amount stored in the field's tag from the base currency into the given
     * currency, formatted with the precision set in onResume.
     */
    @Override
    public String getConvertedAmount(Currency currency) {
        double amount = ((Double) amountField.getTag()).doubleValue();
        return numberFormat.format(conversionCalculator.convert(amount, baseCurrency, currency));
    }

    /**
     * The fragment instance is retained, so this runs again for each new activity. Each time it
     * inflates the base currency bar into that activity's toolbar container and looks up the
     * spinner and amount field again. The keypad view is taken from the fragment's own view when
     * it exists, otherwise from the activity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
        Activity activity = getActivity();
        if (activity == null)
            throw new IllegalStateException("getActivity() == null in onActivityCreated()");
        LayoutInflater layoutinflater = LayoutInflater.from(getActivity());
        FrameLayout toolBarContainer = activity.findViewById(R.id.base_currency_container);
        layoutinflater.inflate(R.layout.base_currency_bar, toolBarContainer, true);
        baseCurrencySpinner = toolBarContainer.findViewById(R.id.spinner_base_currency);
        amountField = toolBarContainer.findViewById(R.id.tool_bar_base_currency).findViewById(R.id.listconvert_numberfield);
        View calculatorView = null;
        if (getView() != null)
            calculatorView = getView().findViewById(R.id.calc_view);
        else
            calculatorView = getActivity().findViewById(R.id.calc_view);
        calculatorKeypad = new NumpadController(amountField, calculatorView);
        // Keypad resets arrive in onReset, which rebinds the rows so the converted amounts follow
        // the new input.
        calculatorKeypad.setResetListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        // Id 1 opens currency selection. It goes through the activity when that activity
        // implements IntentLauncher, and starts the activity directly otherwise.
        if (menuitem.getItemId() == 1) {
            Intent currencySelection = new Intent(getContext(), CurrencySelectionActivity.class);
            FragmentActivity activity = getActivity();
            if (activity instanceof IntentLauncher)
                ((IntentLauncher) activity).launch(currencySelection);
            else
                startActivity(currencySelection);
            return true;
        }
        // Id 2 toggles the drag handles. Pull-to-refresh is enabled again and the icon goes back
        // to sort when the handles are hidden.
        if (menuitem.getItemId() == 2) {
            Context context = getContext();
            if (context == null)
                return false;
            listAdapter.showHandles ^= true;
            // Pull-to-refresh is disabled while the list is being reordered.
            refreshLayout.setEnabled(!listAdapter.showHandles);
            if (listAdapter.showHandles) {
                AnimatedVectorDrawableCompat sortDrawable = AnimatedVectorDrawableCompat.create(context, R.drawable.avd_sort_to_check);
                if (sortDrawable != null) {
                    sortDrawable.setTint(Color.WHITE);
                    menuitem.setIcon(sortDrawable);
                    sortDrawable.start();
                } else {
                    new NullPointerException("Parsing R.drawable.avd_sort_to_check didn't work out.");
                    Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_check_black_24dp);
                    if (drawable != null) {
                        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
                        DrawableCompat.setTint(wrappedDrawable, Color.WHITE);
                        menuitem.setIcon(wrappedDrawable);
                    }
                }
            } else {
                AnimatedVectorDrawableCompat checkDrawable = AnimatedVectorDrawableCompat.create(context, R.drawable.avd_check_to_sort);
                if (checkDrawable != null) {
                    checkDrawable.setTint(Color.WHITE);
                    menuitem.setIcon(checkDrawable);
                    checkDrawable.start();
                } else {
                    new NullPointerException("Parsing R.drawable.avd_check_to_sort didn't work out.");
                    Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_sort_black_24dp);
                    if (drawable != null) {
                        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
                        DrawableCompat.setTint(wrappedDrawable, Color.WHITE);
                        menuitem.setIcon(wrappedDrawable);
                    }
                }
                // The order is stored only when the user leaves reorder mode, which writes all the
                // moves made by moveCurrency at once.
                persistCurrencyOrder(currencies);
            }
            // Rebinding every row shows or hides the drag handles.
            listAdapter.notifyDataSetChanged();
        } else if (menuitem.getItemId() == 3)
            refreshRates();
        // Items 2 and 3 still fall through to the superclass result, while item 1 reports the
        // event as handled.
        return super.onOptionsItemSelected(menuitem);
    }

    /**
     * Called when the keypad resets. Each converted amount is recomputed when its row is rebound.
     */
    @Override
    public void onReset() {
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Removing a currency can shift the spinner's positions: removing an entry before the base
     * moves the base from index 3 to 2. The base is therefore selected again by its new index. The
     * provider row then loses its favorite flag on a background thread, matched by both its id URI
     * and its code.
     */
    @Override
    public void removeCurrency(int index) {
        final Currency currencyToRemove = this.currencies.remove(index);
        spinnerAdapter.remove(currencyToRemove);
        int spinnerIndex = spinnerAdapter.getCurrencies().indexOf(baseCurrency);
        baseCurrencySpinner.setSelection(spinnerIndex, false);
        AsyncTask.execute(() -> {
            Uri uri = CurrencyDBContract.CurrencyEntry.buildCurrencyUri(currencyToRemove.getId());
            ContentValues contentValues = new ContentValues();
            contentValues.put("is_favorite", Boolean.valueOf(false));
            String selection = "code = ?";
            String[] selectionArgs = {currencyToRemove.getCode()};
            if(getContext() != null)
                getContext().getContentResolver().update(uri, contentValues, selection, selectionArgs);
        });
    }

    @Override
    public void onCreate(Bundle savedinstancestate) {
        super.onCreate(savedinstancestate);
        // Without this call, onCreateOptionsMenu would not be invoked for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Reports one footer row to the FooterAdapter.
     */
    @Override
    public int getCount() {
        return 1;
    }

    /**
     * A static nested task that holds only the resolver, URI and values, with no reference to the
     * fragment. It runs a single update with no selection, and onLoadFinished uses it to store the
     * base flag of a promoted currency.
     */
    private static class UpdateBaseCurrencyTask extends AsyncTask<Void, Void, Void> {

        private final ContentResolver resolver;
        private final Uri uri;
        private final ContentValues values;

        private UpdateBaseCurrencyTask(ContentResolver resolver, Uri uri, ContentValues values) {
            this.resolver = resolver;
            this.uri = uri;
            this.values = values;
        }

        @Override
        protected Void doInBackground(Void[] params) {
            resolver.update(uri, values, null, null);
            return null;
        }
    }


}
