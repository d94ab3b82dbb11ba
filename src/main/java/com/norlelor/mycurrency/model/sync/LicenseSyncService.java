/*
 * An IntentService that handles two promo-code actions: redeeming a code and checking an account's
 * license. Each path calls PromoCodeClient and sends a local broadcast with a PROMO_CODE_LICENSE
 * long. The value is -1 when the client was not called, and the SENDER extra is this class's log
 * tag. Intents with any other action are ignored.
 */
package com.norlelor.mycurrency.model.sync;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.license.PromoCodeClient;
import lib.core.util.Logger;

/**
 * Handles license checks and redeeming promo codes
 */
public class LicenseSyncService extends IntentService {
    private static final String LOG_TAG = Logger.makeLogTag(LicenseSyncService.class);

    public LicenseSyncService() {
        // IntentService uses this string as its worker thread name.
        super("SyncService");
    }

    /**
     * Reads the account from extras. When it is absent, the client is not called and -1 is
     * broadcast. This result carries no SUCCESS flag.
     */
    private void handleLicenseCheck(Intent intent) {
        String licenseAccount = null;
        if (intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            licenseAccount = extras.getString("com.norlelor.mycurrency.intent.extra.PROMO_CODE_ACCOUNT");
        }

        Intent promoCodeLicense = new Intent("com.norlelor.mycurrency.intent.action.FINISHED_LICENSE_UPDATE");
        promoCodeLicense.putExtra("com.norlelor.mycurrency.intent.extra.SENDER", LOG_TAG);

        long license = -1;
        if (licenseAccount != null) {
            PromoCodeClient promoCodeAPI = new PromoCodeClient(this);
            license = promoCodeAPI.checkLicense(licenseAccount);
        }
        promoCodeLicense.putExtra("com.norlelor.mycurrency.intent.extra.PROMO_CODE_LICENSE", license);

        LocalBroadcastManager.getInstance(this).sendBroadcast(promoCodeLicense);
    }

    private void handleRedeemPromoCode(Intent intent) {
        Bundle extras = intent.getExtras();
        Intent promoCodeFinished = new Intent("com.norlelor.mycurrency.intent.action.FINISHED_REDEEM_PROMO_CODE");

        promoCodeFinished.putExtra("com.norlelor.mycurrency.intent.extra.SENDER", LOG_TAG);

        long license = -1;
        // A redeem is attempted only when a PROMO_CODE key exists. The account extra is passed
        // along even if it is null.
        if (extras != null && !extras.isEmpty() && extras.containsKey("com.norlelor.mycurrency.intent.extra.PROMO_CODE")) {
            PromoCodeClient promoCodeAPI = new PromoCodeClient(this);

            license = promoCodeAPI.redeemPromoCode(extras.getString("com.norlelor.mycurrency.intent.extra.PROMO_CODE"),
                    extras.getString("com.norlelor.mycurrency.intent.extra.PROMO_CODE_ACCOUNT"));

            // SUCCESS is true whenever a code was present, whatever redeemPromoCode returns, so
            // receivers must read the license value for the outcome.
            promoCodeFinished.putExtra("com.norlelor.mycurrency.intent.extra.SUCCESS", true);
        } else {
            promoCodeFinished.putExtra("com.norlelor.mycurrency.intent.extra.SUCCESS", false);
            promoCodeFinished.putExtra("com.norlelor.mycurrency.intent.extra.LOCALIZED_ERROR_MSG", "No code was entered!");
        }

        promoCodeFinished.putExtra("com.norlelor.mycurrency.intent.extra.PROMO_CODE_LICENSE", license);
        LocalBroadcastManager.getInstance(this).sendBroadcast(promoCodeFinished);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Both handlers run on the worker thread and finish with a broadcast.
        if ("com.norlelor.mycurrency.intent.action.REDEEM_PROMO_CODE".equals(intent.getAction())) {
            handleRedeemPromoCode(intent);
        } else if ("com.norlelor.mycurrency.intent.action.START_LICENSE_CHECK".equals(intent.getAction())) {
            handleLicenseCheck(intent);
        }
    }
}
