package com.teltavio.calendar;

import android.app.Activity;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * Publishes the int "key" extra to the static MainActivity.newEventIndex. -1 means no index was
 * returned.
 */
public final class ResultKeyReader implements ActivityResultCallback<ActivityResult> {

    @Override
    public void onActivityResult(ActivityResult _return) {
        int newEventIndex= -1;

        if (_return.getResultCode() == Activity.RESULT_OK) {
            Log.e("MainActivity", "< onActivityResult RESULT_OK");
            
            if (_return.getData() != null && _return.getData().hasExtra("key")) {
                newEventIndex = _return.getData().getIntExtra("key", newEventIndex);
            }

        } else if (_return.getResultCode() == Activity.RESULT_CANCELED) {
            Log.e("MainActivity", "< onActivityResult RESULT_CANCELED");
        }

        // Written on every result, so a canceled or extra-less result resets the index to -1.
        MainActivity.newEventIndex = newEventIndex;
    }
}
