/*
 * Packages the outcome of a background rates update into a local broadcast. The intent carries the
 * sender's class name and a success flag, plus an error message on failure.
 */
package com.norlelor.mycurrency.model.sync;

import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Broadcasts the result of a rates update that took place in the background.
 */
public final class RatesUpdateBroadcaster {

    /**
     * The sender is used only for its class name, so receivers can tell which callback
     * implementation finished the update.
     */
    public static void sendResult(RatesUpdateCallback sender, LocalBroadcastManager broadcastManager, boolean success, String localizedErrorMsg) {
        // constructing the intent
        Intent intent = new Intent("com.norlelor.mycurrency.intent.action.FINISHED_RATES_UPDATE");
        intent.putExtra("com.norlelor.mycurrency.intent.extra.SENDER", sender.getClass().getName());
        intent.putExtra("com.norlelor.mycurrency.intent.extra.SUCCESS", success);
        // The error extra is added only when the update failed and a message exists, so receivers
        // must treat it as possibly absent.
        if (!success && localizedErrorMsg != null) {
            intent.putExtra("com.norlelor.mycurrency.intent.extra.LOCALIZED_ERROR_MSG", localizedErrorMsg);
        }

        broadcastManager.sendBroadcast(intent);
    }

}
