package com.teltavio.calendar.gui;

import java.time.LocalDate;

/**
 * Defines the basic interface for a listener to receive day-related events.
 */
public interface DayCellListener {

    /**
     * Fills the decoration that is applied to the days this listener accepts.
     */
    void decorate(DayDecoration decoration);

    /**
     * Checks whether the day gets this listener's decoration.
     *
     * @param date the date of a day cell.
     */
    boolean shouldDecorate(LocalDate date);
}
