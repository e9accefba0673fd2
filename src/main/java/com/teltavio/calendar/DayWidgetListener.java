/*
 * Implements the day widget callbacks without overriding anything and holds only the MainActivity
 * it was given.
 */
package com.teltavio.calendar;

import com.teltavio.calendar.gui.DayWidget;

public final class DayWidgetListener implements DayWidget.DayWidgetCallbacks {

    public final MainActivity activity;

    public DayWidgetListener(MainActivity activity) {
        this.activity = activity;
    }
}
