package com.teltavio.calendar.gui;

/** Marker interface. */
public interface DayMarker {
}
