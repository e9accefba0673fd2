/*
 * Shows a calendar as a pager of month pages, one page per month between a minimum and a maximum
 * date, and marks the selected day, a highlighted day and lunar and event days in those pages.
 * MonthWidget builds a vertical LinearLayout holding a NonSwipeableViewPager and forwards display
 * settings to its MonthPagerAdapter. The adapter stores each setting for pages built later and
 * pushes it to every MonthView already in monthViews. PageChangeListener follows the pager: it
 * moves the selected date when a page is selected, re-marks that month, and asks for neighbour
 * months by local broadcast once paging settles. init() must run before any setter that reaches
 * the adapter, because the adapter field stays null until then; the widget and the adapter each
 * keep their own copy of the selected date.
 */
package com.teltavio.calendar.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.ArrayRes;
import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.teltavio.calendar.R;
import com.teltavio.calendar.corelib.CalendarUtils;
import com.teltavio.calendar.corelib.Current;
import com.teltavio.calendar.corelib.NonSwipeableViewPager;

import format.ArrayWeekDayFormatter;
import format.DayFormatter;
import format.WeekDayFormatter;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class MonthWidget extends FrameLayout {

    /**
     * Every listener passed to addDecorator, in the order added; each call rebuilds the adapter's
     * DayDecorator list from all of them, and init() empties it.
     */
    public final ArrayList<DayCellListener> decorators = new ArrayList<>();

    /**
     * Created once in the constructor and never replaced; PageChangeListener turns its paging off
     * while a page settles.
     */
    public final NonSwipeableViewPager viewPager;
    public LinearLayout container;
    /**
     * Stays null until init() runs, so every setter below that dereferences it needs init() first;
     * init() replaces it for each new year.
     */
    public MonthPagerAdapter adapter;

    /**
     * Allocated on first use with Current.chandravarsha.startMonthOffset flags, one per pager position;
     * a position must be below that count. Flags are never cleared here, so each position requests
     * its neighbours at most once.
     */
    public boolean[] loadedPages = null;
    /**
     * Pager index kept in step by both setCurrentItemPosition overloads and by onPageSelected; it
     * is read when the pager goes idle, both to request neighbour months and to spot the first or
     * last page.
     */
    public int currentPosition;
    /**
     * Called from onPageSelected with the new month, and at idle on the first or last page with a
     * null date and a flag for the end reached.
     */
    public OnMonthChangedListener onMonthChangedListener;

    /**
     * This is the class that handles all of the page change event handling
     */
    public final PageChangeListener pageChangeListener = new PageChangeListener(this);

    /**
     * minimumDate and maximumDate are only stored and returned here; the adapter keeps its own
     * copies as rangeStart and rangeEnd.
     */
    public LocalDate minimumDate = null;
    public LocalDate maximumDate = null;
    /**
     * The widget's copy of the selection, which is not pushed to the adapter; onPageSelected
     * overwrites it with the selected page's month entry.
     */
    public LocalDate selectedDate;
    /**
     * Cleared when a new date is chosen; the pager position then comes from
     * Current.adapterMonthViewPosition.
     */
    public Integer selectedPosition = null;

    /**
     * Jumps to the page without scrolling, because smoothScroll is false.
     */
    public void setCurrentItemPosition(int i) {
        this.currentPosition = i;
        this.viewPager.setCurrentItem(i, false);
    }

    public void setWeekDayLabels(@ArrayRes int resId) {
        this.setWeekDayLabels(this.getResources().getTextArray(resId));
    }

    /**
     * Picks the page for a date: dates before the range go to the first page, dates after it go to
     * the last, and any other date goes to the page with the same year and month. Example: with
     * months January to December 2024, 15 March 2024 matches index 2.
     */
    public void setCurrentItemPosition(LocalDate date) {
        if (date == null) {
            return;
        }

        int position = 0;
        if (adapter.rangeStart != null && date.isBefore(adapter.rangeStart)) {
            position = 0;
        } else if (adapter.rangeEnd != null && date.isAfter(adapter.rangeEnd)) {
            position = adapter.getCount() - 1;
        } else {
            // the middle page is used when no month matches
            position = adapter.getCount() / 2;
            // Linear search over the month list; the first entry with the same year and month
            // number wins.
            for (int i = 0; i < adapter.months.size(); i++) {
                LocalDate c = adapter.months.get(i);
                if (date.getYear() == c.getYear() && date.getMonthValue() == (c.getMonthValue())) {

                    position = i;
                    break;
                }
            }
        }

        // Only the widget's selectedDate changes here; the adapter's selection and the day cells
        // are left unchanged.
        selectedDate = date;
        currentPosition = position;
        this.viewPager.setCurrentItem(position, false);

    }


    /**
     * Set the label formatter for the week days header row
     *
     * @param labels labels of the week days
     * @see CharSequence
     */
    public void setWeekDayLabels(@SuppressLint("SupportAnnotationUsage") @ArrayRes @NonNull final CharSequence labels[]) {
        // Wraps the labels in an ArrayWeekDayFormatter and passes it through setWeekDayFormatter,
        // so the adapter must already exist.
        this.setWeekDayFormatter(new ArrayWeekDayFormatter(labels));
    }


    /**
     * Constructor used by android libraries
     *
     * @param context
     * @param attrs
     */
    public MonthWidget(Context context, AttributeSet attrs) {
        // Builds only the layout; no adapter is created or attached here.
        super(context, attrs);

        //ensure clipping is off
        this.setClipChildren(false);
        this.setClipToPadding(false);

        // Both children are built from the view's own context, and the pager is then placed inside
        // the container, which fills this FrameLayout.
        viewPager = new NonSwipeableViewPager(getContext());
        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        //ensure clipping is off
        container.setClipChildren(false);
        container.setClipToPadding(false);
        //build the base layout
        {
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            this.addView(container, lp);
        }



        viewPager.setId(R.id.calendar_view_pager);
        // Only one page on each side is kept alive; instantiateItem builds views for months
        // within two of the selected month.
        viewPager.setOffscreenPageLimit(1);


        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        container.addView(viewPager, lp);

    }


    /**
     * Set the first day of week
     *
     * @param day Monday {@link Calendar#MONDAY} or Sunday {@link Calendar#SUNDAY}
     */

    public void setFirstDayOfWeek(final int day) {

        // Stored on the adapter for pages built later, then pushed to every existing page so all
        // pages agree.
        adapter.firstDayOfWeek = day;
        for (MonthView v : this.adapter.monthViews) {
            v.setFirstDayOfWeek(adapter.firstDayOfWeek);
        }

    }

    /**
     * Set formatter used for formatting weekdays in the header
     *
     * @param formatter to use
     */
    public void setWeekDayFormatter(@NonNull final ArrayWeekDayFormatter formatter) {
        // Same store-then-push pattern: new pages read adapter.weekDayFormatter in
        // instantiateItem.
        adapter.weekDayFormatter = formatter;
        for (MonthView v : this.adapter.monthViews) {
            v.setWeekDayFormatter(formatter);
        }
    }


    /**
     * Because getItemPosition returns POSITION_NONE, this makes the pager drop and rebuild all of
     * its live pages.
     */
    public void notifyAdapterDataChanged() {
        adapter.notifyDataSetChanged();

    }


    /**
     * @param context
     * @param position
     * @param date
     * @return true if an Intent was sent to prepare neighbour months for opening
     */
    public boolean broadcastNeighbourMonths(Context context, int position, LocalDate date) {

        // The flag array is sized from Current.chandravarsha.startMonthOffset when it is first
        // needed; a later change to that count takes effect only after init() sets the array back
        // to null.
        if (loadedPages == null) {
            loadedPages = new boolean[Current.chandravarsha.startMonthOffset];
        }

        // Returns before any flag is set, so a null date leaves the position free to request its
        // neighbours on a later call.
        if (date == null)
            return false;

        // An already handled position returns false, which the idle handler reads as permission to
        // turn paging back on.
        if (loadedPages[position]) {
            return false;
        }


        // Both neighbours start from the first of the month, so the day of month cannot shift
        // them. Example: 31 March 2024 gives 1 February 2024 and 1 April 2024.
        LocalDate previousSolarDate = date.withDayOfMonth(1).minusMonths(1);
        LocalDate nextSolarDate = date.withDayOfMonth(1).plusMonths(1);


        boolean sent = false;


        // The first position has no earlier page to prepare, so only the next month is requested
        // there.
        if (position > 0) {
            // The local broadcast carries the target pager position plus the month number (1 to
            // 12) and year of that neighbour.
            Intent intentPrev = new Intent("com.teltavio.calendar.ACTION_SHOW_FOR_MONTH");
            intentPrev.putExtra("position", position - 1);
            intentPrev.putExtra("monthNumber", previousSolarDate.getMonthValue());
            intentPrev.putExtra("yearNumber", previousSolarDate.getYear());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intentPrev);
            sent = true;
        }

        // The last position, startMonthOffset - 1, has no later page. Example: with 12 positions,
        // position 11 sends only the previous-month request.
        if (position < Current.chandravarsha.startMonthOffset - 1) {
            Intent intentNext = new Intent("com.teltavio.calendar.ACTION_SHOW_FOR_MONTH");
            intentNext.putExtra("position", position + 1);
            intentNext.putExtra("monthNumber", nextSolarDate.getMonthValue());
            intentNext.putExtra("yearNumber", nextSolarDate.getYear());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intentNext);
            sent = true;
        }
        // The position is flagged even when nothing was sent, so it is never checked again until
        // init().
        loadedPages[position] = true;
        // True tells the idle handler to leave paging disabled.
        return sent;
    }


    /**
     * @return the currently shown month
     */
    public LocalDate getCurrentMonth() {
        // Reads the pager's own current item rather than currentPosition, so it follows the pager
        // even if the two differ.
        return this.adapter.months.get(this.viewPager.getCurrentItem());
    }


    /**
     * @return the first day of week for the month view
     */
    public int getFirstDayOfWeek() {
        return adapter.firstDayOfWeek;
    }

    /**
     * @return the max date the user can select or null if not limited
     */
    public LocalDate getMaximumDate() {
        return maximumDate;
    }

    /**
     * @return the min date the user can select
     */
    public LocalDate getMinimumDate() {
        return minimumDate;
    }


    /**
     * @return true, if other month's dates are shown
     */
    public boolean getShowOtherDates() {
        return adapter.showOtherDates;
    }


    /**
     * Read only when a MonthView is constructed, so pages that already exist keep the layout they
     * were built with.
     */
    public void setCalendarLayout(boolean check) {
        adapter.calendarLayout = check;
    }

    /**
     * Stored for pages built later and pushed to every existing page.
     */
    public void setCallbacks(MonthView.MonthViewCallbacks callbacks) {
        this.adapter.callbacks = callbacks;
        for (MonthView v : this.adapter.monthViews) {
            v.setCallbacks(callbacks);
        }
    }


    /**
     * Set listener to be called when the month is changed by swiping
     *
     * @param listener Listener
     */
    public void setOnMonthChangedListener(OnMonthChangedListener listener) {
        onMonthChangedListener = listener;
    }

    /**
     * Starts a new adapter for a new lunar year. The pager gets it later, with setAdapter. The
     * decorators and the requested neighbour months belong to the old year and are dropped.
     */
    public void init() {
        // A fresh adapter starts with only the current month in its list (see its constructor),
        // and its settings from earlier calls are gone.
        adapter = new MonthPagerAdapter();
        loadedPages = null;
        decorators.clear();
    }

    /**
     * Updates both copies of the selection; the adapter also clears the old selected cell and
     * marks the new one.
     */
    public void setSelectedDate(LocalDate date) {
        selectedDate = date;
        adapter.setSelectedDate(date);
    }

    /**
     * The month page holding this date fills its cell when the page is built.
     */
    public void setHighlightedDate(LocalDate date) {
        // Pages already built keep their old highlight; the value takes effect only when a page is
        // next built.
        adapter.highlightedDate = date;
    }

    /**
     * @param min first selectable date; months run from its month
     * @param max last selectable date; months run through its month
     */
    public void setDateRange(LocalDate min, LocalDate max) {
        // The adapter rebuilds its month list from these bounds and notifies the pager; a null
        // bound stands for today's month.
        minimumDate = min;
        maximumDate = max;
        adapter.setDateRange(min, max);
    }

    public void setShowOtherDates(boolean showOtherDates) {
        adapter.showOtherDates = showOtherDates;
        for (MonthView v : this.adapter.monthViews) {
            v.setShowOtherDates(showOtherDates);
        }
    }

    public void setWeekDayTextAppearance(int taId) {
        adapter.weekDayTextAppearance = taId;
        for (MonthView v : this.adapter.monthViews) {
            v.setWeekDayTextAppearance(taId);
        }
    }

    public void setDateTextAppearance(int taId) {
        adapter.textAppearance = taId;
        for (MonthView v : this.adapter.monthViews) {
            v.setDateTextAppearance(taId);
        }
    }

    /**
     * Each decorator fills one DayDecoration, which MonthView applies to every day the decorator
     * accepts.
     */
    public void addDecorator(DayCellListener decorator) {
        // Each call runs decorate again for every registered listener on a fresh DayDecoration, so
        // N listeners mean N decorate calls per addition. The new list then replaces the adapter's
        // list and is set on every existing page.
        decorators.add(decorator);
        ArrayList<DayDecorator> dayDecorators = new ArrayList<>();
        for (DayCellListener listener : decorators) {
            DayDecoration decoration = new DayDecoration();
            listener.decorate(decoration);
            dayDecorators.add(new DayDecorator(listener, decoration));
        }
        adapter.dayDecorators = dayDecorators;
        for (MonthView v : this.adapter.monthViews) {
            v.setDayViewDecorators(dayDecorators);
        }
    }


    /**
     * One page per entry of months. Pages more than two months from the selected month get null
     * instead of a view.
     */
    public final class MonthPagerAdapter extends PagerAdapter {



        /**
         * Callbacks to listen for click events
         */
        public MonthView.MonthViewCallbacks callbacks = null;




        /**
         * Text appearance of dates
         */
        public Integer textAppearance = null;

        /**
         * Text appearance of weekdays
         */
        public Integer weekDayTextAppearance = null;

        /**
         * Whether to show days not in the month, but part of week
         */
        public Boolean showOtherDates = null;

        /**
         * The current minimum date allowed to be selected
         */

        public LocalDate rangeStart = null;

        /**
         * The current maximum date allowed to be selected
         */

        public LocalDate rangeEnd = null;


        /**
         * Single date selection
         */
        public LocalDate selectedDate = null;


        /**
         * Dates highlighted
         */

        public LocalDate highlightedDate = null;

        /**
         * Formatter for day of week labels
         */
        public WeekDayFormatter weekDayFormatter = WeekDayFormatter.DEFAULT;

        /**
         * Formatter for dates in the calendar
         */
        public final DayFormatter dayFormatter = DayFormatter.instance;

        /**
         * Decorate several days
         */
        public List<DayCellListener> pendingDecorators = new ArrayList<>();
        /**
         * Current decorators
         */
        public ArrayList dayDecorators = null;

        /**
         * First day of week, using Calendar values
         */
        public int firstDayOfWeek = Calendar.MONDAY;


        /**
         * When true, no month views are instantiated
         */
        public final Boolean disabled = false;

        /**
         * Passed to the MonthView constructor, so it only affects pages built after it changes.
         */
        public boolean calendarLayout = true;

        /**
         * The month views that have been created
         */
        public final LinkedList<MonthView> monthViews = new LinkedList<>();

        /**
         * The months that are allowed to be instantiated
         */
        public final ArrayList<LocalDate> months = new ArrayList<>();

        /**
         * With both bounds null, setDateRange puts only the current month into months, so getCount
         * is 1 until a real range is set.
         */
        public MonthPagerAdapter() {
            this.setDateRange(null, null);
        }

        /**
         * Null pages returned by instantiateItem are not MonthViews, so they are skipped here; a
         * page whose month is null is also left in place.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {


            if (!(object instanceof MonthView)) {
                return;
            }
            MonthView v = (MonthView) object;
            LocalDate month = v.getMonth();

            if (month == null) {
                return;
            }

            monthViews.remove(v);
            container.removeView(v);
        }

        @Override
        public int getCount() {
            // The page count is the size of the month list that setDateRange builds.
            return months.size();
        }

        /**
         * Always reporting POSITION_NONE makes every notifyDataSetChanged destroy all live pages
         * and build them again.
         */
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        /**
         * Needs the adapter's selectedDate to be set, since it anchors the window of months that
         * get a view.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            if (disabled) {
                return null;
            }

            LocalDate month = this.months.get(position);

            // first is the first day of this page's month and last is the first day of the
            // selected month; only these two month starts are compared.
            LocalDate first = LocalDate.of(month.getYear(), month.getMonthValue(), 1);
            LocalDate last = LocalDate.of(selectedDate.getYear(), selectedDate.getMonthValue(), 1);

            // only months within two of the selected month get a view: a key or accessibility
            // page turn builds the new neighbour before onPageSelected moves selectedDate on
            if (last.isBefore(first)) {
                // Example with the selected date in May: March to July get views. August
                // returns null because next equals first, and February returns null because
                // previous is after first.
                LocalDate
                        next =
                        last.plusMonths(3);
                if (next.isBefore(first) || next.isEqual(first)) {
                    return null;
                }
            } else {
                // This branch handles pages in or before the selected month; a page more than two
                // months earlier returns null.
                LocalDate previous = last.minusMonths(2);
                if (previous.isAfter(first)) {
                    return null;
                }
            }

            // The first day of week and the layout flag are fixed when the page is constructed.
            MonthView v = new MonthView(container.getContext(), month, firstDayOfWeek, calendarLayout);

            v.setWeekDayFormatter(weekDayFormatter);
            v.setDayFormatter(dayFormatter);

            v.setCallbacks(callbacks);

            // A null setting means this adapter never set it, so the MonthView keeps its own
            // default.
            if (textAppearance != null) {
                v.setDateTextAppearance(textAppearance);
            }
            if (weekDayTextAppearance != null) {
                v.setWeekDayTextAppearance(weekDayTextAppearance);
            }
            if (showOtherDates != null) {
                v.setShowOtherDates(showOtherDates);
            }
            v.setSelectedRange(rangeStart, rangeEnd);

            // The page joins monthViews before its decorators and marks are applied, so
            // markSeeableForSelectedMonth and setSelectedDate below can find it.
            container.addView(v);
            monthViews.add(v);
            v.setDayViewDecorators(dayDecorators);


            // The year and month were matched already, so inside the page the cell is found by day
            // and month; this sets isEkadashi on the first matching cell.
            if (highlightedDate != null) {
                if (month.getYear() == (highlightedDate.getYear()) && month.getMonthValue() == (highlightedDate.getMonthValue())) {


                    for (DayCellView c : v.dayViews) {
                        if (c.date.getDayOfMonth() == (highlightedDate.getDayOfMonth())

                                && c.date.getMonthValue() == (highlightedDate.getMonthValue())) {
                            c.isEkadashi = true;
                            break;
                        }
                    }
                }
            }
            // Only the month number is compared, not the year. For the selected month the page
            // gets its lunar and event marks and its selected cell.
            if (selectedDate != null) {
                if (v.getMonth().getMonthValue() == (selectedDate.getMonthValue())) {
                    // Event marks come before selection, and setSelectedDate with an unchanged
                    // date clears and then sets the same cell.
                    markSeeableForSelectedMonth();
                    setSelectedDate(selectedDate);


                }
            }


            return v;
        }


        /**
         * Marks ekadashi, purnima, amavasya and event days in the view of the selected month
         */
        public void markSeeableForSelectedMonth() {
            // Picks the first built page whose Month matches the selected date's Month; the year
            // is not compared.
            MonthView mySelectedView = null;
            for (MonthView v : monthViews) {
                if (v.getMonth().getMonth() == selectedDate.getMonth()) {
                    mySelectedView = v;
                    break;
                }
            }
            // Nothing is marked while the selected month has no built page, for example before it
            // has been instantiated.
            if (mySelectedView == null) return;

            List<DayCellView> dayViews = mySelectedView.dayViews;
            int currentSolarMonth = 0;
            int currentSolarYear = 0;
            LocalDate rowStartDate = null;
            LocalDate rowEndDate = null;
            if (dayViews == null) return;
            // When false, events are kept only if they fall in the month and year of cell 14; when
            // true, they are kept if CalendarUtils.isDateInRange accepts them against the grid's
            // padded bounds.
            final boolean fillMonthView = Current.fill_monthview;
            if (!fillMonthView) {
                // Cell 14 gives the month and year used for filtering in this mode.
                LocalDate solarDate = dayViews.get(14).date;
                currentSolarMonth = solarDate.getMonthValue();
                currentSolarYear = solarDate.getYear();
            } else {
                // one day beyond the first and the last of the 42 cells
                rowStartDate = LocalDate.from(dayViews.get(0).getDate().minusDays(1));
                rowEndDate = LocalDate.from(dayViews.get(41).getDate().plusDays(1));
            }

            Log.e("MonthWidget", "........................................................... markSeeableForSelectedMonth............................ ");
            //  item 1  Ekadashi

            if (selectedDate != null) {

                // Each Ekadashi date that passes the filter sets isToday on the cell with an equal
                // date; a null entry is skipped.
                for (LocalDate myEvent : Current.dateEkadashiArray_) {
                    if (myEvent == null) continue;
                    if (!fillMonthView) {
                        if (currentSolarMonth != myEvent.getMonthValue() || currentSolarYear != myEvent.getYear())
                            continue;
                    } else {
                        if (!CalendarUtils.isDateInRange(myEvent, rowStartDate, rowEndDate)) {
                            continue;
                        }
                    }


                    // The search stops at the first cell with an equal date.
                    for (DayCellView c : dayViews) {
                        if (c.date.equals(myEvent)) {
                            c.isToday = true;

                            c.invalidate();

                            break;
                        }
                    }
                }
            }

            //  item 2  Purnima
            if (selectedDate != null) {

                // Same filter and search as the Ekadashi pass, setting isPurnima instead.
                for (LocalDate myEvent : Current.datePurnimaArray_) {
                    if (myEvent == null) continue;

                    if (!fillMonthView) {
                        if (currentSolarMonth != myEvent.getMonthValue() || currentSolarYear != myEvent.getYear())
                            continue;
                    } else {
                        if (!CalendarUtils.isDateInRange(myEvent, rowStartDate, rowEndDate)) {
                            continue;
                        }
                    }

                    for (DayCellView c : dayViews) {
                        if (c.date.equals(myEvent)) {
                            c.isPurnima = true;

                            c.invalidate();
                            break;
                        }
                    }
                }
            }

            //  item 3 Amavasya
            if (selectedDate != null) {
                // Same filter and search again, setting isAmavasya.
                for (LocalDate myEvent : Current.dateAmavasyaArray_) {
                    if (myEvent == null) continue;
                    if (!fillMonthView) {
                        if (currentSolarMonth != myEvent.getMonthValue() || currentSolarYear != myEvent.getYear())
                            continue;
                    } else {
                        if (!CalendarUtils.isDateInRange(myEvent, rowStartDate, rowEndDate)) {
                            continue;
                        }
                    }
                    for (DayCellView c : dayViews) {
                        if (c.date.equals(myEvent)) {
                            c.isAmavasya = true;

                            c.invalidate();
                            break;
                        }
                    }
                }
            }

            //******************************************************* event

            // e1 events, numbered 1-14
            if (Single.e1Array_ != null && selectedDate != null) {

                // Only the first 14 entries are read. type1Count stores the 1-based index, so
                // entry 3 stores 4, and a later entry on the same day overwrites an earlier one.
                for (int i = 0; i < 14; i++) {
                    LocalDate myEvent = Single.e1Array_[i].getSolarDate();

                    if (myEvent == null) continue;

                    if (!fillMonthView) {
                        if (currentSolarMonth != myEvent.getMonthValue() || currentSolarYear != myEvent.getYear())
                            continue;
                    } else {
                        if (!CalendarUtils.isDateInRange(myEvent, rowStartDate, rowEndDate)) {
                            continue;
                        }
                    }

                    for (DayCellView c : dayViews) {
                        if (c.date.equals(myEvent)) {
                            c.type1Count = i + 1;

                            c.invalidate();
                            break;
                        }
                    }
                }
            }

            // e2 events
            if (Single.e2Array_ != null && selectedDate != null) {

                // The first 92 entries are read. type2Count keeps the first index found for the
                // cell, and type2Ids gets every index; e.g. entries 4 and 8 on one day give
                // type2Count 5, then add 9.
                for (int i = 0; i < 92; i++) {
                    LocalDate myEvent = Single.e2Array_[i].getSolarDate();

                    if (myEvent == null) continue;

                    if (!fillMonthView) {

                        if (currentSolarMonth != myEvent.getMonthValue() || currentSolarYear != myEvent.getYear())
                            continue;
                    } else {

                        if (!CalendarUtils.isDateInRange(myEvent, rowStartDate, rowEndDate)) {
                            continue;
                        }
                    }

                    for (DayCellView c : dayViews) {
                        if (c.date.equals(myEvent)) {
                            int cnt = i + 1;
                            if (c.type2Count == 0) c.type2Count = cnt;

                            c.type2Ids.add(cnt);
                            c.invalidate();
                            break;
                        }
                    }
                }
            }

            // e3 events
            if (Single.e3Array_ != null && selectedDate != null) {
                // Same scheme over the first 43 entries, filling type3Count and type3Ids.
                for (int i = 0; i < 43; i++) {
                    LocalDate myEvent = Single.e3Array_[i].getSolarDate();

                    if (myEvent == null) continue;

                    if (!fillMonthView) {
                        if (currentSolarMonth != myEvent.getMonthValue() || currentSolarYear != myEvent.getYear())
                            continue;
                    } else {
                        if (!CalendarUtils.isDateInRange(myEvent, rowStartDate, rowEndDate)) {
                            continue;
                        }
                    }

                    for (DayCellView c : dayViews) {
                        if (c.date.equals(myEvent)) {
                            int cnt = i + 1;
                            if (c.type3Count == 0) c.type3Count = cnt;
                            c.type3Ids.add(cnt);
                            c.invalidate();
                            break;
                        }
                    }
                }
            }

            // e4 events - holidays combined
            if (Single.e4Array_ != null && selectedDate != null) {
                // Each visible, non-null holiday can have several dates. Every matching cell gets
                // the holiday's 1-based index added to type4Ids, and holidays whose lunar() is
                // false also set useAlternateDrawable.
                if (Current.HOLIDAYS4_ARRAY_SIZE >= 1) {
                    for (int i = 0; i < Current.HOLIDAYS4_ARRAY_SIZE; i++) {
                        if (Single.e4Array_[i] != null && Single.e4Array_[i].isVisible()) {
                            ArrayList<LocalDate> myEvents = Single.e4Array_[i].getSolarDateArray();

                            for (LocalDate e : myEvents) {

                                if (e == null) continue;

                                if (!fillMonthView) {
                                    if (currentSolarMonth != e.getMonthValue() || currentSolarYear != e.getYear())
                                        continue;
                                } else {
                                    if (!CalendarUtils.isDateInRange(e, rowStartDate, rowEndDate)) {
                                        continue;
                                    }
                                }

                                // Logs each holiday date that passed the filter, at error level.
                                Log.e("MonthWidget", "........................................................... markSeeableForSelectedMonth myEvent=" + e.toString());

                                for (DayCellView c : dayViews) {
                                    if (c.date.equals(e)) {
                                        c.type4Ids.add(i+1);

                                        if (!Single.e4Array_[i].lunar())
                                            c.useAlternateDrawable = true;

                                        c.invalidate();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }


        /**
         * @param newSelectedDate date to select
         */
        public void setSelectedDate(LocalDate newSelectedDate) {
            //we need to track selected month change
            if (selectedDate == null) {
                // On the first call the old and new selection are the same date, so the clearing
                // pass below clears the cell that is about to be selected again.
                selectedDate = newSelectedDate;
            }

            //unselect the old date in the views of its month
            int oldMonth = selectedDate.getMonthValue();
            // Any page with the old month number is affected whatever its year, and within a page
            // the cell must match on day and month.
            for (MonthView v : this.monthViews) {
                LocalDate viewMonth = v.getMonth();
                int viewMonthValue = viewMonth.getMonthValue();

                if (viewMonthValue == oldMonth) {
                    for (DayCellView c : v.dayViews) {
                        if (c.date.getDayOfMonth() == (selectedDate.getDayOfMonth())
                                && c.date.getMonthValue() == (oldMonth)) {
                            c.isSelected = false;

                            c.invalidate();
                            break;
                        }
                    }
                }
            }

            //select the new date in the views of its month
            selectedDate = newSelectedDate;
            // The new date is marked with the same month-number rule, and cells are invalidated so
            // they redraw.
            int newMonth = selectedDate.getMonthValue();
            for (MonthView v : this.monthViews) {
                LocalDate viewMonth = v.getMonth();
                int viewMonthValue = viewMonth.getMonthValue();
                if (viewMonthValue == newMonth) {
                    for (DayCellView c : v.dayViews) {
                        if (c.date.getDayOfMonth() == (selectedDate.getDayOfMonth())
                                && c.date.getMonthValue() == (selectedDate.getMonthValue())) {
                            c.isSelected = true;
                            c.invalidate();
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Pushes the new bounds to built pages, then rebuilds months with one entry per month from
         * the minimum's month through the maximum's month.
         */
        public void setDateRange(LocalDate min, LocalDate max) {
            this.rangeStart = min;
            this.rangeEnd = max;
            for (MonthView v : this.monthViews) {
                v.setSelectedRange(min, max);
            }
            LocalDate currentMin = min;
            if (min == null) {
                // A missing bound falls back to today.
                currentMin = LocalDate.now();

            }

            LocalDate currentMax = max;
            if (max == null) {
                currentMax = LocalDate.now();

            }

            this.months.clear();
            Calendar currentMonthCal = Calendar.getInstance();
            // Calendar months count from 0, hence the -1; the walk starts on the first of the
            // minimum's month.
            currentMonthCal.set(currentMin.getYear(), currentMin.getMonthValue() - 1, 1);


            // Example: min 10 January 2024 and max 5 March 2024 add January, February and March; 1
            // April is after 5 March, so the loop ends. If max falls in an earlier month than min,
            // the list stays empty.
            while (!currentMax.isBefore(CalendarUtils.calendarToLocalDate(currentMonthCal))) {
                months.add(CalendarUtils.calendarToLocalDate(currentMonthCal));
                currentMonthCal.add(Calendar.MONTH, 1);
                currentMonthCal.set(Calendar.DATE, 1);

            }
            // With POSITION_NONE this rebuilds every live page against the new list.
            this.notifyDataSetChanged();
        }


        /**
         * Only clears the old selection when the date really changes and never marks the new one;
         * onPageSelected calls setSelectedDate right after to do that.
         */
        public void updateSelectedDate(LocalDate date) {
            //handle removal of old selection
            if (this.selectedDate != null && !this.selectedDate.equals(date)) {
                int oldMonth = this.selectedDate.getMonthValue();
                for (MonthView v : this.monthViews) {
                    LocalDate viewMonth = v.getMonth();
                    int viewMonthValue = viewMonth.getMonthValue();
                    if (viewMonthValue == oldMonth) {

                        for (DayCellView c : v.dayViews) {
                            if (c.date.getDayOfMonth() == (selectedDate.getDayOfMonth())
                                    && c.date.getMonthValue() == (oldMonth)) {
                                c.isSelected = false;

                                c.invalidate();
                                break;
                            }
                        }
                    }
                }
            }


            this.selectedDate = date;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself, so identity is the match.
            return view == o;
        }


    }

    public static final class PageChangeListener implements ViewPager.OnPageChangeListener {



        /**
         * Kept for the whole life of the listener, which reads and writes the widget's public
         * fields directly.
         */
        public final MonthWidget monthWidget;
        /**
         * Set to true when the pager starts settling and back to false when a drag begins; at idle
         * a true value skips the edge-of-range callbacks.
         */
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
                    // Uses the application context for the broadcasts, with the widget's
                    // currentPosition and selectedDate.
                    boolean sent = monthWidget.broadcastNeighbourMonths(monthWidget.getContext().getApplicationContext(), monthWidget.currentPosition, monthWidget.selectedDate);

                    if (!sent) {
                        //Re-enables paging when no neighbour month is being prepared
                        monthWidget.viewPager.setPagingEnabled(true);
                    }

                    // After a settle, the first-page and last-page callbacks below are skipped.
                    if (isDragging) {

                        return;
                    }

                    // The first page reports a null month with false; the last page reports null
                    // with true. With a single page only the first-page case can fire.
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

            // The selection becomes the page's month entry, so the previously chosen day of month
            // is replaced.
            monthWidget.selectedDate = monthWidget.adapter.months.get(position);

            monthWidget.currentPosition = position;

            if (monthWidget.onMonthChangedListener != null) {
                // The listener hears about the change before the adapter's day cells are updated.
                monthWidget.onMonthChangedListener.onMonthChanged(monthWidget, monthWidget.selectedDate, false);

            }


            // The order matters: the old selection is cleared, the new one is marked, and then the
            // month's lunar and event days are flagged on its page.
            monthWidget.adapter.updateSelectedDate(monthWidget.selectedDate);
            monthWidget.adapter.setSelectedDate(monthWidget.selectedDate);
            monthWidget.adapter.markSeeableForSelectedMonth();

        }
    }
}
