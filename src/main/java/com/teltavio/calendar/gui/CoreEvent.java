package com.teltavio.calendar.gui;

/**
 * CoreEvent is the lowest level base of AbstractEvent and holds the year, month and day of an event.
 */
abstract class CoreEvent {
    /**
     * Year, month and day all start at -1 before a date is assigned.
     */
    public int y = -1;
    public byte m = -1;
    public byte d = -1;

    public CoreEvent() {
    }
}
