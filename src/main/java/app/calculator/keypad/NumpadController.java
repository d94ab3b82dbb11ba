/*
 * Drives a custom numeric keypad bound to an EditText. Each button click becomes a synthetic key
 * event dispatched to the field, and onKey, registered on that same field, interprets those events
 * to edit the text or drive a Calculator. The enter key's tag switches between "enter" (commit the
 * value and drop focus) and "equals" (evaluate the pending operation), and applyOperator sets
 * "equals". activeOperatorView records the highlighted operator button and is reset on clear, on
 * equals and on focus loss. Focus changes slide the keypad in or out, and losing focus restores
 * the field from its Double tag, then notifies the ResetListener.
 */
package app.calculator.keypad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Vibrator;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.calculator.keypad.Calculator.Operator;

import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.common.DecimalKeyListener;
import com.norlelor.preferences.AppPreferences;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;

public class NumpadController implements View.OnClickListener, View.OnKeyListener, View.OnLongClickListener, View.OnFocusChangeListener {

    @SuppressWarnings("FieldCanBeLocal")
    private final VectorDrawableCompat equalsIcon;
    @SuppressWarnings("FieldCanBeLocal")
    private final VectorDrawableCompat enterIcon;

    /**
     * Comes from the default locale, as does numberFormat, so a separator typed through the keypad
     * parses back into a number.
     */
    private final String decimalSeparator;
    private final Animation showAnimation;
    private final Animation hideAnimation;
    private final View numpadView;
    /**
     * Package-private so KeyRepeater can dispatch delete events to it and read the vibration
     * settings.
     */
    final EditText inputField;
    private final Calculator calculator;
    /**
     * Used both to parse the typed text and to format results, with fraction digits fixed to the
     * precision preference; with precision 2 in an English locale, 1.0 is shown as "1.00".
     */
    private final NumberFormat numberFormat;
    final Vibrator vibrator;
    boolean vibrateOnKeypress;
    /**
     * Optional, so onFocusChange checks it for null before calling it.
     */
    private ResetListener resetListener;
    /**
     * Null while no operator is pending; otherwise the button of the pending operator. Its
     * selected state is turned off while an operand is typed and turned back on when that operand
     * is deleted again.
     */
    private TextView activeOperatorView;

