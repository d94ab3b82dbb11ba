/*
 * Paid-build application class whose onCreate only runs the shared MyCurrencyApp startup.
 */
package com.norlelor.mycurrency.paid;

import com.norlelor.mycurrency.common.MyCurrencyApp;

public class MyCurrencyProApp extends MyCurrencyApp {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
