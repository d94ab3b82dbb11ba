/*
 * Builds the settings screen from R.xml.preferences and keeps each list's summary in step with its
 * chosen value. It also starts two background jobs: a license check through LicenseSyncService for
 * a Google account, and a currency sync through CurrencySyncService. Finding the account goes
 * through the GET_ACCOUNTS permission (request code 1) and, when there is not exactly one Google
 * account, the account picker (request code 2). Either path ends by starting the service and
 * showing a progress dialog. A local broadcast receiver, registered in onResume and removed in
 * onPause, listens for the finish actions. The dialog and the snackbar are shared fields that are
 * replaced on each use.
 */
package app.screen;

import android.Manifest.permission;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import lib.core.util.Logger;
import licensing.Features;
import com.google.android.gms.common.AccountPicker;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.model.sync.CurrencySyncService;
import com.norlelor.mycurrency.model.sync.LicenseSyncService;

import java.text.NumberFormat;

public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

  private static final String TAG = Logger.tagFor(SettingsFragment.class);

  private Snackbar snackbar;
  /**
   * Holds only the most recent dialog. showProgress overwrites it without dismissing any earlier
   * one, and onDestroy dismisses whichever dialog is current.
   */
  ProgressDialog progressDialog;
  private NumberFormat numberFormat;

  /**
   * One receiver object per fragment. Because it is the same object, the register call in onResume
   * and the unregister call in onPause refer to the same instance.
   */
  private final BroadcastReceiver currencyUpdateReceiver = new SettingsResultReceiver(this);

  /**
   * Labels each entry with a sample number formatted to i fraction digits, where i is the entry's
   * position rather than its value text. With a dot-decimal locale, position 3 reads "1.235".
   * numberFormat must be set before this runs, which onCreatePreferences ensures.
   */
  private void populatePrecisionOptions(ListPreference lp) {
    final CharSequence[] values = lp.getEntryValues();
    final CharSequence[] entries = new CharSequence[values.length];
    for (int i = 0; i < values.length; i++) {
      // The float literal widened to double is about 1.2345600128. The difference only shows
      // beyond seven fraction digits.
      double example = 1.23456f;
      numberFormat.setMaximumFractionDigits(i);
      numberFormat.setMinimumFractionDigits(i);
      entries[i] = values[i] + "  (" + numberFormat.format(example) + ")";
    }

    lp.setEntries(entries);
    // getEntry now returns the label just built, so the summary includes the sample number.
    lp.setSummary(lp.getEntry());
    lp.setOnPreferenceChangeListener(this);
  }

  /**
   * Exactly one Google account starts the license check directly. Zero or several accounts open
   * the picker, and its result comes back to onActivityResult with request code 2.
   */
  private void handleAccounts(Account[] accounts) {
    if (accounts.length == 1) {
      Intent intent = new Intent(getActivity(), LicenseSyncService.class);
      intent.setAction("com.norlelor.mycurrency.intent.action.START_LICENSE_CHECK");
      intent.putExtra("com.norlelor.mycurrency.intent.extra.PROMO_CODE_ACCOUNT", accounts[0].name);

      // With no attached activity, neither the service nor the dialog is started.
      if (getActivity() != null) {
        getActivity().startService(intent);

        showProgress(String.format(getResources().getString(
            R.string.requestinng_features_format_string), accounts[0].name));
      }

    } else {
      // Restricts the picker to accounts of type com.google.
      Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false,
          null, null, null, null);

      startActivityForResult(intent, 2);
    }
  }

  /**
   * Creates a new dialog on every call and stores it in progressDialog.
   */
  private void showProgress(String message) {
    progressDialog = new ProgressDialog(getActivity(), R.style.AppProgressDialog);
    progressDialog.setMessage(message);
    progressDialog.show();
  }

  @Override
  public void onPause() {
    super.onPause();

    // Dismissing the snackbar here keeps it from outliving the visible screen. Setting the field
    // to null records that none is showing.
    if (snackbar != null) {
      snackbar.dismiss();
      snackbar = null;
    }

    Context context = getContext();
    if (context != null) {
      // Undoes the registration made in onResume().
      LocalBroadcastManager.getInstance(context).unregisterReceiver(currencyUpdateReceiver);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The dialog's window goes with the screen; a sync still running finishes without it.
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Listens for the license-update and currency-sync finish actions. onPause() removes this
    // registration.
    IntentFilter filter = new IntentFilter("com.norlelor.mycurrency.intent.action.FINISHED_LICENSE_UPDATE");
    filter.addAction("com.norlelor.mycurrency.intent.action.FINISHED_SYNC_CURRENCIES");

    Context context = getContext();
    if (context != null) {
      LocalBroadcastManager.getInstance(context).registerReceiver(currencyUpdateReceiver, filter);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);

    // No padding around the preference list
    getListView().setPadding(0, 0, 0, 0);

    return view;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a successful pick from the chooser launched in handleAccounts is handled here. Every
    // other result goes to the superclass.
    if (requestCode == 2
        && resultCode == Activity.RESULT_OK) {

      // "authAccount" is the value of AccountManager.KEY_ACCOUNT_NAME, the key under which the
      // picker returns the chosen account name.
      String accountName = data.getStringExtra("authAccount");

      // Builds the same intent as the single-account path in handleAccounts, so both paths lead to
      // the same license check.
      Intent i = new Intent(getActivity(), LicenseSyncService.class);
      i.setAction("com.norlelor.mycurrency.intent.action.START_LICENSE_CHECK");
      i.putExtra("com.norlelor.mycurrency.intent.extra.PROMO_CODE_ACCOUNT", accountName);

      Activity activity = getActivity();
      if (activity != null) {
        activity.startService(i);

        showProgress(String.format(getResources().getString(
            R.string.requestinng_features_format_string), accountName));
      }

    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    Activity activity = getActivity();
    if (activity == null) {
      return;
    }

    // Request code 1 comes from the requestPermissions calls in the gift-code click handler.
    if (requestCode == 1) {

      // Checks both the live permission state and the first grant result before reading accounts.
      if (ContextCompat.checkSelfPermission(activity, permission.GET_ACCOUNTS)
          ==  PackageManager.PERMISSION_GRANTED
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

        AccountManager accountManager = AccountManager.get(getContext());
        Account[] accounts = accountManager.getAccountsByType("com.google");
        handleAccounts(accounts);

      } else {
        boolean showPermissionRequest
            = shouldShowRequestPermissionRationale(permission.GET_ACCOUNTS);
        if (showPermissionRequest) {
          // User can enable permission here
          Toast.makeText(activity, R.string.permission_accounts_explanation, Toast.LENGTH_SHORT).show();
        } else {
          // User cannot enable. Offer to take him to app info
          snackbar = Snackbar.make(
              activity.findViewById(R.id.tool_bar),
              R.string.permission_accounts_explanation,
              BaseTransientBottomBar.LENGTH_INDEFINITE);
          // Opens this app's system details page, where the permission can be granted. The
          // resolveActivity check skips the start when no activity can handle the intent.
          snackbar.setAction(R.string.settings, v -> {
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
              startActivity(intent);
            }
            // Clears the field after the action runs, so onPause finds nothing left to dismiss.
            snackbar = null;
          });
          snackbar.show();
        }
      }

    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    addPreferencesFromResource(R.xml.preferences);

    // A default-locale formatter that populatePrecisionOptions reuses and changes, so it must be
    // created before the call below.
    numberFormat = NumberFormat.getInstance();

    ListPreference lp_precision = findPreference(getString(R.string.prefs_precision));
    populatePrecisionOptions(lp_precision);

    // Set summary to be the user-description for the selected value
    lp_precision.setSummary(lp_precision.getEntry());
    lp_precision.setOnPreferenceChangeListener(this);

    CheckBoxPreference cb_autoupdate =
        findPreference(getString(R.string.prefs_autoupdate));
    // A checkbox delivers a Boolean value. onPreferenceChange only acts on list preferences, so
    // this change is simply accepted.
    cb_autoupdate.setOnPreferenceChangeListener(this);

    ListPreference lp_update_frequency = findPreference(getString(R.string.prefs_update_frequency));
    lp_update_frequency.setSummary(lp_update_frequency.getEntry());
    lp_update_frequency.setOnPreferenceChangeListener(this);

    // The summary reflects whether feature 1 was unlocked at the moment the screen was built.
    int summaryId = Features.isUnlocked(1L, getContext())
        ? R.string.premium_enabled : R.string.no_features_unlocked;
    String premiumSummary = getString(summaryId);
    Preference prefs_gift_code_restore = findPreference("prefs_gift_code_restore");
    prefs_gift_code_restore.setSummary(premiumSummary);
    // Click handling in order: if the feature is already unlocked, show a toast. If the permission
    // is already held, go straight to handleAccounts. Otherwise request the permission, first
    // showing a snackbar whose OK button makes the request when the system advises a rationale.
    // Returning true marks the click as handled.
    prefs_gift_code_restore.setOnPreferenceClickListener(preference -> {
      Activity activity = getActivity();
      if (activity == null) {
        return true;
      }

      if (Features.isUnlocked(1L, activity)) {
        Toast.makeText(getActivity(), R.string.premium_enabled, Toast.LENGTH_SHORT).show();

      } else {
        if (ContextCompat.checkSelfPermission(activity, permission.GET_ACCOUNTS)
            ==  PackageManager.PERMISSION_GRANTED) {

          AccountManager accountManager = AccountManager.get(getContext());
          Account[] accounts = accountManager.getAccountsByType("com.google");
          handleAccounts(accounts);

        } else {
          if (shouldShowRequestPermissionRationale(permission.GET_ACCOUNTS)) {
            snackbar = Snackbar.make(
                activity.findViewById(R.id.tool_bar),
                R.string.permission_accounts_explanation,
                Snackbar.LENGTH_INDEFINITE);
            // The request is deferred until the user taps OK, and its answer arrives in
            // onRequestPermissionsResult.
            snackbar.setAction(android.R.string.ok, v -> {
              // Request with callback
              requestPermissions(
                  new String[]{permission.GET_ACCOUNTS},
                  1
              );
              snackbar = null;
            });
            snackbar.show();

          } else {
            // Request with callback
            requestPermissions(
                new String[]{permission.GET_ACCOUNTS},
                1
            );
          }
        }
      }

      return true;
    });

    Preference prefs_update_currencies = findPreference(getString(R.string.prefs_update_currencies));
    // Starts the currency sync and shows a progress dialog. onResume registers for a
    // FINISHED_SYNC_CURRENCIES action.
    prefs_update_currencies.setOnPreferenceClickListener(preference -> {
      Activity activity = getActivity();
      if (activity == null) {
        return true;
      }

      Intent i = new Intent(getContext(), CurrencySyncService.class);
      i.setAction("com.norlelor.mycurrency.intent.action.SYNC_CURRENCIES");
      activity.startService(i);

      showProgress(getString(R.string.msg_updating_currencies));

      return true;
    });
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {

    String stringValue = newValue.toString();

    //It's a ListPreference
    if (preference instanceof ListPreference) {
      ListPreference listPreference = (ListPreference) preference;
      int prefIndex = listPreference.findIndexOfValue(stringValue);
      //Set the summary to reflect the new value.
      preference.setSummary(
          prefIndex >= 0
              ? listPreference.getEntries()[prefIndex] : null);
    }

    return true;
  }

}
