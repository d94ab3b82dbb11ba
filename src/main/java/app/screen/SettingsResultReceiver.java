/*
 * Listens for two broadcasts on behalf of a SettingsFragment. When a license update finishes, it
 * updates the summary of the gift code preference; when a currency sync finishes, it shows any
 * error message in a toast. Both paths first dismiss the fragment's progress dialog if one is set,
 * and any other action is ignored.
 */
package app.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.Preference;

import com.norlelor.mycurrency.R;

class SettingsResultReceiver extends BroadcastReceiver {

    /**
     * Used for the fragment's progress dialog, its preference lookup and its strings.
     */
    final SettingsFragment fragment;

    SettingsResultReceiver(SettingsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // update license finished
        if ("com.norlelor.mycurrency.intent.action.FINISHED_LICENSE_UPDATE".equals(intent.getAction())) {

            if (fragment.progressDialog != null) {
                fragment.progressDialog.dismiss();
            }

            Preference redeemGiftCodePref = fragment.findPreference("prefs_gift_code_restore");

            final Bundle extras = intent.getExtras();

            // getLong returns 0 when the extra is missing, so only a value of exactly 1 shows the
            // premium summary.
            if ((extras != null) && (extras.getLong("com.norlelor.mycurrency.intent.extra.PROMO_CODE_LICENSE") == 1)) {
                redeemGiftCodePref.setSummary(fragment.getString(R.string.premium_enabled));
            } else {
                redeemGiftCodePref.setSummary(fragment.getString(R.string.no_features_unlocked));
            }
            // sync currency list finished
        } else if ("com.norlelor.mycurrency.intent.action.FINISHED_SYNC_CURRENCIES".equals(intent.getAction())) {
            if (fragment.progressDialog != null) {
                fragment.progressDialog.dismiss();
            }

            final Bundle extras = intent.getExtras();

            // A toast appears only when the sync reports failure and a localized message is
            // present. A missing success flag reads as false, so it counts as failure.
            if ((extras != null) &&
                    !(extras.getBoolean("com.norlelor.mycurrency.intent.extra.SUCCESS")) &&
                    (extras.containsKey("com.norlelor.mycurrency.intent.extra.LOCALIZED_ERROR_MSG"))) {

                String msg = extras.getString("com.norlelor.mycurrency.intent.extra.LOCALIZED_ERROR_MSG");
                Toast.makeText(fragment.getContext(), msg, Toast.LENGTH_LONG).show();
            }
        }
    }
}
