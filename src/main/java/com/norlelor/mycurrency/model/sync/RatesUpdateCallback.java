/*
 * Declares the hook that reports a finished rates update, with its success flag and error message.
 */
package com.norlelor.mycurrency.model.sync;

interface RatesUpdateCallback {

    void onRatesUpdated(androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager, boolean success, String errorMessage);

}
