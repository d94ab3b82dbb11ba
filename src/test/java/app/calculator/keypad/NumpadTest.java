package app.calculator.keypad;

import static app.adapter.ConverterScreen.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import app.adapter.ConverterScreen;
import app.calculator.keypad.Calculator.Operator;

import com.norlelor.mycurrency.AppTestSupport;
import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.activities.MainActivity;
import com.norlelor.mycurrency.common.DecimalKeyListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Locale;

/** Amount entry on the converter's numpad, and the calculator and key filter under it. */
@RunWith(RobolectricTestRunner.class)
public class NumpadTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private EditText amount;

    @Before
    public void start() throws Exception {
        AppTestSupport.startProviders();
    }

    private void open() {
        controller = ConverterScreen.open();
        activity = controller.get();
        amount = activity.findViewById(R.id.listconvert_numberfield);
    }

    private void tapAmount() {
        long t = SystemClock.uptimeMillis();
        amount.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        amount.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private String keys(int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
        return amount.getText().toString();
    }

    @Test
    public void calculatesCommitsAndKeepsTheAmount() {
        open();
        View numpad = activity.findViewById(R.id.calc_view);
        tapAmount();
        assertEquals(View.VISIBLE, numpad.getVisibility());
        assertEquals("", amount.getText().toString());
        // a second separator is refused
        assertEquals("12.5", keys(R.id.numpad_btn_1, R.id.numpad_btn_2, R.id.numpad_btn_decimal, R.id.numpad_btn_5, R.id.numpad_btn_decimal));
        // the sum is taken when x is pressed: (12.5 + 3) x 2
        assertEquals("31.00", keys(R.id.numpad_btn_add, R.id.numpad_btn_3, R.id.numpad_btn_multiply, R.id.numpad_btn_2, R.id.numpad_btn_enter));
        assertTrue(amount.hasFocus());

        // enter commits: the field leaves, the numpad hides, the rows convert 31 USD
        assertEquals("31.00", keys(R.id.numpad_btn_enter));
        assertFalse(amount.hasFocus());
        assertEquals(View.GONE, numpad.getVisibility());
        assertTrue(rows(activity).contains("EUR 28.31"));

        // pausing stores it; the next start shows it
        controller.pause();
        open();
        assertEquals("31.00", amount.getText().toString());
        assertTrue(rows(activity).contains("EUR 28.31"));
    }

    @Test
    public void clearsDeletesAndLeavesOnBack() {
        open();
        tapAmount();
        assertEquals("", keys(R.id.numpad_btn_7, R.id.numpad_btn_allclear));
        assertEquals("1234", keys(R.id.numpad_btn_1, R.id.numpad_btn_2, R.id.numpad_btn_3, R.id.numpad_btn_4, R.id.numpad_btn_5, R.id.numpad_btn_del));
        // a long press on DEL deletes now and every 250 ms until it is released
        View del = activity.findViewById(R.id.numpad_btn_del);
        del.setPressed(true);
        del.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("12", amount.getText().toString());
        del.setPressed(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("12", amount.getText().toString());

        // back leaves the field first, showing the committed amount again
        activity.onBackPressed();
        assertFalse(amount.hasFocus());
        assertFalse(activity.isFinishing());
        assertEquals("1.00", amount.getText().toString());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void calculatorDividesByZeroAndShowsNegativeResultsAsAmounts() {
        Calculator calculator = new Calculator();
        // nothing stored: the operand comes back and the operator stays pending
        calculator.setOperator(Operator.DIVISION);
        assertEquals(7.0, calculator.evaluate(7), 0);
        calculator.pushOperand(1);
        assertEquals(Double.POSITIVE_INFINITY, calculator.evaluate(0), 0);
        calculator.pushOperand(10);
        calculator.setOperator(Operator.SUBTRACTION);
        assertEquals(5.0, calculator.evaluate(15), 0);
    }

    @Test
    public void keyFilterKeepsOneSeparatorOfTheLocale() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        DecimalKeyListener listener = new DecimalKeyListener();
        Locale.setDefault(locale);
        // {typed, field, selection start, end, what goes in}
        String[][] cases = {{",", "12", "2", "2", ","}, {",", "1,5", "3", "3", ""}, {",", "1,5", "0", "0", ""},
                {",", "1,5", "1", "2", ","}, {"1,2,3", "", "0", "0", "12,3"}, {"1.2", "", "0", "0", "12"}};
        for (String[] c : cases) {
            CharSequence in = listener.filter(c[0], 0, c[0].length(), new SpannableString(c[1]),
                    Integer.parseInt(c[2]), Integer.parseInt(c[3]));
            assertEquals(c[4], in == null ? c[0] : in.toString());
        }
    }
}
