/*
 * Drives the action-mode menu that changes the month layout and the first day of the week.
 * Creating the mode inflates on_change_layout and checks the item whose position equals
 * Current.firstDayOfWeek. A click either flips the layout through the activity and stores it, or
 * makes one weekday the first day, saves it and checks that item. Both paths then hand the new
 * value to the static monthWidget, notify its adapter and refresh it. Ending the mode clears
 * activity.actionMode.
 */
package com.teltavio.calendar;

import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;
import androidx.preference.PreferenceManager;

import com.teltavio.calendar.corelib.Current;

import java.util.Calendar;

public final class CalendarLayoutMenuCallback implements ActionMode.Callback {

    private final MainActivity activity;

    public CalendarLayoutMenuCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the menu was not changed on prepare.
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();

        // Inflate the menu on the action bar.
        inflater.inflate(R.menu.on_change_layout, menu);

        // The item is chosen by position, so the Calendar constant in Current.firstDayOfWeek must
        // match the item order. SUNDAY is 1 and SATURDAY is 7, so a Monday start (2) checks the
        // third item.
        menu.getItem(Current.firstDayOfWeek).setChecked(true);

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Drops the activity's reference to the finished mode.
        activity.actionMode = null;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
        int menuId = menuItem.getItemId();
        if (menuId == R.id.menu_change_calendar_layout) {

            // The layout is read back from Current.horizontalCalendarLayout after
            // changeCalendarLayout returns, so this call must come before the save and the widget
            // update.
            activity.changeCalendarLayout();

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("calendar_layout_horizontal", Current.horizontalCalendarLayout);
            // commit writes synchronously, and its success value is not checked.
            editor.commit();

            MainActivity.monthWidget.setCalendarLayout(Current.horizontalCalendarLayout);
            // The widget gets the setting first, then its adapter is notified and its drawable
            // state refreshed; every weekday branch uses the same order.
            MainActivity.monthWidget.notifyAdapterDataChanged();
            MainActivity.monthWidget.refreshDrawableState();

            return true;

        } else if (menuId == R.id.menu_set_sunday) {
            // Each weekday branch runs the same steps with its own Calendar constant: set
            // Current.firstDayOfWeek, persist it with saveFirstDayOfWeek, pass it to the widget,
            // then check the clicked item and consume the click.
            Current.firstDayOfWeek = Calendar.SUNDAY;
            MainActivity.saveFirstDayOfWeek(activity, PreferenceManager.getDefaultSharedPreferences(activity), Current.firstDayOfWeek);
            MainActivity.monthWidget.setFirstDayOfWeek(Current.firstDayOfWeek);
            MainActivity.monthWidget.notifyAdapterDataChanged();
            MainActivity.monthWidget.refreshDrawableState();

            // Marks the clicked weekday as chosen in the open menu.
            menuItem.setChecked(true);

            return true;

        } else if (menuId == R.id.menu_set_monday) {
            Current.firstDayOfWeek = Calendar.MONDAY;
            MainActivity.saveFirstDayOfWeek(activity, PreferenceManager.getDefaultSharedPreferences(activity), Current.firstDayOfWeek);
            MainActivity.monthWidget.setFirstDayOfWeek(Current.firstDayOfWeek);
            MainActivity.monthWidget.notifyAdapterDataChanged();
            MainActivity.monthWidget.refreshDrawableState();

            menuItem.setChecked(true);

            return true;

        } else if (menuId == R.id.menu_set_tuesday) {
            Current.firstDayOfWeek = Calendar.TUESDAY;
            MainActivity.saveFirstDayOfWeek(activity, PreferenceManager.getDefaultSharedPreferences(activity), Current.firstDayOfWeek);
            MainActivity.monthWidget.setFirstDayOfWeek(Current.firstDayOfWeek);
            MainActivity.monthWidget.notifyAdapterDataChanged();
            MainActivity.monthWidget.refreshDrawableState();

            menuItem.setChecked(true);

            return true;

        } else if (menuId == R.id.menu_set_wednesday) {
            Current.firstDayOfWeek = Calendar.WEDNESDAY;
            MainActivity.saveFirstDayOfWeek(activity, PreferenceManager.getDefaultSharedPreferences(activity), Current.firstDayOfWeek);
            MainActivity.monthWidget.setFirstDayOfWeek(Current.firstDayOfWeek);
            MainActivity.monthWidget.notifyAdapterDataChanged();
            MainActivity.monthWidget.refreshDrawableState();

            menuItem.setChecked(true);

            return true;

        } else if (menuId == R.id.menu_set_thursday) {
            Current.firstDayOfWeek = Calendar.THURSDAY;
            MainActivity.saveFirstDayOfWeek(activity, PreferenceManager.getDefaultSharedPreferences(activity), Current.firstDayOfWeek);
            MainActivity.monthWidget.setFirstDayOfWeek(Current.firstDayOfWeek);
            MainActivity.monthWidget.notifyAdapterDataChanged();
            MainActivity.monthWidget.refreshDrawableState();

            menuItem.setChecked(true);

            return true;

        } else if (menuId == R.id.menu_set_friday) {
            Current.firstDayOfWeek = Calendar.FRIDAY;
            MainActivity.saveFirstDayOfWeek(activity, PreferenceManager.getDefaultSharedPreferences(activity), Current.firstDayOfWeek);
            MainActivity.monthWidget.setFirstDayOfWeek(Current.firstDayOfWeek);
            MainActivity.monthWidget.notifyAdapterDataChanged();
            MainActivity.monthWidget.refreshDrawableState();

            menuItem.setChecked(true);

            return true;

        } else if (menuId == R.id.menu_set_saturday) {
            Current.firstDayOfWeek = Calendar.SATURDAY;
            MainActivity.saveFirstDayOfWeek(activity, PreferenceManager.getDefaultSharedPreferences(activity), Current.firstDayOfWeek);
            MainActivity.monthWidget.setFirstDayOfWeek(Current.firstDayOfWeek);
            MainActivity.monthWidget.notifyAdapterDataChanged();
            MainActivity.monthWidget.refreshDrawableState();

            menuItem.setChecked(true);

            return true;
        }

        // Items not matched above return false, which leaves the click unconsumed.
        return false;
    }
}
