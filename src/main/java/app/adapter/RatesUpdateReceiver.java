package app.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norlelor.mycurrency.R;
import com.norlelor.preferences.AppPreferences;

class RatesUpdateReceiver extends BroadcastReceiver {

    final ConverterFragment owner;

    RatesUpdateReceiver(ConverterFragment ownerFragment) {
        owner = ownerFragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Background rates update has finished
        if("com.norlelor.mycurrency.intent.action.FINISHED_RATES_UPDATE".equalsIgnoreCase(intent.getAction())) {
            // The refresh indicator is cleared first so it stops even when the broadcast has no
            // extras.
            owner.setRefreshing(false);

            Bundle extras = intent.getExtras();

            // Without extras no reload, toast or rescheduling happens.
            if(extras == null) return;

            boolean isUpdateSucceeded = extras.getBoolean("com.norlelor.mycurrency.intent.extra.SUCCESS");

            if(isUpdateSucceeded) {
                // Reload the currency data through the loader
                owner.getLoaderManager().initLoader(1, null, owner);
            } else if(extras.containsKey("com.norlelor.mycurrency.intent.extra.LOCALIZED_ERROR_MSG")) {
                String errorMsg = extras.getString("com.norlelor.mycurrency.intent.extra.LOCALIZED_ERROR_MSG");
                owner.showToast(errorMsg);
            }

            AppPreferences prefs = new AppPreferences(context);
            boolean isAutoUpdatingEnabled = prefs.getBoolean(R.string.prefs_autoupdate, R.bool.prefs_autoupdate_default);

            // Success schedules with a null interval; failure passes the configured update
            // frequency. With auto-updating disabled nothing is scheduled.
            if (isAutoUpdatingEnabled && isUpdateSucceeded) {
                // Schedule the next rates update without an explicit interval
                owner.scheduleRateUpdate(context, null);
            } else if (isAutoUpdatingEnabled) {
                String interval = prefs.getString(R.string.prefs_update_frequency, R.string.update_interval_1d);
				/*
				 * Update has failed, schedule the next update
				 * with the configured update frequency.
				 */
                owner.scheduleRateUpdate(context, interval);
            }
        } else if ("com.norlelor.mycurrency.intent.action.START_RATES_UPDATE".equals(intent.getAction())) {
            // Background rates update has started
            owner.setRefreshing(true);
            // NOTE: Refresh will be deactivated when the finished update action is handled
        }
    }
}
