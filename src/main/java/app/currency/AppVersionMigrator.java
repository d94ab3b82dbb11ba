package app.currency;

import android.content.Context;

import lib.core.util.Logger;
import com.norlelor.mycurrency.R;
import com.norlelor.preferences.AppPreferences;

public class AppVersionMigrator {

  private static final String TAG = Logger.tagFor(AppVersionMigrator.class);
  private final AppPreferences preferences;

  public AppVersionMigrator(AppPreferences preferences) {
    this.preferences = preferences;
  }

  /**
   * A stored 0, the default, means no version was recorded. Only then is the launch counter
   * cleared. Stored versions from 1 to 74 are raised to 75 and keep the counter. Versions of 75 or
   * more, and negative values, are left unchanged.
   */
  public void migrateAppVersion(Context context) {
    // Let's check for version change
    final int appVersion = preferences.getInt(R.string.prefs_app_version, 0);
    if (appVersion == 0) {
      // It's a fresh install: reset the app launch counter
      preferences.remove(R.string.prefs_app_launches);
      // Store the current app version
      preferences.putInt(R.string.prefs_app_version, 75);
    } else if (appVersion > 0 && appVersion < 75) {
      // The app was updated
      Logger.log(TAG, "onCreate: new App version detected. "
          + "Migrating from " + appVersion + " to 75");
      // Store the current app version
      preferences.putInt(R.string.prefs_app_version, 75);
    }
  }
}
