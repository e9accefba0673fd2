/*
 * Handles a tap on a day tile by opening AddFromMainActivity. If the tile's date falls in adhika
 * masa, a centred long toast is shown first and the flag is passed in the extras, but the activity
 * is still started either way.
 */
package com.teltavio.calendar.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.teltavio.calendar.R;
import com.teltavio.calendar.corelib.CalendarUtils;
import com.teltavio.calendar.myevents.AddFromMainActivity;

public final class AddEventClickListener implements View.OnClickListener {
    public final CalendarDayView dayView;
    public final Context context;
    public AddEventClickListener(CalendarDayView dayView, Context context) {
        this.dayView = dayView;
        this.context = context;
    }
    @Override public final void onClick(View tileDay) {
        boolean eventIsInAdhikaMasa = false;
        if(CalendarUtils.isInAdhikaMasa(dayView.date)) {
            // Adhika masa is not supported, show toast text
            Toast toast = Toast.makeText(tileDay.getContext(), dayView.getResources().getString(R.string.message_adhika_not_supported), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            eventIsInAdhikaMasa = true;
        }

        android.content.Intent intent = new Intent(tileDay.getContext(), AddFromMainActivity.class);
        Bundle bundle = new Bundle();
        // This key string must match the one the started activity reads.
        bundle.putBoolean("eventIsInAdhikaMasa", eventIsInAdhikaMasa);
        intent.putExtras(bundle);

        // Only an Activity can start another for a result; with any other context an error is
        // logged and nothing opens.
        if(context instanceof Activity) {
            Activity startingActivity = (Activity) context;
            // Request code 9 comes back to this activity's onActivityResult, so it must match the
            // code checked there.
            startingActivity.startActivityForResult(intent, 9);
        } else {
            Log.e("CalendarDayView", "'context' should be an instance of Activity." );
        }
    }
}
