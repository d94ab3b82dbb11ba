/*
 * Runs the home-screen currency widgets from broadcasts and from shared preferences keyed by
 * widget id. updateWidget rebuilds a widget with a header holding the base currency and amount,
 * and tapping the amount opens WidgetInputActivity. The rebuild also adds an update button and a
 * list whose rows come from CurrencyWidgetService. onUpdate and FINISHED_RATES_UPDATE rebuild only
 * widgets whose configured and instantiated flags are both set, while START_RATES_UPDATE swaps the
 * button for a progress bar. The button sends REQUEST_RATES_UPDATE back here to schedule a sync,
 * and onDeleted drops each widget's preference keys.
 */
package com.norlelor.mycurrency.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import app.currency.Currency;
import app.util.CurrencyIcons;
import lib.core.util.Logger;

import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.activities.MainActivity;
import com.norlelor.mycurrency.model.sync.BackgroundRatesSyncService;

import java.text.NumberFormat;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetProvider extends AppWidgetProvider {

    private static final String TAG = Logger.makeTag(WidgetProvider.class);

    /**
     * A partial update changes only these two visibilities and leaves the rest of the widget as it
     * was; updateWidget switches them back.
     */
    public static void showUpdateProgress(Context context, AppWidgetManager appWidgetManager,
                                            int appWidgetId) {
        RemoteViews rView = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        rView.setViewVisibility(R.id.widget_update_button, View.GONE);
        rView.setViewVisibility(R.id.widget_progress_bar, View.VISIBLE);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rView);
    }

    // Rebuilds the whole widget; the input bundle may carry a new amount
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId, Bundle input) {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // The amount is stored per widget and is 1 when none was ever saved.
        float amount = prefs.getFloat("mcwidget_amount_" + appWidgetId, 1f);
        // A new amount from the bundle replaces the stored one and is saved, so later rebuilds
        // without input keep showing it.
        if (input != null && input.containsKey("input_value")) {
            amount = input.getFloat("input_value", 1f);
            // update the amount in shared prefs
            prefs.edit().putFloat("mcwidget_amount_" + appWidgetId, amount).apply();
        }
        // Formatting the amount to show how many decimal zeros are set in settings
        String precisionValue = prefs.getString("prefs_precision_key", "2");
        // Uses the same precision as the list rows, so header and rows show the same decimals;
        // with precision 3 the amount 1 shows as 1.000.
        int precision = Integer.parseInt(precisionValue);
        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMinimumFractionDigits(precision);
        formatter.setMaximumFractionDigits(precision);
        // Set up the intent that starts the CurrencyWidgetService,
        // which will provide the views for this collection.
        Intent dataIntent = new Intent(context, CurrencyWidgetService.class);
        dataIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        dataIntent.putExtra("input_value", amount);
        // Intent equality ignores extras, so copying the extras into the data URI keeps intents
        // for different widgets or amounts apart. Without this the service could hand out one
        // factory for all of them.
        dataIntent.setData(Uri.parse(dataIntent.toUri(Intent.URI_INTENT_SCHEME)));
        // Instantiate the RemoteViews object for the App Widget layout.
        RemoteViews rView = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        rView.setRemoteAdapter(R.id.app_widget_list, dataIntent);
        String homeCurrency = prefs.getString("mcwidget_base_currency_" + appWidgetId, "");
        // This Currency is built only from the stored code, to look up the header icon.
        Currency hc = new Currency(-1L, homeCurrency);
        rView.setTextViewText(R.id.widget_hc_code, homeCurrency);
        Drawable icon = CurrencyIcons.getIcon(hc, context);
        // The header icon, like the row icons, has to be a BitmapDrawable for RemoteViews to take
        // its bitmap.
        Bitmap iconBitmap = ((BitmapDrawable)icon).getBitmap();
        rView.setImageViewBitmap(R.id.widget_hc_img, iconBitmap);
        rView.setTextViewText(R.id.widget_amount, formatter.format(amount));
        Intent amountIntent = new Intent(context, WidgetInputActivity.class);
        amountIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The data of the service intent makes this pending intent distinct per widget
        amountIntent.setData(Uri.parse(dataIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                amountIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Tapping the amount opens the input screen for this widget.
        rView.setOnClickPendingIntent(R.id.widget_amount, pendingIntent);
        // Template so that list items open the main activity
        Intent activityIntent = new Intent(context, MainActivity.class);
        // This intent is the same for every widget, so all widgets share one PendingIntent that
        // FLAG_UPDATE_CURRENT only refreshes.
        PendingIntent activityPendingIntent = PendingIntent.getActivity(context, 0, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        rView.setPendingIntentTemplate(R.id.app_widget_list, activityPendingIntent);
        Intent updateIntent = new Intent(context, WidgetProvider.class);
        updateIntent.setAction("com.norlelor.mycurrency.intent.action.REQUEST_RATES_UPDATE");
        // Every widget shares this broadcast; the sync it triggers refreshes all of them anyway.
        PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        rView.setOnClickPendingIntent(R.id.widget_update_button, updatePendingIntent);
        // Undoes the progress state set by showUpdateProgress.
        rView.setViewVisibility(R.id.widget_update_button, View.VISIBLE);
        rView.setViewVisibility(R.id.widget_progress_bar, View.GONE);
        // Makes the list's factory run onDataSetChanged, which reloads favorites and rates, as the
        // new layout is pushed.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.app_widget_list);
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, rView);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        // Removes every per-widget key the config screen and updateWidget write, so a later widget
        // with the same id starts unconfigured.
        for (int widgetId : appWidgetIds) {
            prefsEditor.remove("mcwidget_favorites_" + widgetId);
            prefsEditor.remove("mcwidget_base_currency_" + widgetId);
            prefsEditor.remove("mcwidget_is_configured_" + widgetId);
            prefsEditor.remove("mcwidget_is_instantiated_" + widgetId);
            prefsEditor.remove("mcwidget_amount_" + widgetId);
        }
        prefsEditor.apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        Logger.log(TAG, "onReceive: " + intent);
        // The refresh button only schedules a sync here; the widgets themselves change only when
        // START or FINISHED broadcasts arrive.
        if ("com.norlelor.mycurrency.intent.action.REQUEST_RATES_UPDATE".equalsIgnoreCase(intent.getAction())) {
            // update button pressed on a widget
            BackgroundRatesSyncService.scheduleWidgetForegroundUpdate();
        } else if ("com.norlelor.mycurrency.intent.action.START_RATES_UPDATE".equals(intent.getAction()) ||
                "com.norlelor.mycurrency.intent.action.FINISHED_RATES_UPDATE".equals(intent.getAction())) {
            AppWidgetManager appWidgetManager =
                    AppWidgetManager.getInstance(context.getApplicationContext());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                    new ComponentName(context.getApplicationContext(), WidgetProvider.class));
            // Each widget needs both flags before it is touched. A widget still in its
            // configuration screen is therefore never drawn without a base currency.
            for (int appWidgetId : appWidgetIds) {
                Context appContext = context.getApplicationContext();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                boolean configured = prefs.getBoolean("mcwidget_is_configured_" + appWidgetId, false);
                boolean instantiated = prefs.getBoolean("mcwidget_is_instantiated_" + appWidgetId, false);
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && configured && instantiated) {
                    if ("com.norlelor.mycurrency.intent.action.START_RATES_UPDATE".equals(intent.getAction())) {
                        showUpdateProgress(context, appWidgetManager, appWidgetId);
                    } else if ("com.norlelor.mycurrency.intent.action.FINISHED_RATES_UPDATE".equals(intent.getAction())) {
                        updateWidget(context, appWidgetManager, appWidgetId, null);
                    }
                }
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        Logger.log(TAG, "onUpdate: ");
        // Uses the same flag check as onReceive, so widgets that are placed but not yet configured
        // are left alone.
        for (int appWidgetId : appWidgetIds) {
            Context appContext = context.getApplicationContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            boolean configured = prefs.getBoolean("mcwidget_is_configured_" + appWidgetId, false);
            boolean instantiated = prefs.getBoolean("mcwidget_is_instantiated_" + appWidgetId, false);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID
                    && instantiated && configured) {
                updateWidget(context, appWidgetManager, appWidgetId, null);
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
