/*
 * Builds one month page as a vertical stack. The stack holds 1-pixel dividers, weekday labels and
 * 42 day cells covering six weeks, starting from the date getStartCalendar computes. With
 * showWeekDayRow, the labels form a header row above six week rows. Without it, the grid is
 * transposed into seven rows, each a weekday label followed by that weekday's six dates. In both
 * layouts dayViews holds the cells in date order, so setFirstDayOfWeek and the bulk setters can
 * walk that list without knowing the layout. The setters push selection, decorations, formatters
 * and text appearances into the cells, and clicks on cells are forwarded to callbacks.
 */
package com.teltavio.calendar.gui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltavio.calendar.CalendarViewListener;
import com.teltavio.calendar.corelib.CalendarUtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import format.DayFormatter;
import format.WeekDayFormatter;

/** A month page: weekday labels and six weeks of {@link DayCellView} cells. */
@SuppressLint("ViewConstructor")
public final class MonthView extends LinearLayout
        implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Has no methods, but onClick and onLongClick cast it to CalendarViewListener, so
     * implementations must implement that too.
     */
    public interface MonthViewCallbacks {

    }

    /**
     * Seven labels for seven consecutive days starting at firstDayOfWeek, in the order
     * setFirstDayOfWeek relabels them.
     */
    public final ArrayList<WeekDayView> weekDayViews = new ArrayList<>();
    /**
     * Always 42 cells in chronological order (six weeks of seven days), whichever layout built
     * them; re-dating in setFirstDayOfWeek relies on that order.
     */
    public final ArrayList<DayCellView> dayViews = new ArrayList<>();
    /**
     * Filled by setDayViewDecorators; order matters because a later matching entry overrides an
     * earlier one's background and disabled flag.
     */
    public final ArrayList<DayDecorator> dayDecorators = new ArrayList<>();
    /**
     * A Calendar DAY_OF_WEEK constant (Calendar.SUNDAY is 1, Calendar.SATURDAY is 7) that starts
     * each week.
     */
    public int firstDayOfWeek;
    /**
     * getStartCalendar aligns from this date's own day of month, while setSelectedRange compares
     * only its month value.
     */
    public final LocalDate month;
    /**
     * Replaced by a new instance on every getStartCalendar call, so a reference kept across calls
     * no longer tracks this field.
     */
    public Calendar calendar = Calendar.getInstance();
    /**
     * Either bound may be null; both are passed unchanged to CalendarUtils.isDateInRange.
     */
    public LocalDate selectionStart = null;
    public LocalDate selectionEnd = null;
    /**
     * Read only when getStartCalendar or setSelectedRange runs, so the constructor always lays out
     * cells as if it were false.
     */
    public boolean showOtherDates = false;
    /**
     * While null, clicks and long clicks on cells are ignored.
     */
    public MonthViewCallbacks callbacks;

    public MonthView(
            @NonNull Context context,
            @NonNull LocalDate month,
            int firstDayOfWeek,
            boolean showWeekDayRow) {
        super(context);

        this.month = month;
        this.firstDayOfWeek = firstDayOfWeek;

        this.setOrientation(VERTICAL);

        this.setClickable(true);
        this.setLongClickable(true);
        // Lets children draw outside their own bounds instead of being cut off at the row edges.
        this.setClipChildren(false);
        this.setClipToPadding(false);

        // Date of the first cell, already on firstDayOfWeek; it is advanced one day per view
        // created.
        Calendar startCalendar = getStartCalendar();

        // Month division line
        addDivider(this);

        if (showWeekDayRow) {
            // Total 7 rows. First row ie for weekdays
            LinearLayout weekRow0 = new LinearLayout(getContext());
            weekRow0.setOrientation(LinearLayout.HORIZONTAL);
            this.addView(weekRow0, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0));
            // Walks seven consecutive days only to read their weekday, so the label order follows
            // firstDayOfWeek; for example, a first day of 2 gives Monday through Sunday.
            for (int i = 0; i < 7; i++, startCalendar.add(Calendar.DATE, 1)) {
                WeekDayView wdv = new WeekDayView(context, startCalendar.get(Calendar.DAY_OF_WEEK));
                weekDayViews.add(wdv);
                weekRow0.addView(wdv, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
            }

            // Re-fetched because the label loop moved the calendar seven days ahead; reusing it
            // would start the grid one week late.
            startCalendar = getStartCalendar();
            for (int i = 0; i < 6; i++) {
                addDivider(this);
                // Every week row follows its own divider; cells get width 0 and weight 1 so the
                // seven share the row width equally.
                ViewGroup row = addWeekRow(this);
                for (int j = 0; j < 7; j++, startCalendar.add(Calendar.DATE, 1)) {
                    LocalDate date = CalendarUtils.calendarToLocalDate(startCalendar);
                    DayCellView dayView = new DayCellView(context, date);
                    dayView.setOnClickListener(this);
                    dayView.setOnLongClickListener(this);
                    dayViews.add(dayView);
                    row.addView(dayView, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
                }
            }
        } else {
            // when Week day title Row is not shown, each of the 7 rows
            // holds one weekday label followed by its 6 dates

            ViewGroup row0 = addWeekRow(this);
            // Dividers go between rows only; the divider added after the branch closes the last
            // row.
            addDivider(this);

            ViewGroup row1 = addWeekRow(this);
            addDivider(this);

            ViewGroup row2 = addWeekRow(this);
            addDivider(this);

            ViewGroup row3 = addWeekRow(this);
            addDivider(this);

            ViewGroup row4 = addWeekRow(this);
            addDivider(this);

            ViewGroup row5 = addWeekRow(this);
            addDivider(this);

            ViewGroup row6 = addWeekRow(this);

            // Labels take seven consecutive days, so row k is labelled with the k-th weekday
            // counted from firstDayOfWeek.
            WeekDayView wdv_0 = new WeekDayView(context, startCalendar.get(Calendar.DAY_OF_WEEK));
            weekDayViews.add(wdv_0);
            row0.addView(wdv_0, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
            startCalendar.add(Calendar.DATE, 1);

            WeekDayView wdv_1 = new WeekDayView(context, startCalendar.get(Calendar.DAY_OF_WEEK));
            weekDayViews.add(wdv_1);
            row1.addView(wdv_1, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
            startCalendar.add(Calendar.DATE, 1);

            WeekDayView wdv_2 = new WeekDayView(context, startCalendar.get(Calendar.DAY_OF_WEEK));
            weekDayViews.add(wdv_2);
            row2.addView(wdv_2, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
            startCalendar.add(Calendar.DATE, 1);

            WeekDayView wdv_3 = new WeekDayView(context, startCalendar.get(Calendar.DAY_OF_WEEK));
            weekDayViews.add(wdv_3);
            row3.addView(wdv_3, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
            startCalendar.add(Calendar.DATE, 1);

            WeekDayView wdv_4 = new WeekDayView(context, startCalendar.get(Calendar.DAY_OF_WEEK));
            weekDayViews.add(wdv_4);
            row4.addView(wdv_4, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
            startCalendar.add(Calendar.DATE, 1);

            WeekDayView wdv_5 = new WeekDayView(context, startCalendar.get(Calendar.DAY_OF_WEEK));
            weekDayViews.add(wdv_5);
            row5.addView(wdv_5, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
            startCalendar.add(Calendar.DATE, 1);

            WeekDayView wdv_6 = new WeekDayView(context, startCalendar.get(Calendar.DAY_OF_WEEK));
            weekDayViews.add(wdv_6);
            row6.addView(wdv_6, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
            startCalendar.add(Calendar.DATE, 1);

            // Each pass of this loop is one week: it appends one date to each of the seven rows.
            // Rows therefore read across as the same weekday in successive weeks, while dayViews
            // still receives all 42 dates in order.
            startCalendar = getStartCalendar();
            for (int i = 0; i < 6; i++) {
                LocalDate date0 = CalendarUtils.calendarToLocalDate(startCalendar);
                DayCellView day_0 = new DayCellView(context, date0);
                day_0.setOnClickListener(this);
                day_0.setOnLongClickListener(this);
                dayViews.add(day_0);
                row0.addView(day_0, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
                startCalendar.add(Calendar.DATE, 1);

                LocalDate date1 = CalendarUtils.calendarToLocalDate(startCalendar);
                DayCellView day_1 = new DayCellView(context, date1);
                day_1.setOnClickListener(this);
                day_1.setOnLongClickListener(this);
                dayViews.add(day_1);
                row1.addView(day_1, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
                startCalendar.add(Calendar.DATE, 1);

                LocalDate date2 = CalendarUtils.calendarToLocalDate(startCalendar);
                DayCellView day_2 = new DayCellView(context, date2);
                day_2.setOnClickListener(this);
                day_2.setOnLongClickListener(this);
                dayViews.add(day_2);
                row2.addView(day_2, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
                startCalendar.add(Calendar.DATE, 1);

                LocalDate date3 = CalendarUtils.calendarToLocalDate(startCalendar);
                DayCellView day_3 = new DayCellView(context, date3);
                day_3.setOnClickListener(this);
                day_3.setOnLongClickListener(this);
                dayViews.add(day_3);
                row3.addView(day_3, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
                startCalendar.add(Calendar.DATE, 1);

                LocalDate date4 = CalendarUtils.calendarToLocalDate(startCalendar);
                DayCellView day_4 = new DayCellView(context, date4);
                day_4.setOnClickListener(this);
                day_4.setOnLongClickListener(this);
                dayViews.add(day_4);
                row4.addView(day_4, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
                startCalendar.add(Calendar.DATE, 1);

                LocalDate date5 = CalendarUtils.calendarToLocalDate(startCalendar);
                DayCellView day_5 = new DayCellView(context, date5);
                day_5.setOnClickListener(this);
                day_5.setOnLongClickListener(this);
                dayViews.add(day_5);
                row5.addView(day_5, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
                startCalendar.add(Calendar.DATE, 1);

                LocalDate date6 = CalendarUtils.calendarToLocalDate(startCalendar);
                DayCellView day_6 = new DayCellView(context, date6);
                day_6.setOnClickListener(this);
                day_6.setOnLongClickListener(this);
                dayViews.add(day_6);
                row6.addView(day_6, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
                startCalendar.add(Calendar.DATE, 1);
            }
        }

        addDivider(this);
    }

    public static void addDivider(LinearLayout parent) {
        View divider = new View(parent.getContext());
        divider.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, 1));
        divider.setBackgroundColor(Color.parseColor("#000000"));
        parent.addView(divider);
    }

    public static LinearLayout addWeekRow(LinearLayout parent) {
        LinearLayout curRow = new LinearLayout(parent.getContext());
        curRow.setOrientation(LinearLayout.HORIZONTAL);
        // Height 0 with weight 1 gives every week row an equal share of the height left after the
        // wrap-content header row and the dividers.
        parent.addView(curRow, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        return curRow;
    }

    /** @return The Calendar used internally. */
    @NonNull public final Calendar getStartCalendar() {
        calendar = Calendar.getInstance();
        // Uses month's own day of month; the time of day stays at the instant getInstance was
        // called.
        calendar.set(month.getYear(), month.getMonthValue() - 1, month.getDayOfMonth());
        calendar.setFirstDayOfWeek(this.firstDayOfWeek);
        final int currentDow = calendar.get(Calendar.DAY_OF_WEEK);
        // Days to move to reach firstDayOfWeek, between -6 and 6 before the adjustment below.
        int offset = this.firstDayOfWeek - currentDow;

        // A non-positive offset already moves backwards and is kept, while a positive one is
        // turned backwards by subtracting 7. When showOtherDates is true an offset of 0 also
        // becomes -7, so a date already on firstDayOfWeek is preceded by a full earlier week.
        // Example: Wednesday (4) with Sunday (1) first gives -3, and with Saturday (7) first gives
        // 3 - 7 = -4.
        if (!(showOtherDates ? (offset < 0) : (offset <= 0))) {
            offset -= 7;
        }

        calendar.add(Calendar.DATE, offset);
        return calendar;
    }

    /**
     * Set a range to the current selection used mostly for display purposes.
     *
     * @param from the first {@link LocalDate} to be selected
     * @param to the last {@link LocalDate} to be selected
     */
    public final void setSelectedRange(@Nullable LocalDate from, @Nullable LocalDate to) {
        this.selectionStart = from;
        this.selectionEnd = to;
        final int month = this.month.getMonthValue();
        final Iterator<DayCellView> iterator = dayViews.iterator();
        while (iterator.hasNext()) {
            final DayCellView dayView = iterator.next();
            final LocalDate date = dayView.getDate();
            final boolean showOtherDates = this.showOtherDates;
            final boolean isInRange = CalendarUtils.isDateInRange(date, selectionStart, selectionEnd);
            final boolean withinMonth = date.getMonthValue() == month;
            // A cell from a neighbouring month is never marked selected, even when its date falls
            // inside the range.
            dayView.setupSelection(showOtherDates, withinMonth && isInRange);
            // Each cell redraws its state right after its selection changes.
            dayView.refreshState();
        }
    }

    @NonNull public LocalDate getMonth() {
        return month;
    }

    public boolean getShowOtherDates() {
        return showOtherDates;
    }

    @Override
    public final void onClick(final View v) {
        if (v instanceof DayCellView) {
            DayCellView dayCellView = ((DayCellView) v);
            // A click is ignored without callbacks; callbacks that are not a
            // CalendarViewListener make the cast throw ClassCastException.
            if (callbacks != null) {
                LocalDate localDate = dayCellView.getDate();
                ((CalendarViewListener) callbacks).onDateClick(localDate);
            }
        }
    }

    @Override
    public final boolean onLongClick(View v) {
        // Uses the same cast to CalendarViewListener as onClick, with the same requirement on
        // callbacks.
        if (v instanceof DayCellView && callbacks != null) {
            DayCellView dayCellView = ((DayCellView) v);
            Context context = getContext();
            LocalDate date = dayCellView.getDate();
            ((CalendarViewListener) callbacks).onAdhikaClickOrAddEvent(context, date);
        }
        // Returning true consumes every long press, even an ignored one, so Android does not also
        // deliver a click for that touch.
        return true;
    }

    /**
     * Passing null stops forwarding of clicks and long clicks.
     */
    public void setCallbacks(MonthViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setDateTextAppearance(int taId) {
        final Iterator<DayCellView> iterator = dayViews.iterator();
        while (iterator.hasNext()) {
            DayCellView dayView = iterator.next();
            // Uses the context-taking setTextAppearance form on each of the 42 cells.
            dayView.setTextAppearance(getContext(), taId);
        }
    }

    public void setDayFormatter(DayFormatter formatter) {
        final Iterator<DayCellView> iterator = dayViews.iterator();
        while (iterator.hasNext()) {
            DayCellView dayView = iterator.next();
            // The same formatter instance is shared by every cell.
            dayView.setDayFormatter(formatter);
        }
    }

    public void setDayViewDecorators(@Nullable List<DayDecorator> dayViewDecorators) {
        // Entries are copied into the view's own list, so later edits to the caller's list have no
        // effect. Passing null leaves no decorators, and the loop below then resets every cell to
        // not disabled with no custom background.
        dayDecorators.clear();
        if (dayViewDecorators != null) {
            dayDecorators.addAll(dayViewDecorators);
        }

        LinkedList<Object> dayViewSpans = new LinkedList<>();
        final Iterator<DayCellView> iterator = dayViews.iterator();
        while (iterator.hasNext()) {
            final DayCellView dayView = iterator.next();
            dayViewSpans.clear();
            Drawable customBackground = null;
            boolean isDecoratedAsDisabled = false;
            Iterator<DayDecorator> decoratorIterator = dayDecorators.iterator();
            // Decorators are tried in list order. For each match, a non-null background replaces
            // the earlier one, spans accumulate and the disabled flag is overwritten. Example: A
            // (background, disabled true) and then B (no background, disabled false) both match,
            // so the cell keeps A's background and ends up not disabled.
            while (true) {
                if (!decoratorIterator.hasNext()) {
                    break;
                }
                DayDecorator decorator = decoratorIterator.next();
                if (decorator.filter.shouldDecorate(dayView.getDate())) {
                    if (decorator.decoration.background != null) {
                        customBackground = decorator.decoration.background;
                    }
                    dayViewSpans.addAll(decorator.decoration.spans);
                    // the last matching decorator decides the flag
                    isDecoratedAsDisabled = decorator.decoration.disabled;
                }
            }

            // A cell with no match gets false and a null background, which clears any earlier
            // decoration.
            dayView.isDisabled = isDecoratedAsDisabled;
            dayView.refreshState();
            dayView.setCustomBackground(customBackground);
        }
    }

    public void setFirstDayOfWeek(int dw) {
        // Stored before getStartCalendar runs, so the new alignment is used.
        this.firstDayOfWeek = dw;

        Calendar calendar = this.getStartCalendar();
        // The start date is already on dw, so the weekday stays dw; the labels then read seven
        // consecutive days from it.
        calendar.set(Calendar.DAY_OF_WEEK, dw);
        final Iterator<WeekDayView> weekDayViewIterator = weekDayViews.iterator();
        while (weekDayViewIterator.hasNext()) {
            WeekDayView weekDayView = weekDayViewIterator.next();
            weekDayView.setDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));
            calendar.add(Calendar.DATE, 1);
        }
        // Re-fetched because the label loop advanced the previous calendar. Cells are re-dated in
        // dayViews order, which is chronological for both layouts.
        calendar = this.getStartCalendar();
        final Iterator<DayCellView> dateCellViewIterator = dayViews.iterator();
        while (dateCellViewIterator.hasNext()) {
            DayCellView dayView = dateCellViewIterator.next();
            dayView.setDay(CalendarUtils.calendarToLocalDate(calendar));
            calendar.add(Calendar.DATE, 1);
        }
    }

    public void setShowOtherDates(boolean showOtherDates) {
        // Only stores the flag; it takes effect at the next getStartCalendar or setSelectedRange
        // call.
        this.showOtherDates = showOtherDates;
    }

    public void setWeekDayFormatter(WeekDayFormatter formatter) {
        final Iterator<WeekDayView> weekDayViewIterator = weekDayViews.iterator();
        while (weekDayViewIterator.hasNext()) {
            WeekDayView weekDayView = weekDayViewIterator.next();
            // A null formatter falls back to DEFAULT. With no labels the loop never runs.
            if (formatter == null) formatter = WeekDayFormatter.DEFAULT;
            weekDayView.setWeekDayFormatter(formatter);
        }
    }

    public void setWeekDayTextAppearance(int taId) {
        final Iterator<WeekDayView> weekDayViewIterator = weekDayViews.iterator();
        while (weekDayViewIterator.hasNext()) {
            WeekDayView weekDayView = weekDayViewIterator.next();
            // Applied to each weekday label through the context-taking setTextAppearance form.
            weekDayView.setTextAppearance(getContext(), taId);
        }
    }
}
