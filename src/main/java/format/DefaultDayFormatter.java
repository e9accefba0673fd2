package format;

/**
 * The formatter handed to every month page; the day cells show the day of month.
 */
public final class DefaultDayFormatter implements DayFormatter {
}
