/*
 * Rebuilds the calendar view for the task's selected date in two stages. Event arrays are prepared
 * for the current month-pager position, then a Runnable posted on the task's handler updates the
 * title, subtitle and widgets. The second stage branches on MainActivity.monthViewEnabled: month
 * view updates the month pager and the masa subtitle, and day view updates the day pager and the
 * formatted date. It re-attaches adapters and listeners when pagerInitialized or
 * dayPagerRestartRequired asks for it, shows the active widget, and schedules
 * RestartPagerFollowUpRunnable 500 ms later.
 */
package com.teltavio.calendar;

import android.view.View;

import com.teltavio.calendar.gui.MonthWidget;
import com.teltavio.calendar.corelib.CalendarStyles;
import com.teltavio.calendar.corelib.CalendarUtils;
import com.teltavio.calendar.corelib.Current;
import com.mhuss.AstroLib.AstroDate;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public final class RestartPagerRunnable implements Runnable {
    public final MainActivity.AsyncTask_RestartPager pagerTask;

    public RestartPagerRunnable(MainActivity.AsyncTask_RestartPager pagerTask) {
        this.pagerTask = pagerTask;
    }

    @Override
    public final void run() {
        int adapterPosition = Current.adapterMonthViewPosition;
        AstroDate astroDate = pagerTask.selectedAstroDate;
        // Arrays are computed from Current.adapterMonthViewPosition and the month and year of
        // selectedAstroDate before anything is posted, so the posted update reads finished data.
        Calculate.prepareEventArraysForPosition(adapterPosition, astroDate.month, astroDate.year);

        pagerTask.handler.post(new Runnable() {
            @Override
            public final void run() {
                MainActivity.AsyncTask_RestartPager s_task = pagerTask;
                final MainActivity activity = s_task.activity;
                // The drawer toggle is synced before the finishing check, so this call runs even
                // when the rest is skipped.
                activity.drawerToggle.syncState();
                if (activity.isFinishing()) return;

                // Update TitleView *****************************************************************
                LocalDate localDate = s_task.selectedLocalDate;
                if (MainActivity.monthViewEnabled) {
                    // The month pager moves only when the selected date changed, and the flag is
                    // cleared so a later restart does not move it again.
                    if (MainActivity.dateSelectionChanged) {
                        MonthWidget.MonthPagerAdapter monthPagerAdapter = MainActivity.monthWidget.adapter;
                        if (monthPagerAdapter != null) {
                            monthPagerAdapter.updateSelectedDate(localDate);
                        }
                        MainActivity.monthWidget.setCurrentItemPosition(Current.adapterMonthViewPosition);
                        MainActivity.dateSelectionChanged = false;
                    }
                    AstroDate astroDate = s_task.selectedAstroDate;
                    final int month = astroDate.month;
                    // month is 1-based here. For example, month 3 reads index 2 of monthNames,
                    // masaPairNames and masaDeityPairNames.
                    MainActivity.titleView.setText(
                            CalendarStyles.monthNames[month - 1]
                                    + "  "
                                    + astroDate.year);
                    // In a year with an adhika masa, the subtitle uses the leap-year masa text
                    // from Util instead of the single-month name pair.
                    if (Current.chandravarsha.hasAdhikaMasa) {
                        MainActivity.subtitleView.setText(
                                String.valueOf(Current.chandravarsha.yearNumber)
                                        + " "
                                        + Util.getVedicAndVaishnavaMasasInLeap());
                    } else {
                        MainActivity.subtitleView.setText(
                                String.valueOf(Current.chandravarsha.yearNumber)
                                        + " "
                                        + CalendarUtils.masaPairNames[month - 1]
                                        + "/"
                                        + CalendarUtils.masaDeityPairNames[month - 1]);
                    }
                    MainActivity.monthWidget.broadcastNeighbourMonths(activity.getApplicationContext(),
                            Current.adapterMonthViewPosition, localDate);
                } else {

                    // In day view the day pager jumps to the date only when dirtyFlag is set. The
                    // title uses the formatter chosen by Current.dtfmt_index, and the subtitle is
                    // cleared.
                    if (MainActivity.dirtyFlag) {
                        MainActivity.dayWidget.setCurrentDate(localDate);
                        MainActivity.dirtyFlag = false;
                    }
                    DateTimeFormatter dateFormatterShow = CalendarStyles.dateFormatters[Current.dtfmt_index];
                    MainActivity.titleView.setText(localDate.format(dateFormatterShow));
                    MainActivity.subtitleView.setText("");
                    MonthWidget.MonthPagerAdapter monthPagerAdapter = MainActivity.monthWidget.adapter;
                    if (monthPagerAdapter != null) {
                        monthPagerAdapter.updateSelectedDate(localDate);
                    }
                }
                MonthWidget.MonthPagerAdapter monthPagerAdapter = MainActivity.monthWidget.adapter;
                if (monthPagerAdapter != null) {
                    monthPagerAdapter.setSelectedDate(localDate);
                }

                // Restart DayWidget, MonthWidget and their PagerAdapters ***********************************

                // In month view the day pager is rebuilt out of sight, and its page listener must
                // leave the month title alone.
                MainActivity.titleLocked = MainActivity.monthViewEnabled;
                DayWidgetListener callbacks = activity.dayWidgetListener;
                // On the first run for this task, both pagers get their adapter, position and
                // listeners, and the flag is cleared. addOnPageChangeListener appends rather than
                // replaces, so running this again would register listeners twice.
                if (s_task.pagerInitialized) {
                    s_task.pagerInitialized = false;

                    MainActivity.dayWidget.viewPager.setAdapter(MainActivity.dayWidget.adapter);
                    MainActivity.dayWidget.setSelectedDate(localDate);
                    MainActivity.dayWidget.viewPager.addOnPageChangeListener(MainActivity.dayWidget.pageListener);
                    MainActivity.dayWidget.setCallbacks(callbacks);

                    MainActivity.monthWidget.viewPager.setAdapter(MainActivity.monthWidget.adapter);
                    MainActivity.monthWidget.setCurrentItemPosition(Current.adapterMonthViewPosition);
                    MonthWidget.PageChangeListener monthPageListener = MainActivity.monthWidget.pageChangeListener;
                    MainActivity.monthWidget.viewPager.addOnPageChangeListener(monthPageListener);
                    MainActivity.monthWidget.setOnMonthChangedListener(activity);
                    MainActivity.monthWidget.setCallbacks(activity.calendarViewListener);

                } else if (MainActivity.dayPagerRestartRequired) {

                    MainActivity.dayWidget.viewPager.setAdapter(MainActivity.dayWidget.adapter);
                    MainActivity.dayWidget.setSelectedDate(localDate);
                    MainActivity.dayWidget.viewPager.addOnPageChangeListener(MainActivity.dayWidget.pageListener);
                    MainActivity.dayWidget.setCallbacks(callbacks);
                    MainActivity.dayPagerRestartRequired = false;
                }

                // Only the widget of the active view is made visible here, and the other widget's
                // visibility is not changed.
                if (MainActivity.monthViewEnabled) {
                    MainActivity.monthWidget.setVisibility(View.VISIBLE);
                } else {
                    MainActivity.dayWidget.setTypefaceRobotoBold(CalendarStyles.boldTypeface);
                    MainActivity.dayWidget.setVisibility(View.VISIBLE);
                }

                // The follow-up runs on MainActivity.handler 500 ms after the widgets are shown.
                MainActivity.handler.postDelayed(new RestartPagerFollowUpRunnable(s_task), 500L);
            }
        });
    }
}
