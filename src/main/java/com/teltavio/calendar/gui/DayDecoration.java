package com.teltavio.calendar.gui;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import java.util.LinkedList;

/**
 * Decorations to be applied for a specific day inside of {@link MonthView}. Each
 * decoration can have:
 *
 * <ul>
 *   <li>A background
 *   <li>A list of spans to be used for the text
 *   <li>A flag copied to the day cell when the decoration applies
 *   <li>A dimmed flag
 * </ul>
 */
public final class DayDecoration {
    /**
     * null leaves the cell's background as set by an earlier matching decorator; MonthView keeps
     * the last non-null one.
     */
    @Nullable public Drawable background = null;
    public final LinkedList<Object> spans = new LinkedList<>();
    /**
     * MonthView copies this into the cell's isDisabled.
     */
    public boolean disabled = false;
    public boolean dimmed = false;
}
