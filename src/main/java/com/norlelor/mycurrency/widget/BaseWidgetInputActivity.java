/*
 * Builds its amount form in code, with no layout file: a decimal text field and an OK button, and
 * both the keyboard action and the button end in commitAmount. The widget id is read once in
 * onCreate and kept for commitAmount, which parses the text, updates that widget, reports
 * RESULT_OK and closes.
 */
package com.norlelor.mycurrency.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.common.DecimalKeyListener;

import java.text.NumberFormat;
import java.text.ParseException;

/**
 * The amount screen of a widget: the amount entered is handed to WidgetProvider.updateWidget as
 * "input_value" for the widget id the launching intent carries.
 */
public class BaseWidgetInputActivity extends Activity {

    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private EditText amountField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is set to cancelled first, so closing the screen by Back, or the early finish
        // below, reports a cancel.
        setResult(RESULT_CANCELED);
        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Without a widget id there is nothing to update, so the screen closes before any view
            // is built.
            finish();
            return;
        }

        amountField = new EditText(this);
        amountField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amountField.setKeyListener(new DecimalKeyListener());
        amountField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Every editor action commits, not only IME_ACTION_DONE, and returning true marks it as
        // handled.
        amountField.setOnEditorActionListener((view, actionId, event) -> {
            commitAmount();
            return true;
        });
        Button okButton = new Button(this);
        okButton.setText(R.string.ok);
        okButton.setOnClickListener(view -> commitAmount());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(amountField);
        layout.addView(okButton);
        setContentView(layout);
    }

    private void commitAmount() {
        float amount;
        try {
            // Parsing follows the default locale and stops at the first character it cannot use,
            // so "12abc" gives 12; empty text throws ParseException.
            amount = NumberFormat.getInstance().parse(amountField.getText().toString()).floatValue();
        } catch (ParseException e) {
            return; // nothing entered yet
        }
        Bundle input = new Bundle();
        input.putFloat("input_value", amount);
        WidgetProvider.updateWidget(this, AppWidgetManager.getInstance(this), appWidgetId, input);
        // RESULT_OK is set only after the widget has been updated.
        setResult(RESULT_OK);
        finish();
    }
}
