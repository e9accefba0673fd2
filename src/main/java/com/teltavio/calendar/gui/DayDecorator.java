package com.teltavio.calendar.gui;

import androidx.annotation.NonNull;

/** Pairs a {@link DayCellListener} filter with the {@link DayDecoration} applied to the days it accepts. */
public final class DayDecorator {
    public final DayCellListener filter;
    public final DayDecoration decoration;

    /**
     * MonthView applies decoration to every cell whose date filter.shouldDecorate accepts, in list
     * order.
     */
    public DayDecorator(@NonNull DayCellListener filter, @NonNull DayDecoration decoration) {
        this.filter = filter;
        this.decoration = decoration;
    }
}
