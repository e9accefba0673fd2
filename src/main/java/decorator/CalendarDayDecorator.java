/*
 * Implements the day-cell listener pair: shouldDecorate picks the weekend dates, and decorate sets
 * the background of those cells. No state is kept between calls.
 */
package decorator;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.teltavio.calendar.gui.DayCellListener;
import com.teltavio.calendar.gui.DayDecoration;

import java.time.DayOfWeek;
import java.time.LocalDate;

/**
 * Tints the Saturday and Sunday cells of the month grid with the weekend colour that WeekDayView
 * gives their weekday labels.
 */
public final class CalendarDayDecorator implements DayCellListener {

    @Override
    public void decorate(DayDecoration decoration) {
        // A new ColorDrawable is made on every call, so no drawable is shared between cells.
        decoration.background = new ColorDrawable(Color.parseColor("#22e55a0e"));
    }

    @Override
    public boolean shouldDecorate(LocalDate date) {
        final DayOfWeek dayOfWeek = date.getDayOfWeek();
        return dayOfWeek == DayOfWeek.SATURDAY || dayOfWeek == DayOfWeek.SUNDAY;
    }
}
