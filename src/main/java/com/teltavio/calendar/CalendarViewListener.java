package com.teltavio.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.teltavio.calendar.corelib.CalendarUtils;
import com.teltavio.calendar.corelib.Current;
import com.teltavio.calendar.corelib.LunarCalendar;
import com.teltavio.calendar.gui.MonthView;
import com.teltavio.calendar.myevents.AddFromMainActivity;
import com.mhuss.AstroLib.AstroDate;

import java.time.LocalDate;

/**
 * Month view callbacks: a tap on a day cell opens the day page of that date, a long press opens
 * the screen that adds an event on that date.
 */
public final class CalendarViewListener implements MonthView.MonthViewCallbacks {

    private final MainActivity activity;

    public CalendarViewListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Switches to day view and moves the day pager to the date, keeping the current lunar
     * calendar. dirtyFlag makes the restart move the day widget to the date.
     */
    public void onDateClick(LocalDate date) {
        MainActivity.monthViewEnabled = false;
        // A date of another Gaurabda year (isInRange also leaves out the year's last Purnima)
        // rebuilds the lunar calendar around the date, as a selected date does; the new day pager
        // opens at the date itself, so dirtyFlag stays clear.
        if (!LunarCalendar.isInRange(date.getDayOfMonth(), date.getMonthValue(), date.getYear())) {
            MainActivity.setSelectedDateAndRestart(activity.getApplicationContext(), date.getDayOfMonth(), date.getMonthValue(), date.getYear());
            return;
        }
        MainActivity.dirtyFlag = true;
        MainActivity.restartPagerInCurrentGaurabdaForDate(activity.getApplicationContext(),
                date.getDayOfMonth(), date.getMonthValue(), date.getYear(), 12, 0, true);
    }

    /**
     * The date becomes the selected date, which the add screen starts with. As on the day page, a
     * date in an adhika masa shows a warning and the flag is passed on to the add screen. The new
     * event's key comes back through newEventLauncher, and onResume shows the event.
     */
    public void onAdhikaClickOrAddEvent(Context context, LocalDate date) {
        Current.adLocalSelectedGRAY = new AstroDate(date.getDayOfMonth(), date.getMonthValue(), date.getYear());

        boolean eventIsInAdhikaMasa = false;
        if (CalendarUtils.isInAdhikaMasa(date)) {
            Toast toast = Toast.makeText(context, activity.getResources().getString(R.string.message_adhika_not_supported), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            eventIsInAdhikaMasa = true;
        }

        Intent intent = new Intent(activity, AddFromMainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("eventIsInAdhikaMasa", eventIsInAdhikaMasa);
        intent.putExtras(bundle);
        activity.newEventLauncher.launch(intent);
        MainActivity.newEventActivityRunning = true;
    }
}
