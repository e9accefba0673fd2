/*
 * Wraps a ViewPager in a vertical LinearLayout and pages through one day view for each date of the
 * selected month. The date range is clipped to the start date and the sunrise date of
 * Current.chandravarsha. setSelectedDate rebuilds the adapter's date list and then calls
 * setCurrentDate, which finds the page for a date or falls back to the first, last or middle page.
 * The inner adapter builds each CalendarDayView with the widget's fragmentManager and typeface, so
 * both should be set before pages are created.
 */
package com.teltavio.calendar.gui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.teltavio.calendar.R;
import com.teltavio.calendar.corelib.Current;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Pages through the days of the selected month.
 */
@SuppressWarnings("unused")
public class DayWidget extends FrameLayout {
    public final ViewPager viewPager;
    public DayPagerAdapter adapter;
    public FragmentManager fragmentManager;
    public Typeface typeface = null;
    public DayWidgetCallbacks callbacks;
    public final PageChangeListener pageListener = new PageChangeListener(this);

    public DayWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout mainLayout = new LinearLayout(this.getContext());
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        final FrameLayout.LayoutParams layoutParamsMain = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParamsMain.gravity = Gravity.CENTER;
        addView(mainLayout, layoutParamsMain);

        viewPager = new ViewPager(this.getContext());
        viewPager.setId(R.id.calendar_view_pager);
        // Keeps one page on each side of the current page alive.
        viewPager.setOffscreenPageLimit(1);
        final LinearLayout.LayoutParams layoutParamsViewPager = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mainLayout.addView(viewPager, layoutParamsViewPager);
        adapter = new DayPagerAdapter();
        viewPager.setAdapter(adapter);
    }

    public LocalDate getSelectedDate() {
        return adapter.selectedDate;
    }

    /**
     * Starts a new, empty adapter; the pager gets it later, with setAdapter.
     */
    public void init() {
        adapter = new DayPagerAdapter();
    }

    public void setCallbacks(DayWidgetCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * A null date is ignored. A date before minDate goes to page 0 and a date after maxDate goes
     * to the last page; otherwise the list is searched by year, month and day. An in-range date
     * that is not found falls back to the middle page, for example index 15 of 30.
     */
    public void setCurrentDate(final LocalDate currentDate) {
        if (currentDate != null) {
            int index = -1;

            if (adapter.minDate != null && currentDate.isBefore(adapter.minDate)) {
                index = 0;
            } else if (adapter.maxDate != null && currentDate.isAfter(adapter.maxDate)) {
                index = adapter.getCount() - 1;
            } else {
                for (int i = 0; i < adapter.dates.size(); i++) {
                    int day = adapter.dates.get(i).getDayOfMonth();
                    int month = adapter.dates.get(i).getMonthValue();
                    int year = adapter.dates.get(i).getYear();

                    if (currentDate.getYear() == year && currentDate.getMonthValue() == month && currentDate.getDayOfMonth() == day) {
                        index = i;
                        break;
                    }
                }

                if (index == -1) {
                    index = adapter.getCount() / 2;
                }
            }

            viewPager.setCurrentItem(index, false);
        }
    }

    public void setCurrentItemPosition(final int position) {
        viewPager.setCurrentItem(position, false);
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setOnDateChangedListener(OnMonthChangedListener listener) {
    }

    /**
     * The range covers the selected date's month, with its start raised to yearStartDate and its
     * end capped at sunriseDate. For example, if the year starts on day 10 of the selected month,
     * the list runs from day 10 to the month's last day or to sunriseDate, whichever comes first.
     */
    public void setSelectedDate(@NonNull final LocalDate selectedDate) {
        adapter.selectedDate = selectedDate;
        final LocalDate maxSelectedDate = selectedDate.withDayOfMonth(selectedDate.lengthOfMonth());
        adapter.maxDate = maxSelectedDate.isAfter(Current.chandravarsha.sunriseDate) ? Current.chandravarsha.sunriseDate : maxSelectedDate;
        final LocalDate minSelectedDate = selectedDate.withDayOfMonth(1);
        adapter.minDate = minSelectedDate.isBefore(Current.chandravarsha.yearStartDate) ? Current.chandravarsha.yearStartDate : minSelectedDate;
        adapter.dates.clear();

        // The test against maxDate plus one day makes maxDate inclusive; if minDate lies after
        // maxDate, the list stays empty.
        for (LocalDate date = adapter.minDate; adapter.maxDate.plusDays(1).isAfter(date); date = date.plusDays(1)) {
            adapter.dates.add(date);
        }

        // The adapter is notified before the index is set so the pager's count already matches the
        // new list. getItemPosition then drops pages whose date has left the list.
        adapter.notifyDataSetChanged();
        setCurrentDate(selectedDate);
    }

    public void setTypefaceRobotoBold(Typeface typeface) {
        this.typeface = typeface;
    }

    public interface DayWidgetCallbacks {
    }

    public final class DayPagerAdapter extends PagerAdapter {
        public LocalDate minDate = null;
        public LocalDate maxDate = null;
        public LocalDate selectedDate = null;
        /**
         * Holds the live pages: instantiateItem adds to it and destroyItem removes from it.
         */
        public final LinkedList<CalendarDayView> pageViews;
        public final ArrayList<LocalDate> dates;

        {
            pageViews = new LinkedList<>();
            dates = new ArrayList<>();
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, @NonNull Object object) {
            final CalendarDayView view = (CalendarDayView) object;
            pageViews.remove(view);
            container.removeView(view);
        }

        @Override
        public final int getCount() {
            return dates.size();
        }

        /**
         * On notifyDataSetChanged, a live page moves to the index of its date, found by equals in
         * dates. A page is discarded if it is not a CalendarDayView or if its date is null or no
         * longer in the list.
         */
        @Override
        public final int getItemPosition(@NonNull final Object object) {
            if (!(object instanceof CalendarDayView)) {
                return POSITION_NONE;
            }

            final LocalDate date = ((CalendarDayView) object).date;

            if (date == null) {
                return POSITION_NONE;
            }

            int index = dates.indexOf(date);

            if (index < 0) {
                return POSITION_NONE;
            }

            return index;
        }

        @NonNull
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            final LocalDate date = dates.get(position);
            final CalendarDayView view = new CalendarDayView(container.getContext(), date, fragmentManager, typeface);
            container.addView(view);
            pageViews.add(view);
            return view;
        }

        @Override
        public final boolean isViewFromObject(View view, @NonNull Object object) {
            // Each page object is its own view, so identity comparison is enough.
            return view == object;
        }
    }
}
