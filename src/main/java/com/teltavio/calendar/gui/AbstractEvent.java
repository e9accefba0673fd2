/*
 * Declares the contract shared by calendar events. It has abstract accessors for the date parts,
 * name, description, visibility and solar date, plus calculation hooks that subclasses implement.
 * On top of the year, month and day held in CoreEvent, it adds four extended properties, duration,
 * offset, fraction and period. Each of these starts at its matching VEvent undefined constant.
 */
package com.teltavio.calendar.gui;

import java.time.LocalDate;
import java.util.ArrayList;

/**
 * AbstractEvent is an abstract class that declares the common interface of the calendar events.
 */
public abstract class AbstractEvent extends CoreEvent {
    // FIELDS ===========================================================================================
    public int duration = VEvent.DURATION_UNDEFINED;
    /**
     * Like duration, each of these keeps its VEvent undefined constant until a subclass assigns
     * it.
     */
    public int offset = VEvent.OFFSET_UNDEFINED;
    public int fraction = VEvent.FRACTION_UNDEFINED;
    public int period = VEvent.PERIOD_UNDEFINED;

    // STRUCT METHODS ===========================================================================================
    public abstract void addLunarToVisible2dArray();

    // SETTER METHODS ===========================================================================================
    public abstract void setInVisible();

    public abstract void setVisible();

    /**
     * CoreEvent stores the month and day as bytes, so implementations that narrow these int
     * arguments must keep them within byte range.
     */
    public abstract void setM(int month);

    public abstract void setD(int day);

    public abstract void setPeriod(int period);

    public abstract void setSolarDate(LocalDate solarDate);

    public abstract void setName(String name);

    public abstract void setDesc(String desc);

    public abstract void setY(int year);

    /**
     * The arguments come in the same order as the fields declared above: duration, offset,
     * fraction, period.
     */
    public abstract void setExtendedProperties(int duration, int offset, int fraction, int period);

    // GETTER METHODS ===========================================================================================
    public abstract boolean isEmptySolarDate();

    public abstract String getDesc();

    public abstract boolean isVisible();

    public abstract int getPeriod();

    public abstract LocalDate getSolarDate();

    public abstract byte getKey();

    public abstract String getName();

    // CALCULATION METHODS ===========================================================================================
    public abstract void fillLocalDateArrayForMyEvents();

    // PROPERTY METHODS ===========================================================================================
    public abstract int getDuration();

    public abstract int getOffset();

    public abstract int getFraction();

    /**
     * Get the Geo Index for the VEvent
     *
     * @return actual geo index
     */
    public abstract int getGeo_idx();

    /**
     * Get the Geo Daylight Savings Time for VEvent
     *
     * @return daylight savings time
     */
    public abstract int getGeo_dst();

    public abstract int getD();

    public abstract int getM();

    public abstract int getY();

    public abstract boolean isVISIBLEinGaurabda(int year);

    public abstract boolean calculateVisibilityInGaurabda(int year);

    public abstract boolean lunar();

    /**
     * This holds the list of solar dates, as opposed to the single date from getSolarDate.
     */
    public abstract ArrayList<LocalDate> getSolarDateArray();

}
