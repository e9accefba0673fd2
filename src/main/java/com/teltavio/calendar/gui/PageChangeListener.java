/*
 * Reacts to a DayWidget page selection by updating shared state and the main screen. It reads the
 * selected page's date from the widget's adapter, and acts only when the widget has callbacks. The
 * date is then validated into Current.chandravarsha and stored as Current.adLocalSelectedGRAY.
 * MainActivity's title is updated unless titleLocked is set, and the date is handed to the month
 * widget's adapter.
 */
package com.teltavio.calendar.gui;

import androidx.viewpager.widget.ViewPager;

import com.teltavio.calendar.DayWidgetListener;
import com.teltavio.calendar.MainActivity;
import com.teltavio.calendar.corelib.Current;
import com.teltavio.calendar.corelib.CalendarStyles;
import com.mhuss.AstroLib.AstroDate;

import java.time.LocalDate;

/**
 * Passes the day selected in a DayWidget on to the main screen.
 */
@SuppressWarnings("unused")
public final class PageChangeListener implements ViewPager.OnPageChangeListener {
    public final DayWidget dayWidget;

    public PageChangeListener(DayWidget dayWidget) {
        this.dayWidget = dayWidget;
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageSelected(int position) {
        LocalDate date = dayWidget.adapter.dates.get(position);
        final DayWidget.DayWidgetCallbacks callbacks = dayWidget.callbacks;
        if (callbacks != null) {
            // The callbacks must be a DayWidgetListener, or this cast throws ClassCastException.
            final DayWidgetListener listener = (DayWidgetListener) callbacks;
            if (date == null) {
                MainActivity.titleView.setText(null);
                MainActivity.subtitleView.setText("");
            } else {
                final boolean dateSet = Current.chandravarsha.setDateWithValidation(listener.activity.getApplicationContext(),
                        date.getDayOfMonth(), date.getMonthValue(), date.getYear(), 12, 0);
                Current.adLocalSelectedGRAY = new AstroDate(date.getDayOfMonth(), date.getMonthValue(), date.getYear());
                // When validation rejects the date, the title and the month widget use the
                // gregorianDate held by Current.chandravarsha. adLocalSelectedGRAY still keeps the
                // page's own date.
                if (!dateSet) {
                    date = Current.chandravarsha.gregorianDate;
                }
                if (!MainActivity.titleLocked) {
                    final LocalDate shownDate = LocalDate.of(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
                    MainActivity.titleView.setText(shownDate.format(CalendarStyles.dateFormatters[Current.dtfmt_index]));
                    MainActivity.subtitleView.setText("");
                }
                final MonthWidget.MonthPagerAdapter monthAdapter = MainActivity.monthWidget.adapter;
                if (monthAdapter != null) {
                    monthAdapter.setSelectedDate(date);
                }
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }
}
