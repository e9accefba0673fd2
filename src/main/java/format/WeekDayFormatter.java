/*
 * Contract for weekday labels, with a locale-based default built on java.util.Calendar.
 */
package format;

import java.util.Calendar;
import java.util.Locale;

/**
 * Supplies the label of a weekday for the week day header of a month page.
 */
public interface WeekDayFormatter {

    /**
     * Short weekday name in the default locale, e.g. "Mon".
     */
    WeekDayFormatter DEFAULT = new WeekDayFormatter() {
        @Override
        public CharSequence format(int dayOfWeek) {
            Calendar calendar = Calendar.getInstance();
            // Setting DAY_OF_WEEK moves a fresh calendar of the current week to that weekday. Only
            // the weekday name is read from it, so the date itself does not matter.
            calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
            return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        }
    };

    /**
     * @param dayOfWeek a Calendar DAY_OF_WEEK value, Calendar.SUNDAY (1) to Calendar.SATURDAY (7)
     * @return the label for that weekday
     */
    CharSequence format(int dayOfWeek);
}
