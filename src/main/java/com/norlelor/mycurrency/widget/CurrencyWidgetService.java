/*
 * Hands the widget list a new CurrencyRemoteViewsFactory, built from the application context and
 * the request intent carrying the widget id and amount.
 */
package com.norlelor.mycurrency.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class CurrencyWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new CurrencyRemoteViewsFactory(getApplicationContext(), intent);
    }
}
