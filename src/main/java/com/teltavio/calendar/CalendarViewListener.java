package com.teltavio.calendar;

import com.teltavio.calendar.gui.MonthView;

/**
 * Holds the activity for month view callbacks and adds no overrides of its own.
 */
public final class CalendarViewListener implements MonthView.MonthViewCallbacks {

    private final MainActivity activity;

    public CalendarViewListener(MainActivity activity) {
        this.activity = activity;
    }
}
