/*
 * Acts on an activity result for MainActivity. RESULT_OK and RESULT_CANCELED are only logged,
 * RESULT_FIRST_USER closes the screen, and other codes do nothing.
 */
package com.teltavio.calendar;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class BackOnFailureResultHandler implements ActivityResultCallback<ActivityResult> {

    private final MainActivity activity;

    public BackOnFailureResultHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {

        if (result.getResultCode() == Activity.RESULT_OK) {
            Log.e("MainActivity", "< onActivityResult RESULT_OK");
        } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
            Log.e("MainActivity", "< onActivityResult RESULT_CANCELED");
        } else if (result.getResultCode() ==  Activity.RESULT_FIRST_USER) {
            Log.e("MainActivity", "< onActivityResult RESULT_FIRST_USER");
            // From API 28 the close goes through the back dispatcher, so the activity's enabled
            // back callbacks decide what happens; older versions finish directly.
            if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.P) {
                activity.getOnBackPressedDispatcher().onBackPressed();
            } else {
                activity.finish();
            }
        }
    }
}
