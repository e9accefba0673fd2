/*
 * Copies the key extra of a returned activity into the static MainActivity.newEventIndex. Only
 * RESULT_OK with data holding a key supplies a value. A cancel, another code or a missing key
 * writes -1, so the previous index is overwritten on every result.
 */
package com.teltavio.calendar;

import android.app.Activity;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class ResultKeyReader implements ActivityResultCallback<ActivityResult> {

    @Override
    public void onActivityResult(ActivityResult result) {
        int newEventIndex= -1;

        if (result.getResultCode() == Activity.RESULT_OK) {
            Log.e("MainActivity", "< onActivityResult RESULT_OK");
            
            if (result.getData() != null && result.getData().hasExtra("key")) {
                newEventIndex = result.getData().getIntExtra("key", newEventIndex);
            }

        } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
            Log.e("MainActivity", "< onActivityResult RESULT_CANCELED");
        }

        MainActivity.newEventIndex = newEventIndex;
    }
}
