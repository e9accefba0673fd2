/*
 * A marker interface whose only member is one shared DefaultDayFormatter instance.
 */
package format;

/**
 * Formatter for the dates of a month page; the day cells write the day of month themselves.
 */
public interface DayFormatter {
    DefaultDayFormatter instance = new DefaultDayFormatter();
}
