/*
 * An IntentService that fetches the newest rates through RatesUpdater while holding a foreground
 * notification. It sends START_RATES_UPDATE locally, then sends the result through
 * RatesUpdateBroadcaster. A static flag reports a running update.
 */
package com.norlelor.mycurrency.model.sync;

import android.app.IntentService;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norlelor.mycurrency.R;

/**
 * Handles requesting the newest exchange rates from the remote server
 * in the foreground, showing a notification in the notification bar
 * while the update is in progress.
 */
public class ForegroundRatesSyncService extends IntentService implements RatesUpdateCallback {

    /**
     * Set only in onHandleIntent: true before the notification appears and false right after
     * updateRates returns, so it already reads false when the result broadcast goes out.
     */
    private static boolean inProgress = false;

    public ForegroundRatesSyncService() {
        super(ForegroundRatesSyncService.class.getSimpleName());
    }

    public static boolean isInProgress() {
        return inProgress;
    }

    @Override
    public void onRatesUpdated(LocalBroadcastManager localBroadcastManager, boolean success, String errorMessage) {
        RatesUpdateBroadcaster.sendResult(this, localBroadcastManager, success, errorMessage);
    }

    private void startNotificationProgress() {
        // The app name string is used as the notification channel id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.app_name));
        builder.setOngoing(true);
        builder.setContentTitle(getString(R.string.updating_rates));
        builder.setSmallIcon(android.R.drawable.stat_notify_sync);
        // The notification id here must match the one cleared by stopForeground(true) at the end
        // of onHandleIntent.
        startForeground(2410, builder.build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        inProgress = true;
        startNotificationProgress();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.norlelor.mycurrency.intent.action.START_RATES_UPDATE"));
        RatesUpdater updater = new RatesUpdater(this);
        boolean updateResult = updater.updateRates();
        inProgress = false;
        onRatesUpdated(LocalBroadcastManager.getInstance(this), updateResult, updater.getErrorMessage());
        stopForeground(true);
    }
}
