package com.teltavio.calendar.gui;

import androidx.viewpager.widget.ViewPager;

import java.time.LocalDate;

/**
 * isDragging is true after a settle and false after a user drag. Paging is switched off while
 * settling.
 */
public final class PageChangeListener implements ViewPager.OnPageChangeListener {



    public final MonthWidget monthWidget;
    public boolean isDragging;

    public PageChangeListener(MonthWidget mv) {
        this.monthWidget = mv;
        this.isDragging = false;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

        switch (state) {
            case ViewPager.SCROLL_STATE_SETTLING:
                // paging stays disabled until the pager is idle again
                monthWidget.viewPager.setPagingEnabled(false);
                isDragging = true;
                break;
            case ViewPager.SCROLL_STATE_DRAGGING:
                isDragging = false;
                break;
            case ViewPager.SCROLL_STATE_IDLE:
                boolean enabled = monthWidget.broadcastNeighbourMonths(monthWidget.getContext().getApplicationContext(), monthWidget.currentPosition, monthWidget.selectedDate);

                if (!enabled) {
                    //Re-enables paging when no neighbour month is being prepared
                    monthWidget.viewPager.setPagingEnabled(true);
                }

                // The edge callbacks fire only when the pager goes idle without settling, such as
                // a drag released in place. They pass a null date, with true meaning the last
                // page.
                if (isDragging) {

                    return;
                }

                if (monthWidget.currentPosition == 0) {
                    if (monthWidget.onMonthChangedListener != null) {
                        monthWidget.onMonthChangedListener.onMonthChanged(monthWidget, null, false);
                    }



                } else if (monthWidget.currentPosition + 1 == monthWidget.adapter.getCount()) {
                    if (monthWidget.onMonthChangedListener != null) {
                        monthWidget.onMonthChangedListener.onMonthChanged(monthWidget, null, true);
                    }


                }
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // The page's month entry replaces the selected date. The listener sees it before the
        // adapter updates its views.
        monthWidget.selectedDate = monthWidget.adapter.months.get(position);

        monthWidget.currentPosition = position;

        if (monthWidget.onMonthChangedListener != null) {
            monthWidget.onMonthChangedListener.onMonthChanged(monthWidget, monthWidget.selectedDate, false);

        }


        // Clear the old cell first, then mark the new one, then decorate, so flags land on the
        // current views.
        monthWidget.adapter.updateSelectedDate(monthWidget.selectedDate);
        monthWidget.adapter.setSelectedDate(monthWidget.selectedDate);
        monthWidget.adapter.markSeeableForSelectedMonth();

    }
}
