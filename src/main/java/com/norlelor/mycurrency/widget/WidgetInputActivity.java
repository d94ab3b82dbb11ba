package com.norlelor.mycurrency.widget;

/**
 * Activity to accept input of the amount for conversion
 */

public class WidgetInputActivity extends BaseWidgetInputActivity {
}
