/*
 * Handles the return from the first-run setup screen. On RESULT_OK the activity continues building
 * its layout. On RESULT_CANCELED it sets exitFromInstallation and leaves through the back
 * dispatcher on API 28 and up, or through finish() below that.
 */
package com.teltavio.calendar;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.teltavio.calendar.corelib.Current;

public final class FirstRunResultHandler implements ActivityResultCallback<ActivityResult> {

    private final MainActivity activity;

    public FirstRunResultHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // Both flags are cleared before the code is checked, so any result, even an unhandled
        // code, ends the first-run state.
        Current.isFirstAppRun = false;
        activity.exitFromInstallation = false;

        if (result.getResultCode() == Activity.RESULT_OK) {
            Log.e("MainActivity", "< onActivityResult RESULT_OK");
            activity.continueSetContentView();
            
        } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
            Log.e("MainActivity", "< onActivityResult RESULT_CANCELED");
            activity.exitFromInstallation = true;

            if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.P) {
                activity.getOnBackPressedDispatcher().onBackPressed();
            } else {
                activity.finish();
            }
        }
    }
}
