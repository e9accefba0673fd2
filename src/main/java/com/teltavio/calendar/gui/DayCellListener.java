package com.teltavio.calendar.gui;

import java.time.LocalDate;

/**
 * Defines the basic interface for a listener to receive day-related events.
 */
public interface DayCellListener {

    /**
     * Called with the decoration of the day the user picked.
     */
    void onItemSelected(DayDecoration dayView);

    /**
     * Checks whether the day view is focused after the click.
     *
     * @param date the clicked date.
     */
    boolean isSelectable(LocalDate date);
}
