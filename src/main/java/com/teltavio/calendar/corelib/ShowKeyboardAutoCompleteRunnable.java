/*
 * When run, asks the activity's input method service to show the soft keyboard for the stored
 * AutoCompleteTextView; as a Runnable it can be posted and run after construction.
 */
package com.teltavio.calendar.corelib;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

public final class ShowKeyboardAutoCompleteRunnable implements Runnable {
    public final MyLocationActivity activity;
    public final AutoCompleteTextView input;

    public ShowKeyboardAutoCompleteRunnable(MyLocationActivity activity, AutoCompleteTextView input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void run() {
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE
                );
        // Flags 0 passes no show hint, and the boolean result of showSoftInput is not checked.
        imm.showSoftInput(input, 0);
    }
}
