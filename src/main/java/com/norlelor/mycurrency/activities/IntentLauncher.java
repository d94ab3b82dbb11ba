/*
 * Single-method callback that hands an Intent to whichever implementation launches it.
 */
package com.norlelor.mycurrency.activities;

import android.content.Intent;

public interface IntentLauncher {
    void launch(Intent intent);
}
