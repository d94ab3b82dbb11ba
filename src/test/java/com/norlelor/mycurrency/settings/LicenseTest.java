/*
 * Drives the licence restore on the settings screen and the licence service behind it, against the
 * rates server that start() brings up. A test taps the restore row, answers whatever the screen
 * started (the permission request or the account picker), then runs LicenseSyncService on the
 * intent the screen handed over. The helpers must run in that order, because each one takes the
 * next activity or service from the shadows' queues of started intents. The server refuses every
 * check and redemption, so every path ends with nothing unlocked and a logged HTTP 403.
 */
package com.norlelor.mycurrency.settings;

import static com.norlelor.mycurrency.AppTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.screen.SettingsFragment;

import com.norlelor.mycurrency.AppTestSupport;
import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.model.sync.LicenseSyncService;

import licensing.Features;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowResolveInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.server.RatesServer;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    /**
     * Prefixes of the app's action and extra names; tests append the suffix, as in ACTION +
     * "START_LICENSE_CHECK".
     */
    private static final String ACTION = "com.norlelor.mycurrency.intent.action.";
    private static final String EXTRA = "com.norlelor.mycurrency.intent.extra.";
    /**
     * Prefix of the extras the platform's permission request carries; "NAMES" and "RESULTS" are
     * appended to read and answer it.
     */
    private static final String PERMISSIONS = "android.content.pm.extra.REQUEST_PERMISSIONS_";
    private RatesServer server;
    private SettingsActivity activity;
    private SettingsFragment fragment;

    @Before
    public void start() throws Exception {
        AppTestSupport.startProviders();
        server = AppTestSupport.startServer();
        // setup() takes the activity through create, start and resume, so the settings fragment is
        // attached before it is looked up.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Adds each name as an account of type "com.google" to the shadow AccountManager, then taps
     * the restore row. With no names no account exists, which the rationale test uses when only
     * the permission path matters.
     */
    private void restore(String... googleAccounts) {
        for (String name : googleAccounts) {
            shadowOf(AccountManager.get(activity)).addAccount(new Account(name, "com.google"));
        }
        SettingsTest.tap(fragment, "prefs_gift_code_restore");
    }

    /** Answers the app's permission request as the system's dialog does. */
    private void answerPermissionRequest(int result) {
        // Takes the next intent started for a result; if the screen started something other than
        // the permission request, the assertion below fails.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] asked = request.getStringArrayExtra(PERMISSIONS + "NAMES");
        assertArrayEquals(new String[]{Manifest.permission.GET_ACCOUNTS}, asked);
        // The grant goes into the shadow application only when granted, so later permission checks
        // by the app see the same answer the result reports.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(asked);
        }
        // Hands the answer back to the activity with the same names and results arrays the
        // system's dialog would return.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PERMISSIONS + "NAMES", asked).putExtra(PERMISSIONS + "RESULTS", new int[]{result}));
    }

    /** Runs the licence service on the intent the screen started, and waits for its answer. */
    private void runStartedLicenseCheck(String account) {
        // Takes the next started service intent; it must be the licence check for the expected
        // account.
        Intent check = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(ACTION + "START_LICENSE_CHECK", check.getAction());
        assertEquals(account, check.getStringExtra(EXTRA + "PROMO_CODE_ACCOUNT"));
        // The progress dialog must be showing while the check is pending; its closing is the sign
        // that the answer arrived.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Runs the service's start command directly with flags 0 and start id 1, since Robolectric
        // does not run started services on its own.
        Robolectric.buildIntentService(LicenseSyncService.class, check).create().startCommand(0, 1);
        waitUntil("the licence answer", () -> !progress.isShowing());
        // After the refused check the restore row's summary reports that no features are unlocked,
        // and feature 1 stays locked.
        assertEquals(activity.getString(R.string.no_features_unlocked),
                fragment.findPreference("prefs_gift_code_restore").getSummary().toString());
        assertFalse(Features.isUnlocked(1L, activity));
    }

    /**
     * Searches every log entry recorded so far, of any tag or level, for the message as a
     * substring.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(message));
    }

    @Test
    public void restoreAsksForThePermissionThenTheServerRefusesTheOneAccount() {
        // One account and a granted permission lead straight to a licence check for that account,
        // with no picker in between.
        restore("ann@example.com");
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        runStartedLicenseCheck("ann@example.com");
        assertTrue(logged("api/license/check refused: HTTP 403"));
    }

    @Test
    public void severalAccountsOpenTheAccountPicker() {
        // Granting the permission first means no request is started, so the next activity started
        // for a result is the account picker.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        restore("ann@example.com", "bob@example.com");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.getAction());
        // The picker's answer names the chosen account, and the check that follows must be for
        // that account.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "bob@example.com"));
        runStartedLicenseCheck("bob@example.com");
    }

    @Test
    public void aRefusedPermissionIsExplained() {
        // asked before: the tap explains first and its OK asks again
        rationale(true);
        // No accounts are added; with the rationale flag on, the tap shows the explaining snackbar
        // instead of asking at once.
        restore();
        clickSnackbarAction();
        // refused for good: the snackbar leads to the app's page in the system settings
        rationale(false);
        // This answers the request that the snackbar's OK started; a denial while the rationale
        // flag is off counts as refused for good.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        // Registers an activity for the app-details intent so the shadow package manager can
        // resolve it when the snackbar's action starts it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(details,
                ShadowResolveInfo.newResolveInfo("Settings", "com.android.settings", "AppDetails"));
        clickSnackbarAction();
        // The started intent must match the details intent in both its action and its package Uri.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(details.getAction(), started.getAction());
        assertEquals(details.getData(), started.getData());
    }

    private void rationale(boolean show) {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, show);
    }

    private void clickSnackbarAction() {
        // Runs the main looper's tasks due within a second, so the snackbar is shown and its
        // action view exists before it is found; the second idle lets the click's work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void redeemingACodeIsRefusedAndNoCodeIsReported() {
        List<Intent> answers = new ArrayList<>();
        // Collects every FINISHED_REDEEM_PROMO_CODE local broadcast in arrival order, so
        // answers.get(0) belongs to the first run.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, new IntentFilter(ACTION + "FINISHED_REDEEM_PROMO_CODE"));
        Intent redeem = new Intent(activity, LicenseSyncService.class).setAction(ACTION + "REDEEM_PROMO_CODE");
        // The extras go onto a copy, which leaves redeem bare for the second run, when no code is
        // sent.
        Robolectric.buildIntentService(LicenseSyncService.class, new Intent(redeem)
                .putExtra(EXTRA + "PROMO_CODE", "GIFT-2024").putExtra(EXTRA + "PROMO_CODE_ACCOUNT", "ann@example.com"))
                .create().startCommand(0, 1);
        waitUntil("the first answer", () -> answers.size() == 1);
        // Start id 2 marks the second command; each wait checks the answer count so the assertions
        // only read answers that have arrived.
        Robolectric.buildIntentService(LicenseSyncService.class, redeem).create().startCommand(0, 2);
        waitUntil("the second answer", () -> answers.size() == 2);

        // a code is sent and refused; without one, the message
        assertTrue(logged("api/license/redeem refused: HTTP 403"));
        // The refused code still comes back flagged as success, carrying -1 as its licence.
        assertTrue(answers.get(0).getBooleanExtra(EXTRA + "SUCCESS", false));
        assertEquals(-1L, answers.get(0).getLongExtra(EXTRA + "PROMO_CODE_LICENSE", 0));
        // The run without a code answers failure with a fixed message and no server call is needed
        // for it.
        assertFalse(answers.get(1).getBooleanExtra(EXTRA + "SUCCESS", true));
        assertEquals("No code was entered!", answers.get(1).getStringExtra(EXTRA + "LOCALIZED_ERROR_MSG"));
    }
}
