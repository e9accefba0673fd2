/*
 * Only logs the outcome of a returned activity. RESULT_OK and RESULT_CANCELED are written under
 * the MainActivity tag, while the data and any other code are ignored.
 */
package com.teltavio.calendar;

import android.app.Activity;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class ResultCodeLoggerTwo implements ActivityResultCallback<ActivityResult> {

    @Override
    public void onActivityResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Log.e("MainActivity", "< onActivityResult RESULT_OK");
        } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
            Log.e("MainActivity", "< onActivityResult RESULT_CANCELED");
        }
    }
}
