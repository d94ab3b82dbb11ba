/*
 * Timer job that calls the owning fragment's refreshRates each time it runs, on the Timer's
 * thread.
 */
package app.adapter;

import java.util.TimerTask;

class RefreshTask extends TimerTask {

    final ConverterFragment owner;

    RefreshTask(ConverterFragment ownerFragment) {
        owner = ownerFragment;
    }

    @Override
    public void run() {
        owner.refreshRates();
    }
}
