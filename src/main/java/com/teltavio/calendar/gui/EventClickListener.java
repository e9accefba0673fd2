/*
 * Handles taps on the event cards built by CalendarDayView.addEventView, holding the event type,
 * the 1-based key into that type's array, a context and a fragment manager. Type 4 starts
 * ShowFromMainActivity for a result with the key as extra, which needs an Activity context; any
 * other type opens CalendarDayView.HolidayDialogFragment with key and type under the Bundle keys
 * its onCreate reads.
 */
package com.teltavio.calendar.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.teltavio.calendar.myevents.ShowFromMainActivity;

public final class EventClickListener implements View.OnClickListener
{
    public final int eventType;

    public final Context context;

    public final int eventId;

    public final FragmentManager manager;

    public EventClickListener(int eventType, Context context, int eventId, FragmentManager manager)
    {
        this.eventType = eventType;
        this.context = context;
        this.eventId = eventId;
        this.manager = manager;
    }

    @Override
    public final void onClick(View v)
    {
        if(eventType == 4)
        {
            Intent i = new Intent(context, ShowFromMainActivity.class);
            i.putExtra("key", eventId);
            i.putExtras(i);

            // A context that is not an Activity cannot start an activity for a result, so the tap
            // is only logged and nothing opens.
            if(context instanceof Activity)
            {
                ((Activity) context).startActivityForResult(i, 9);
            }
            else
            {
                Log.e("CalendarDayView", "'context' should be an instance of Activity.");
            }
        }
        else
        {
            CalendarDayView.HolidayDialogFragment holidayDialogFragment = new CalendarDayView.HolidayDialogFragment();
            Bundle args = new Bundle();
            args.putInt("NumberOfHolidayInTheArray", eventId);
            args.putInt("PriorityOfTheKey", eventType);
            holidayDialogFragment.setArguments(args);

            holidayDialogFragment
                    .show(manager, "MyDialogFragmentHolidayFullScreen");
        }
    }
}
