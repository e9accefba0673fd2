/*
 * Static holders for four event arrays that MonthWidget reads to mark day cells.
 */
package com.teltavio.calendar.gui;

public class Single {

    public  static AbstractEvent[] e1Array_;
    public  static AbstractEvent[] e2Array_;
    public  static AbstractEvent[] e3Array_;
    public  static AbstractEvent[] e4Array_;

}
