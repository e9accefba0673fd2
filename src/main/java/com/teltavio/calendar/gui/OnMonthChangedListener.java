package com.teltavio.calendar.gui;

import java.time.LocalDate;

/** Interface definition for a callback to be invoked when the displayed month changes. */
public interface OnMonthChangedListener {
    /**
     * Called upon change of the displayed month
     *
     * @param widget {@link MonthWidget} where the month has changed.
     * @param date The new month.
     * @param next flag passed along with the change
     */
    void onMonthChanged(MonthWidget widget, LocalDate date, boolean next);
}