    public NumpadController(EditText inputField, View numpadView) {
        Context context = numpadView.getContext();
        AppPreferences preferences = new AppPreferences(context.getApplicationContext());

        equalsIcon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_equals_white_24dp, null);
        enterIcon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_keyboard_return_white_24dp, null);

        calculator = new Calculator();
        numberFormat = NumberFormat.getNumberInstance();

        // set number of digits to keep after decimal point
        int decimalDigits = Integer.parseInt(preferences.getString(R.string.prefs_precision,R.string.prefs_precision_default));
        numberFormat.setMinimumFractionDigits(decimalDigits);
        numberFormat.setMaximumFractionDigits(decimalDigits);

        this.inputField = inputField;
        // TYPE_NULL keeps the system keyboard from opening, so input comes only from the keypad's
        // dispatched events.
        this.inputField.setInputType(InputType.TYPE_NULL); // for no default keyboard
        this.inputField.setKeyListener(new DecimalKeyListener());
        // The tag holds the last committed value as a Double; onFocusChange falls back to it when
        // focus is lost, so it starts at 1.0.
        this.inputField.setTag(1.0);
        this.inputField.setHint(numberFormat.format(1.0));

        this.numpadView = numpadView;


        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // set keypress vibration
        vibrateOnKeypress = preferences.getBoolean(R.string.prefs_keypress_vibration, R.bool.prefs_keypress_vibration_default);

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        decimalSeparator = String.valueOf(symbols.getDecimalSeparator());

        // Make sure all event handlers are from the numpad
        final AppCompatImageView enterKey = this.numpadView.findViewById(R.id.numpad_btn_enter);
        enterKey.setOnClickListener(this);
        // onKey reads this tag to decide whether enter commits the value or evaluates the pending
        // operation.
        enterKey.setTag("enter");
        this.numpadView.findViewById(R.id.numpad_btn_0).setOnClickListener(this);
        this.numpadView.findViewById(R.id.numpad_btn_1).setOnClickListener(this);
        this.numpadView.findViewById(R.id.numpad_btn_2).setOnClickListener(this);
        this.numpadView.findViewById(R.id.numpad_btn_3).setOnClickListener(this);
        this.numpadView.findViewById(R.id.numpad_btn_4).setOnClickListener(this);
        this.numpadView.findViewById(R.id.numpad_btn_5).setOnClickListener(this);
        this.numpadView.findViewById(R.id.numpad_btn_6).setOnClickListener(this);
        this.numpadView.findViewById(R.id.numpad_btn_7).setOnClickListener(this);
        this.numpadView.findViewById(R.id.numpad_btn_8).setOnClickListener(this);
        this.numpadView.findViewById(R.id.numpad_btn_9).setOnClickListener(this);
        this.numpadView.findViewById(R.id.numpad_btn_decimal).setOnClickListener(this);
        this.numpadView.findViewById(R.id.numpad_btn_add).setOnClickListener(this);
        this.numpadView.findViewById(R.id.numpad_btn_subtract).setOnClickListener(this);
        this.numpadView.findViewById(R.id.numpad_btn_multiply).setOnClickListener(this);
        this.numpadView.findViewById(R.id.numpad_btn_devide).setOnClickListener(this);
        this.numpadView.findViewById(R.id.numpad_btn_allclear).setOnClickListener(this);
        // set custom decimal separator
        ((TextView) this.numpadView.findViewById(R.id.numpad_btn_decimal)).setText(decimalSeparator);

        this.numpadView.findViewById(R.id.numpad_btn_del).setOnClickListener(this);
        // A long press on delete starts a KeyRepeater through onLongClick, in addition to the
        // single delete done on click.
        this.numpadView.findViewById(R.id.numpad_btn_del).setOnLongClickListener(this);

        // The keypad starts hidden and is shown only when the field gains focus.
        if (numpadView.getVisibility() != View.GONE) {
            this.numpadView.setVisibility(View.GONE);
        }

        Activity act = (Activity) this.numpadView.getContext();
        // The cast requires the keypad's context to be an Activity; the window is told to keep the
        // system keyboard hidden.
        act.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.inputField.setOnKeyListener(this);

        // Construct an animation
        Point size = new Point();
        act = (Activity) context;
        act.getWindowManager().getDefaultDisplay().getSize(size);
        //noinspection SuspiciousNameCombination
        float displayHeight = size.y;
        int[] screenPos = new int[2];
        // The keypad's screen y position is read once here and fixed into both animations below.
        this.numpadView.getLocationOnScreen(screenPos);

        // Slides the keypad up from the bottom of the display to its own screen position over 300
        // ms.
        showAnimation = new TranslateAnimation(0, 0, displayHeight, screenPos[1]);
        showAnimation.setDuration(300);
        showAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        // The reverse path, from the keypad's position down to the display height.
        hideAnimation = new TranslateAnimation(0, 0, screenPos[1], displayHeight);
        hideAnimation.setDuration(300);
        hideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        // Registered last because onFocusChange uses the animations built just above.
        this.inputField.setOnFocusChangeListener(this);
    }

    /**
     * Maps an operator to its button, stores that button as activeOperatorView and marks it
     * selected; applyOperator calls it only with the four arithmetic operators.
     */
    private void highlightOperator(Operator operator) {

        switch (operator) {
            case ADDITION:
                activeOperatorView = numpadView.findViewById(R.id.numpad_btn_add);
                break;

            case SUBTRACTION:
                activeOperatorView = numpadView.findViewById(R.id.numpad_btn_subtract);
                break;

            case MULTIPLICATION:
                activeOperatorView = numpadView.findViewById(R.id.numpad_btn_multiply);
                break;

            case DIVISION:
                activeOperatorView = numpadView.findViewById(R.id.numpad_btn_devide);
                break;
        }

        activeOperatorView.setSelected(true);
    }

    /**
     * Records a pending operator; it does nothing when there is neither a stored operand nor typed
     * text. When an operand is stored, an operator is pending and text is present, it first
     * evaluates the pending operation: with 5 stored, + pending and "3" typed, pressing × makes
     * evaluate pop 5 and return 8, which is pushed and displayed before × becomes the pending
     * operator.
     */
    private void applyOperator(Operator op, EditText editText) {
        Double doubleValue;

        // Make sure that the operator can be applied, either we have an operand previously entered
        // or there is valid input in the editview textbox
        if (calculator.hasOperands() ||
                !"".equalsIgnoreCase(editText.getText().toString())) {

            // If we are changing the operator select take that into consideration
            if (calculator.hasOperands() && calculator.getOperator() != Operator.NONE && editText.getText().toString().length() > 0) {
                // Text the format cannot parse falls back to 0 for + and − and to 1 for × and ÷;
                // these leave the left value unchanged, so 5 × (unparseable) gives 5.
                try {
                    doubleValue = numberFormat.parse(editText.getText().toString()).doubleValue();
                } catch (ParseException pe) {
                    doubleValue = calculator.getOperator() == Operator.ADDITION || calculator.getOperator() == Operator.SUBTRACTION ? 0d : 1d;
                }
                doubleValue = calculator.evaluate(doubleValue);
                // evaluate popped the left operand and reset the operator to NONE, so the result
                // must be pushed back to serve as the next left operand.
                calculator.pushOperand(doubleValue); // save evaluation result for next evaluation

                editText.setText(numberFormat.format(doubleValue)); // for display

                // reset display operator active truth
                activeOperatorView.setSelected(false);
                // Clearing activeOperatorView sends the recursive call into the branch that reads
                // the displayed result from the field; the operator is now NONE, so the recursion
                // does not evaluate again.
                activeOperatorView = null;

                // Fall through, i.e. continue another evaluation
                // with the current selected operator
                applyOperator(op, editText);
            }

            // Change enter key to equals key
            AppCompatImageView enterKey = numpadView.findViewById(R.id.numpad_btn_enter);
            // From now on the enter key evaluates instead of committing, until equals, clear or
            // focus loss restores it.
            enterKey.setImageDrawable(equalsIcon);
            enterKey.setTag("equals");

            // if no operator is active yet, take the operand from the text field (falling back to 0 for addition
            // and subtraction, 1 otherwise) and start a new input
            if (activeOperatorView == null) {
                try {
                    doubleValue = numberFormat.parse(editText.getText().toString()).doubleValue();
                } catch (ParseException pe) {
                    doubleValue = op == Operator.ADDITION || op == Operator.SUBTRACTION ? 0d : 1d;
                }
                // The text is cleared after pushing, so the field is empty for the right operand;
                // if an operator was already active, the else branch only swaps the operator,
                // keeping the stored operand.
                calculator.pushOperand(doubleValue);
                editText.setText(""); // clear textview to start a new input
            } else {
                // reset display operator active truth
                activeOperatorView.setSelected(false);
            }

            // note down the current selected operator
            calculator.setOperator(op);

            // Display active operation truth
            highlightOperator(op);
        }
    }

    /**
     * The listener runs at the end of each focus-loss reset.
     */
    public void setResetListener(ResetListener resetListener) {
        this.resetListener = resetListener;
    }

    /**
     * Overrides the preference value read in the constructor.
     */
    public void setVibrateOnKeypress(boolean vibrateOnKeypress) {
        this.vibrateOnKeypress = vibrateOnKeypress;
    }

    public interface ResetListener {
        void onReset();
    }

    @Override
    public void onClick(View view) {
        // Maps each keypad button to a key code and sends it as ACTION_UP only. An unrecognised id
        // yields KEYCODE_UNKNOWN, which onKey leaves unhandled.
        int id = view.getId();
        KeyEvent keyEvent;

        if (id == R.id.numpad_btn_0) {
            keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0);
        } else if (id == R.id.numpad_btn_1) {
            keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1);
        } else if (id == R.id.numpad_btn_2) {
            keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_2);
        } else if (id == R.id.numpad_btn_3) {
            keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3);
        } else if (id == R.id.numpad_btn_4) {
            keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_4);
        } else if (id == R.id.numpad_btn_5) {
            keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5);
        } else if (id == R.id.numpad_btn_6) {
            keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_6);
        } else if (id == R.id.numpad_btn_7) {
            keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_7);
        } else if (id == R.id.numpad_btn_8) {
            keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_8);
        } else if (id == R.id.numpad_btn_9) {
            keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_9);
        } else if (id == R.id.numpad_btn_decimal) {
            // The decimal button always sends KEYCODE_COMMA; onKey appends the locale separator
            // rather than a comma.
            keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_COMMA);
        } else if (id == R.id.numpad_btn_del) {
            keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
        } else if (id == R.id.numpad_btn_enter) {
            keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
        } else if (id == R.id.numpad_btn_add) {
            keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PLUS);
        } else if (id == R.id.numpad_btn_subtract) {
            keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MINUS);
        } else if (id == R.id.numpad_btn_multiply) {
            keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_STAR);
        } else if (id == R.id.numpad_btn_devide) {
            keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SLASH);
        }else if (id == R.id.numpad_btn_allclear) {
            keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CLEAR);
        } else {
            keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_UNKNOWN);
        }

        if (vibrateOnKeypress) {
            vibrator.vibrate(35);
        }

        // Dispatching through the field reaches the onKey listener registered in the constructor,
        // so clicks and hardware keys share one code path.
        inputField.dispatchKeyEvent(keyEvent);
    }

    @Override
    public void onFocusChange(View editText, boolean hasFocus) {
        // On gaining focus the text is cleared so a fresh value is typed, and the precision
        // preference is read again so a changed setting takes effect.
        if (hasFocus) {
            ((EditText) editText).setText("");
            numpadView.setVisibility(View.VISIBLE);
            numpadView.startAnimation(showAnimation);

            // reload precision in case it was changed
            AppPreferences preferences = new AppPreferences(numpadView.getContext());
            int decimalDigits = Integer.parseInt(preferences.getString(R.string.prefs_precision,R.string.prefs_precision_default));
            numberFormat.setMinimumFractionDigits(decimalDigits);
            numberFormat.setMaximumFractionDigits(decimalDigits);
        } else {
            // On losing focus the keypad is hidden, the enter key is reset and the pending
            // calculation is discarded.
            numpadView.startAnimation(hideAnimation);
            numpadView.setVisibility(View.GONE);

            // Reset enter key image to represent the entering of a number
            AppCompatImageView enterKey = numpadView.findViewById(R.id.numpad_btn_enter);
            enterKey.setImageDrawable(enterIcon);
            enterKey.setTag("enter");

            if (activeOperatorView != null) {
                // Set operator label to non-highlighted option
                activeOperatorView.setSelected(false);
                activeOperatorView = null;
            }

            // Any value typed but not committed is dropped: the field is rewritten below from its
            // tag, which holds the last value committed by enter or produced by equals.
            calculator.clear();

            // fall back to 1.0 when no value has been stored; else use previous input data
            if (inputField.getTag() == null) {
                // Covers a tag cleared elsewhere, so the Double cast and formatting below always
                // receive a value.
                inputField.setTag(1.0);
            }
            Double doubleValue = (Double) inputField.getTag();
            inputField.setText(numberFormat.format(doubleValue));

            // Execute listener if available
            if (resetListener != null) {
                // Called after the field has been restored, so the listener sees the final
                // formatted value.
                resetListener.onReset();
            }
        }
    }

    @Override
    public boolean onKey(View editView, int keyCode, KeyEvent event) {
        EditText editText = (EditText) editView;
        // if keyCode is the "ENTER" key
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // Check which mode we are using
            AppCompatImageView enterKey = numpadView.findViewById(R.id.numpad_btn_enter);

            // If we are using the "ENTER" mode
            if ("enter".equalsIgnoreCase(enterKey.getTag().toString())) {

                // In enter mode an empty or unparseable field commits 1.
                Double doubleValue = 1d;
                try {
                    doubleValue = numberFormat.parse(inputField.getText().toString()).doubleValue();
                } catch (ParseException pe) {
                    // keep the default of 1
                }

                // set data for input field
                inputField.setTag(doubleValue);
                inputField.setText(numberFormat.format(doubleValue));

                // Clearing focus triggers onFocusChange with hasFocus false, which hides the
                // keypad and rewrites the text from the tag just set.
                editText.clearFocus();

                calculator.clear();
                return true;
            } else if ("equals".equalsIgnoreCase(enterKey.getTag().toString())) {
                // Then display the result of the calculation to user
                Double operand = 1d;
                try {
                    // Same identity fallback as in applyOperator, so 6 ÷ (empty) gives 6.
                    operand = numberFormat.parse(editText.getText().toString()).doubleValue();
                } catch (ParseException pe) {
                    operand = calculator.getOperator() == Operator.ADDITION || calculator.getOperator() == Operator.SUBTRACTION ? 0d : 1d;
                }

                // perform calculation
                operand = calculator.evaluate(operand);
                editText.setText(numberFormat.format(operand));
                // Storing the result in the tag keeps it when focus is later lost, and the enter
                // key goes back to committing mode.
                editText.setTag(operand);

                // Reset enter key back to default image and tag
                enterKey.setImageDrawable(enterIcon);
                enterKey.setTag("enter");

                // Then reset active operation truth
                if (activeOperatorView != null) {
                    activeOperatorView.setSelected(false);
                    activeOperatorView = null;
                }
                return true;
            }
        }

        switch (keyCode) {
                case KeyEvent.KEYCODE_CLEAR:
                    // Clear empties the field, discards stored operands and the operator, and
                    // resets the highlight and the enter key, but leaves the committed tag
                    // unchanged.
                    editText.setText("");
                    calculator.clear();

                    if (activeOperatorView != null) {
                        activeOperatorView.setSelected(false);
                        activeOperatorView = null;
                    }

                    // Reset enter key image to represent the entering of a number
                    AppCompatImageView enterKey = numpadView.findViewById(R.id.numpad_btn_enter);
                    enterKey.setImageDrawable(enterIcon);
                    enterKey.setTag("enter");
                    return true;
                case KeyEvent.KEYCODE_COMMA:
                    // Typing the first character after choosing an operator drops the operator's
                    // highlight.
                    if (this.activeOperatorView != null && editText.length() == 0) {
                        activeOperatorView.setSelected(false); // now that a value has been typed for quantity
                    }
                    editText.append(decimalSeparator);
                    return true;
                case KeyEvent.KEYCODE_DEL:
                    // The text is rebuilt by clearing the field and appending the shortened
                    // string; an empty field is left unchanged.
                    StringBuilder refined = new StringBuilder(editText.getText().toString());
                    if (refined.length() < 1) {
                        return true;
                    }

                    editText.setText("");
                    refined.deleteCharAt(refined.length() - 1);

                    if (activeOperatorView != null && refined.length() == 0) {   // operand removed, highlight the operator again
                        activeOperatorView.setSelected(true);
                    }

                    editText.append(refined.toString());
                    return true;
                // Each operator key delegates to applyOperator, which may first evaluate a pending
                // operation.
                case KeyEvent.KEYCODE_PLUS:
                    // Perform operation
                    applyOperator(Operator.ADDITION, editText);

                    return true;
                case KeyEvent.KEYCODE_MINUS:
                    // Perform operation
                    applyOperator(Operator.SUBTRACTION, editText);

                    return true;
                case KeyEvent.KEYCODE_SLASH:
                    // Perform operation
                    applyOperator(Operator.DIVISION, editText);

                    return true;
                case KeyEvent.KEYCODE_STAR:
                    // Perform operation
                    applyOperator(Operator.MULTIPLICATION, editText);

                    return true;
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                    // Digits also drop the operator highlight on the first character, and
                    // getDisplayLabel turns the key code into its character, so KEYCODE_7 appends
                    // "7".
                    if (this.activeOperatorView != null && editText.length() == 0) {
                        activeOperatorView.setSelected(false); // now that a value has been typed for quantity
                    }
                    // append the digit shown on the key
                    editText.append(String.valueOf(event.getDisplayLabel()));
                    return true;
            }
        // Keys not listed above are left to the field's default handling.
        return false;
    }

    @Override
    public boolean onLongClick(View view) {
        // The Handler runs on the calling thread's looper; KeyRepeater is posted at once and keeps
        // deleting while the view stays pressed. Returning true consumes the long click, so
        // releasing the key does not also fire onClick.
        final Handler handler = new Handler();
        handler.post(new KeyRepeater(this, view, handler));
        return true;
    }
}
