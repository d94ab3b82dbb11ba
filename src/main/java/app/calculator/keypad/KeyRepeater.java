/*
 * Repeats backspace while a key is held: each run sends a delete key event to the owner's input
 * field, vibrates if enabled, and reposts itself on the same handler.
 */
package app.calculator.keypad;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

/**
 * Repeatedly dispatches a delete key event to the input field while the view stays pressed.
 */
class KeyRepeater implements Runnable {
    private final Handler handler;
    private final NumpadController owner;
    private final View view;

    KeyRepeater(NumpadController owner, View view, Handler handler) {
        this.owner = owner;
        this.view = view;
        this.handler = handler;
    }

    @Override
    public void run() {
        if (view.isPressed()) {
            final int vibrationMillis = 35;
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
            owner.inputField.dispatchKeyEvent(keyEvent);
            if (owner.vibrateOnKeypress) {
                owner.vibrator.vibrate(vibrationMillis);
            }

            // Reposting only inside the pressed check is what stops the loop: the first run after
            // release does nothing and schedules nothing.
            handler.postDelayed(this, 250);
        }
    }
}
