/*
 * Keeps the label array it is given and maps Calendar weekday numbers onto it by index.
 */
package format;

/**
 * Takes the weekday labels from an array that runs from Sunday to Saturday.
 */
public final class ArrayWeekDayFormatter implements WeekDayFormatter {
    public final CharSequence[] weekDayLabels;

    /**
     * @param weekDayLabels seven labels, index 0 for Sunday through index 6 for Saturday
     */
    public ArrayWeekDayFormatter(CharSequence[] weekDayLabels) {
        this.weekDayLabels = weekDayLabels;
    }

    /**
     * Calendar.SUNDAY is 1, so it reads index 0.
     */
    @Override
    public CharSequence format(int dayOfWeek) {
        // Values outside 1..7 throw ArrayIndexOutOfBoundsException, and so does an array shorter
        // than seven.
        return weekDayLabels[dayOfWeek - 1];
    }
}
