/*
 * Builds Android calendar-provider events, and CSV rows, for computed calendar dates, and lists
 * the writable device calendars with their event counts. loadCalendars takes each calendar that
 * has an owner, editor, contributor or root access level. For each one it turns the buildDateRange
 * result into a millisecond window and counts all events, dirty events and events that carry the
 * app's extended property, then sorts the calendars into a local set and an other set.
 * initAdapters puts those sets into spinner adapters held in static fields. An instance serves one
 * CalendarInfo: its constructor inserts a new calendar when the id is -1 and fixes the default
 * event time, and the three build methods then return ContentValues, which CsvExporter can turn
 * into CSV rows when the calendar id is 0.
 */
package calendar.export;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.teltavio.calendar.MainActivity;
import com.teltavio.calendar.R;
import com.teltavio.calendar.gui.Single;
import com.teltavio.calendar.corelib.Current;
import com.teltavio.calendar.corelib.CalendarStyles;
import com.teltavio.calendar.corelib.CalendarUtils;
import com.teltavio.calendar.corelib.EkadashiFast;
import com.teltavio.calendar.corelib.LocationUtils;
import com.teltavio.calendar.corelib.LunarCalendar;
import com.teltavio.calendar.corelib.SolarDay;
import com.mhuss.AstroLib.AstroDate;

import com.teltavio.calendar.corelib.CommonUtils;
import astro.Angle;
import astro.ArcBounds;
import astro.Coordinates;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

public final class CalendarExporter {
    /**
     * Projection for the ExtendedProperties queries in countExportedEvents. Only the row count of
     * those queries is read, so the column order is not relied on.
     */
    public static final String[] extendedPropertiesProjection = {"_id", "event_id", "name", "value"};
    /**
     * Set by initAdapters only when the matching set is non-empty; otherwise each keeps its
     * earlier value, which is null until a first non-empty load.
     */
    public static CalendarAdapter localAdapter;
    public static CalendarAdapter otherAdapter;
    /**
     * The provider requires account_name and account_type when CALLER_IS_SYNCADAPTER is true, so
     * this URI is built for the target calendar's account.
     */
    public final Uri extendedPropertiesUri;
    /**
     * Target calendar. Its id decides whether the constructor inserts a calendar, and through
     * isSaved() whether the builders add the CSV_ fields. The constructor writes the id of a newly
     * inserted calendar back into it.
     */
    public final CalendarInfo calendar;
    public final Resources resources;
    /**
     * Clock time used to start holiday and masa events. It comes from the export settings and
     * falls back to 1:10 when out of range.
     */
    public int defaultHour, defaultMinute;

    /**
     * The insert is a side effect of construction: for an id of -1, calendar.values must already
     * hold the new calendar's columns, which only the CalendarInfo(String, String, ContentValues)
     * constructor sets.
     */
    public CalendarExporter(CalendarInfo srcCalendar, CalendarExportFragment.ExportSettings mExportSettings, Context context) {
        final ContentResolver cr = context.getContentResolver();
        resources = context.getResources();
        calendar = srcCalendar;
        // Only the three-argument CalendarInfo constructor sets the id to -1; calendars read from
        // the provider carry their real row id.
        boolean mAddCalendar = calendar.calendarId == -1L;               // only if we did not chose existing calendar
        final String accountName = calendar.accountName, accountType = calendar.accountType;
        Uri eventsUri;
        eventsUri = CalendarContract.Events.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter("account_type", accountType)
                .appendQueryParameter("account_name", accountName).build();

        if (mAddCalendar) {
            Uri.Builder builder = CalendarContract.Calendars.CONTENT_URI.buildUpon();
            builder.appendQueryParameter("account_type", accountType);
            builder.appendQueryParameter("account_name", accountName);
            // Inserting into Calendars is allowed only as a sync adapter, so the flag and both
            // account parameters are all required here.
            builder.appendQueryParameter("caller_is_syncadapter", "true");
            Uri uri = cr.insert(builder.build(), calendar.values);
            // The new row id is the last segment of the returned URI, so a URI ending in /17 gives
            // id 17. A null result from the insert ends the constructor with a
            // NullPointerException.
            calendar.calendarId = Long.parseLong(uri.getLastPathSegment());
        }
        extendedPropertiesUri = CalendarContract.ExtendedProperties.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter("account_name", accountName)
                .appendQueryParameter("account_type", accountType).build();

        defaultHour = mExportSettings.hour;
        defaultMinute = mExportSettings.minute;
        // An out-of-range hour or minute resets both values, not just the bad one. For example,
        // -1:30 becomes 1:10 and 5:75 becomes 1:10.
        if (defaultHour < 0 || defaultMinute < 0 || defaultHour > 24 || defaultMinute > 60) {
            defaultHour = 1;
            defaultMinute = 10;
        }
    }

    /**
     * Counts the non-deleted events of calendar id whose dtstart is at or after dateStart and
     * whose dtend is at or before dateEnd, both in epoch milliseconds. With hasChanges set, only
     * rows with dirty=1 count. The "_count" projection returns one row, whose first column is
     * read; a null or empty cursor gives 0.
     */
    public static int countEvents(@NonNull Context context, String id, long dateStart, long dateEnd, boolean hasChanges) {
        final String[] projection = new String[]{"_count"};
        String select = "calendar_id=" + id + " AND (dtstart>=" + Long.toString(dateStart) + ") AND (dtend<=" + Long.toString(dateEnd) + ") AND (deleted=0)";
        if (hasChanges) {
            select += " AND (dirty=1 )";
        }
        int count = 0;
        final Cursor cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, projection, select, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }
        // The cursor is closed on every path, including when it was empty.
        if (cursor != null && !cursor.isClosed()) cursor.close();
        return count;
    }

    /**
     * Makes one ExtendedProperties query for each event in the window. An event counts only when
     * exactly one property row matches. No match adds nothing, and two or more matches log an
     * error and also add nothing, so the result is at most the event count.
     */
    public static int countExportedEvents(@NonNull Context context, String id, long dateStart, long dateEnd) {
        final String[] projection = new String[]{"_id"};
        String select = "calendar_id=" + id + " AND (dtstart>=" + Long.toString(dateStart) + ") AND (dtend<=" + Long.toString(dateEnd) + ") AND (deleted=0)";
        int count = 0;
        final Cursor cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, projection, select, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            String extendedProperties_type = context.getResources().getString(R.string.extended_properties_type);
            String extendedProperties_name = context.getResources().getString(R.string.extended_properties_name);
            String value = context.getResources().getString(R.string.acd_email_short);
            cursor.moveToFirst();
            do {
                final long eventId = cursor.getLong(0);
                // The property name is the type and name resource strings joined by a colon, and
                // the value is a third resource string. Both must match exactly.
                select = "event_id=" + eventId + " AND name='" + extendedProperties_type + ":" + extendedProperties_name + "' AND value='" + value + "'";

                final Cursor cursor_ = context.getApplicationContext().getContentResolver().query
                        (CalendarContract.ExtendedProperties.CONTENT_URI, extendedPropertiesProjection, select, null, null);
                if (cursor_ != null && cursor_.getCount() > 0) {
                    if (cursor_.getCount() != 1) {
                        Log.e("ExportCalendar", "Error! Got " + cursor_.getCount() + " results, expected 1.");
                    } else count++;
                }
                if (cursor_ != null && !cursor_.isClosed()) cursor_.close();
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();
        return count;
    }

    @NonNull
    public static CalendarSets loadCalendars(@NonNull Context context, int date_range) {
        // The column order is fixed: CalendarInfo(Cursor, ...) reads id, name, account name,
        // account type, owner and time zone at indices 0 to 5, and the loop below reads indices 0,
        // 1 and 3.
        final String[] projection = new String[]{"_id", CalendarContract.Calendars.NAME, CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.Calendars.OWNER_ACCOUNT, CalendarContract.Calendars.CALENDAR_TIME_ZONE};

        CalendarInfo calendarInfo;
        HashSet<CalendarInfo> localCalendars = new HashSet<>();
        HashSet<CalendarInfo> otherCalendars = new HashSet<>();

        // The four placeholders are filled in order from aLevels, so any one of the four access
        // levels matches.
        final String select = "(calendar_access_level =  ? OR calendar_access_level =  ? OR calendar_access_level =  ? OR calendar_access_level =  ?)";
        String[] aLevels = new String[]{
                Integer.toString(CalendarContract.Calendars.CAL_ACCESS_OWNER),
                Integer.toString(CalendarContract.Calendars.CAL_ACCESS_EDITOR),
                Integer.toString(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR),
                Integer.toString(CalendarContract.Calendars.CAL_ACCESS_ROOT)
        };
        // Rows arrive in ascending id order, but they go into HashSets, so the adapter lists built
        // from those sets do not keep this order.
        String order_by = "_id ASC";

        // Equal CalendarInfo objects (same account name, type, display name and id) collapse to
        // one entry in each set.
        try (Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, projection, select, aLevels, order_by)) {
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Calendars with a null NAME are skipped before any counting, so they never
                    // appear in either set.
                    if (cursor.getString(1) == null) continue;
                    // The range is recomputed for every calendar row from the same index, and each
                    // row then makes two or three counting queries plus one query per event.
                    DateRange range = buildDateRange(date_range);
                    long dT = (long) (24.0 * 60.0 * 60.0 * 1000.0) * 1;         // one day in milliseconds
                    // The offset is in days and is converted to milliseconds: startJd 0.25 moves
                    // the start back 0.25 × 86,400,000 = 21,600,000 ms, which is six hours.
                    long dateStart = range.startDate.getTimeInMillis() - (long) (range.startJd * (24.0 * 60.0 * 60.0 * 1000.0));
                    // The end gets the same kind of shift plus one day (dT = 86,400,000 ms), so
                    // events on the last day of the range still fall inside the window.
                    long dateEnd = range.endDate.getTimeInMillis() - (long) (range.endJd * (24.0 * 60.0 * 60.0 * 1000.0)) + dT;

                    String eid = cursor.getString(0);
                    String atype = cursor.getString(3);
                    String aname = cursor.getString(2);
                    int eventCount = countEvents(context, eid, dateStart, dateEnd, false);
                    int dirtyEventCount = 0;
                    // Dirty events are counted only for non-LOCAL accounts; local calendars keep a
                    // dirty count of 0, so their toString never shows a bracketed count.
                    if (!cursor.getString(3).equals("LOCAL"))
                        dirtyEventCount = countEvents(context, cursor.getString(0), dateStart, dateEnd, true);
                    int exportedCount = countExportedEvents(context, cursor.getString(0), dateStart, dateEnd);
                    calendarInfo = new CalendarInfo(cursor, eventCount, exportedCount, dirtyEventCount);
                    if (cursor.getString(3).equals("LOCAL")) localCalendars.add(calendarInfo);
                    else otherCalendars.add(calendarInfo);
                }
            }
        } catch (Exception e) {
            // Any exception stops the scan, and the calendars collected before it are still
            // returned.
            Log.e("ExportCalendar", "Exception in " + CalendarExporter.class.getName() + "\n" + e.toString());
        }
        return new CalendarSets(localCalendars, otherCalendars);
    }

    /**
     * Each set is copied into a list for its spinner adapter. Turning notifyOnChange off means
     * later add or remove calls do not redraw the list until notifyDataSetChanged is called.
     */
    public static void initAdapters(@NonNull Context context, CalendarSets calendarSets) {
        Set<CalendarInfo> localCalendars = calendarSets.localCalendars;
        Set<CalendarInfo> otherCalendars = calendarSets.otherCalendars;

        if (localCalendars.size() > 0) {
            Log.e("ExportCalendar", ">    initAdapter()");
            localAdapter = new CalendarAdapter(context, new ArrayList<>(localCalendars));
            localAdapter.setNotifyOnChange(false);
        }
        if (otherCalendars.size() > 0) {
            otherAdapter = new CalendarAdapter(context, new ArrayList<>(otherCalendars));
            otherAdapter.setNotifyOnChange(false);
        }
    }

    /**
     * Index 0 covers the month of the selected date, and index 1 covers tithi dates 1 to 30 of the
     * masa found for the current chandravarsha's day. Index 2 runs from the selected date to
     * LunarCalendar.rangeEndJd, and index 3 from rangeStartJd to rangeEndJd. Any other index gives
     * the current time for both ends with zero offsets.
     */
    @NonNull
    public static DateRange buildDateRange(int date_range_index) {
        Calendar startDate;
        Calendar endDate;
        // The offsets stay 0 for the default branch, so loadCalendars then subtracts nothing from
        // either end.
        double jSD = 0, jED = 0;
        switch (date_range_index) {
            case 3:
                startDate = CalendarUtils.jdToGregorianCalendar(CalendarUtils.roundToHalf(LunarCalendar.rangeStartJd));
                endDate = CalendarUtils.jdToGregorianCalendar(CalendarUtils.roundToHalf(LunarCalendar.rangeEndJd));
                jSD = LunarCalendar.adjustForDst(Current.jdCorrectionTZ, CalendarUtils.roundToHalf(
                        LunarCalendar.rangeStartJd) + 12.0);
                jED = LunarCalendar.adjustForDst(Current.jdCorrectionTZ, CalendarUtils.roundToHalf(
                        LunarCalendar.rangeEndJd) + 12.0);
                break;
            case 2:
                LocalDate startDateTemp = MainActivity.getSelectedDate();
                // The AstroDate is built from the selected day, month and year with a final
                // argument of 0, and its jd becomes the start of the range.
                AstroDate astroDate = new AstroDate(startDateTemp.getDayOfMonth(), startDateTemp.getMonthValue(), startDateTemp.getYear(), 0);
                double _jD = AstroDate.jd(astroDate);
                startDate = CalendarUtils.jdToGregorianCalendar(_jD);
                endDate = CalendarUtils.jdToGregorianCalendar(CalendarUtils.roundToHalf(LunarCalendar.rangeEndJd));
                jSD = LunarCalendar.adjustForDst(Current.jdCorrectionTZ, CalendarUtils.roundToHalf(_jD) + 12.0);
                jED = LunarCalendar.adjustForDst(Current.jdCorrectionTZ, CalendarUtils.roundToHalf(
                        CalendarUtils.roundToHalf(LunarCalendar.rangeEndJd)) + 12.0);
                break;
            case 0:
                LocalDate date = MainActivity.getSelectedDate();
                astroDate = new AstroDate(1, date.getMonthValue(), date.getYear(), 0);
                double firstSolarDayStart = AstroDate.jd(astroDate);
                // The month after December is 13, which wraps to month 1 of the next year, so the
                // next month's first day is always a valid date.
                int month = date.getMonthValue() + 1;
                int year = date.getYear();
                if (month == 13) {
                    month = 1;
                    year++;
                }
                astroDate = new AstroDate(1, month, year, 0);
                double jDN = AstroDate.jd(astroDate);
                // One day before the next month's first day is the start of this month's last day.
                // For a 30-day month, that is firstSolarDayStart + 29.
                double lastSolarDayStart = jDN - 1.0;

                startDate = CalendarUtils.jdToGregorianCalendar(firstSolarDayStart);
                endDate = CalendarUtils.jdToGregorianCalendar(lastSolarDayStart);
                jSD = LunarCalendar.adjustForDst(Current.jdCorrectionTZ, firstSolarDayStart + 12.0);
                // The end offset is evaluated at the next month's first day (jDN), not at
                // lastSolarDayStart.
                jED = LunarCalendar.adjustForDst(Current.jdCorrectionTZ, jDN + 12.0);
                break;
            case 1:
                double chandravarshaJd = CalendarUtils.roundToHalf(Current.chandravarsha.julianDay);
                int mI = Current.chandravarsha.findMasaIndex(chandravarshaJd);
                // Tithi dates 1 and 30 of masa mI at the prime location bound the range. Their
                // sunrise JDs give the Calendars, and their midnight JDs give the offsets.
                SolarDay firstSolarDay = Current.chandravarsha.getTithiDate(mI, 1, Current.prime_location_index);
                firstSolarDayStart = firstSolarDay.longSunriseJd();
                SolarDay lastSolarDay = Current.chandravarsha.getTithiDate(mI, 30, Current.prime_location_index);
                lastSolarDayStart = lastSolarDay.longSunriseJd();
                startDate = CalendarUtils.jdToGregorianCalendar(CalendarUtils.roundToHalf(firstSolarDayStart));
                endDate = CalendarUtils.jdToGregorianCalendar(CalendarUtils.roundToHalf(lastSolarDayStart));
                jSD = LunarCalendar.adjustForDst(Current.jdCorrectionTZ, firstSolarDay.jdMidnight + 0.5);
                jED = LunarCalendar.adjustForDst(Current.jdCorrectionTZ, lastSolarDay.jdMidnight + 0.5);
                break;
            default:
                startDate = Calendar.getInstance();
                // Both fields refer to the same Calendar object, so a change made through one is
                // visible through the other.
                endDate = startDate;
                break;
        }
        return new DateRange(startDate, jSD, endDate, jED);
    }

    /**
     * ekadashiIndex is 1-based and indexes both Current.fastEkadashiArray_ and
     * Current.nameEkadashiArray_. With reminder set, the event spans lowerBound to endTime on the
     * endArc's day. Without it, the event is a zero-length entry at the startArc's sunrise.
     * eventLocation appears only in the description, while the eventLocation column takes
     * Current.location.
     */
    public final ContentValues buildFastEvent(boolean reminder, String eventLocation, int ekadashiIndex) {
        EkadashiFast[] ekadashiFastArray_ = Current.fastEkadashiArray_;
        // Index 1 selects element 0; an index of 0 would throw ArrayIndexOutOfBoundsException.
        ekadashiIndex--;
        EkadashiFast fast = ekadashiFastArray_[ekadashiIndex];

        ContentValues event = new ContentValues();
        event.put("calendar_id", calendar.calendarId);
        event.put("deleted", 0);
        event.put("isOrganizer", 1);
        event.put("hasExtendedProperties", 1);
        event.put("eventLocation", Current.location);
        // dtstart and dtend are stored as UTC epoch milliseconds, so the event is tagged with the
        // UTC zone id.
        event.put("eventTimezone", TimeZone.getTimeZone("UTC").getID());
        event.put("availability", 1);
        event.put("guestsCanInviteOthers", 1);
        event.put("guestsCanModify", 1);
        event.put("allDay", 0);
        // This is the same fixed ARGB value that buildHolidayEvent uses for its default branch.
        int ekadashiColor = 0xffe55a0e;
        event.put("eventColor", ekadashiColor);

        LocalDate startDate = fast.date;
        // The following day appears only in the description's break-time line; the timed fields
        // use endArc instead.
        LocalDate endDate = startDate.plusDays(1);

        double endTime = fast.endTime;
        // An end at or before lowerBound becomes 1.0, a whole day after the day's midnight JD. For
        // example, lowerBound 0.30 with endTime 0.25 gives an end of 1.0.
        if (endTime <= fast.lowerBound) endTime = 1.0;
        SolarDay starter = fast.startArc;
        String fastEventBeginTimeString = CommonUtils.formatTimeOfDay(starter.shortSunriseFraction());
        String fastEventStopTimeString = CommonUtils.formatTimeOfDay(fast.lowerBound);
        // The begin text comes from the starter's short sunrise fraction, while the stop and
        // continue texts come from lowerBound and from the possibly replaced endTime.
        String fastEventContTimeString = CommonUtils.formatTimeOfDay(endTime);
        String fastEventBeginTimeStringDesc = resources.getString(R.string.title_fast_begin_time) + " " + fastEventBeginTimeString;
        String fastEventStopTimeStringDesc = resources.getString(R.string.title_fast_break_time) + " " + fastEventStopTimeString + " "
                + resources.getString(R.string.title_fast_break_time2) + " " + fastEventContTimeString;
        StringBuilder descStringBuilder = new StringBuilder(250);
        descStringBuilder.append(" \u2022 " + eventLocation + " \u2022 ");
        descStringBuilder.append("\n");
        descStringBuilder.append(" \u2022 " + startDate.format(CalendarStyles.dateFormatters[Current.dtfmt_index]) + " \u2022 " + fastEventBeginTimeStringDesc);
        descStringBuilder.append("\n");
        descStringBuilder.append(" \u2022 " + endDate.format(CalendarStyles.dateFormatters[Current.dtfmt_index]) + " \u2022 " + fastEventStopTimeStringDesc);
        descStringBuilder.append("\n");
        descStringBuilder.append(Current.appName + " ver. " + Current.PACKAGE_VERSION_);
        // A trailing period is appended only when prime_location_index is 0.
        if (Current.prime_location_index == 0)
            descStringBuilder.append(".");
        event.put("description", descStringBuilder.toString());

        if (reminder) {
            event.put("title", Current.nameEkadashiArray_[ekadashiIndex] + " " + resources.getString(R.string.title_main) + "\n" + fastEventStopTimeStringDesc);
            double eventTimeEST = fast.lowerBound;
            double soldayJd = fast.endArc.jdMidnight;
            double adjust = LunarCalendar.adjustForDst(Current.jdCorrectionTZ, soldayJd + 0.5);
            // Times are day fractions added to the day's midnight JD, minus the DST adjustment.
            Calendar beginDT = CalendarUtils.jdToGregorianCalendar(soldayJd + eventTimeEST - adjust);
            // Clearing seconds and milliseconds makes dtstart and dtend whole minutes.
            beginDT.set(Calendar.SECOND, 0);
            beginDT.set(Calendar.MILLISECOND, 0);

            eventTimeEST = endTime;
            Calendar endDT = CalendarUtils.jdToGregorianCalendar(soldayJd + eventTimeEST - adjust);
            endDT.set(Calendar.SECOND, 0);
            endDT.set(Calendar.MILLISECOND, 0);

            event.put("dtstart", beginDT.getTimeInMillis());
            event.put("dtend", endDT.getTimeInMillis());

            // The CSV fields are added only when the calendar id is 0. They take the date from
            // beginDT, adding 1 because Calendar.MONTH is zero-based. The date is unpadded
            // month/day/year, so month 3, day 7 gives 3/7/ followed by the year.
            if (!calendar.isSaved()) {
                int year = beginDT.get(Calendar.YEAR);
                int month = beginDT.get(Calendar.MONTH) + 1;
                int day = beginDT.get(Calendar.DAY_OF_MONTH);
                event.put("CSV_DATE", Integer.toString(month) + "/" + day + "/" + year);
                // The CSV times are the stop and continue strings, matching the dtstart and dtend
                // of this branch.
                event.put("CSV_START_TIME", fastEventStopTimeString);
                event.put("CSV_END_TIME", fastEventContTimeString);
            }

        } else {
            event.put("title", Current.nameEkadashiArray_[ekadashiIndex] + " " + resources.getString(R.string.title_main) + "\n" + fastEventBeginTimeStringDesc);
            double eventTimeEST = starter.riseSun;
            // This branch adds riseSun to the starter's midnight JD with no adjustForDst
            // subtraction, and uses that one instant for both dtstart and dtend.
            Calendar beginDT = CalendarUtils.jdToGregorianCalendar(starter.jdMidnight + eventTimeEST);
            beginDT.set(Calendar.SECOND, 0);
            beginDT.set(Calendar.MILLISECOND, 0);
            event.put("dtstart", beginDT.getTimeInMillis());
            event.put("dtend", beginDT.getTimeInMillis());

            if (!calendar.isSaved()) {
                // Unlike the reminder branch, the CSV date here comes from fast.date, whose
                // getMonthValue is already 1-based.
                int year = startDate.getYear();
                int month = startDate.getMonthValue();
                int day = startDate.getDayOfMonth();
                event.put("CSV_DATE", Integer.toString(month) + "/" + day + "/" + year);
                event.put("CSV_START_TIME", fastEventBeginTimeString);
                event.put("CSV_END_TIME", fastEventBeginTimeString);
            }
        }
        return event;
    }

    /**
     * Types 1 to 4 select a 1-based entry from the matching Single array; only types 1 and 2 add a
     * fast type, and only type 4 adds an extra description. Any other type returns values holding
     * only eventColor, with no title, calendar_id or times. The event is zero-length and starts at
     * the default clock time on the given date.
     */
    public final ContentValues buildHolidayEvent(@NonNull LocalDate date, int eventNumber, int eventType, String eventLocation) {
        ContentValues event = new ContentValues();
        String title = null, desc = "", fastType = null, eventDesc = "";
        int holidayColor = 0;

        switch (eventType) {
            case 1:
                holidayColor = 0xffcc0000;
                title = Single.e1Array_[eventNumber - 1].getName();
                fastType = Current.fast1Array_[eventNumber - 1];
                desc = resources.getString(R.string.title_holiday_type1);
                break;
            case 2:
                holidayColor = 0xff08814a;
                title = Single.e2Array_[eventNumber - 1].getName();
                fastType = Current.fast2Array_[eventNumber - 1];
                desc = resources.getString(R.string.title_holiday_type2);
                break;
            case 3:
                holidayColor = 0xff1511ad;
                title = Single.e3Array_[eventNumber - 1].getName();
                desc = resources.getString(R.string.title_holiday_type3);
                break;
            case 4:
                holidayColor = 0xfffbb917;
                title = Single.e4Array_[eventNumber - 1].getName();
                desc = resources.getString(R.string.title_holiday_type4);
                eventDesc = Single.e4Array_[eventNumber - 1].getDesc();
                break;
            default:
                holidayColor = 0xffe55a0e;
                desc = resources.getString(R.string.title_holiday_ekadashi);
                break;
        }

        event.put("eventColor", holidayColor);
        // For the default branch, title stays null, so the method returns here before any other
        // column is set.
        if (title == null) return event;
        event.put("title", title);
        event.put("calendar_id", calendar.calendarId);
        event.put("deleted", 0);
        event.put("isOrganizer", 1);
        event.put("hasExtendedProperties", 1);
        event.put("eventLocation", Current.location);
        event.put("eventTimezone", TimeZone.getTimeZone("UTC").getID());
        event.put("availability", 1);
        event.put("guestsCanInviteOthers", 1);
        event.put("guestsCanModify", 1);
        event.put("allDay", 0);

        int year = date.getYear();
        int month = date.getMonthValue();
        int day = date.getDayOfMonth();
        StringBuilder descStringBuilder = new StringBuilder(250);

        // The fast-type line is left out when the entry is null or empty, so type 3 and type 4
        // descriptions begin with the title.
        if (fastType != null && !fastType.isEmpty()) {
            descStringBuilder.append(" \u2022 " + fastType + " \u2022 ");
            descStringBuilder.append("\n");
        }
        descStringBuilder.append(" \u2022 " + title + " \u2022 ");
        descStringBuilder.append("\n");
        descStringBuilder.append(" \u2022 " + desc + " \u2022 ");
        descStringBuilder.append("\n");
        descStringBuilder.append(" \u2022 " + eventLocation + " \u2022 ");
        descStringBuilder.append("\n");
        descStringBuilder.append(" \u2022 " + date.format(CalendarStyles.dateFormatters[Current.dtfmt_index]) + " \u2022 ");
        descStringBuilder.append("\n");
        // Only type 4 can carry extra text, and an empty text adds no blank line.
        if (eventType == 4) {
            if (!eventDesc.isEmpty()) {
                descStringBuilder.append(eventDesc);
                descStringBuilder.append("\n");
            }
        }
        descStringBuilder.append(Current.appName + " ver. " + Current.PACKAGE_VERSION_);
        if (Current.prime_location_index == 0) descStringBuilder.append(".");
        event.put("description", descStringBuilder.toString());

        // JD of the given date at 0:00:00, used both for the sun data and as the base of the event
        // time.
        AstroDate astroDate = new AstroDate(day, month, year, 0, 0, 0);
        double soldayJd = AstroDate.jd(astroDate);
        // Current.latitude and Current.longitude are parsed from strings; a non-numeric value
        // throws NumberFormatException.
        double lat = Double.parseDouble(Current.latitude), lon = Double.parseDouble(Current.longitude);
        Coordinates coordinates = new Coordinates(new Angle(lat), new Angle(lon));
        ArcBounds bounds = CalendarUtils.computeSunData(soldayJd, coordinates);
        // The sun data is retried at +1, -1, +3 and then -3 days until a start is found. The end
        // is retried separately.
        if (bounds.rise == -1) bounds = CalendarUtils.computeSunData(soldayJd + 1.0, coordinates);
        if (bounds.rise == -1) bounds = CalendarUtils.computeSunData(soldayJd - 1.0, coordinates);
        if (bounds.rise == -1) bounds = CalendarUtils.computeSunData(soldayJd + 3.0, coordinates);
        if (bounds.rise == -1) bounds = CalendarUtils.computeSunData(soldayJd - 3.0, coordinates);
        // When the set is still missing, bounds is replaced only if the +1, -1 and +3 days also
        // lack one. The -3 day's data is then taken whether it has a set or not.
        if ((bounds.set == -1)
                && (CalendarUtils.computeSunData(soldayJd + 1.0, coordinates).set == -1)
                && (CalendarUtils.computeSunData(soldayJd - 1.0, coordinates).set == -1)
                && (CalendarUtils.computeSunData(soldayJd + 3.0, coordinates).set == -1))
            bounds = CalendarUtils.computeSunData(soldayJd - 3.0, coordinates);

        // The DST adjustment is evaluated at soldayJd + 0.5, the same point the other builders
        // use, and is subtracted from the start time.
        double adjust = LunarCalendar.adjustForDst(Current.jdCorrectionTZ, soldayJd + 0.5);
        // The configured clock time is converted to a day fraction. The default 1:10 gives (10/60
        // + 1) / 24 ≈ 0.0486 days, which is 70 minutes after the day's JD start, before the DST
        // adjustment.
        Calendar beginDT = CalendarUtils.jdToGregorianCalendar((defaultMinute / 60.0 + defaultHour) * (1.0 / 24.0) + soldayJd - adjust);
        beginDT.set(Calendar.SECOND, 0);
        beginDT.set(Calendar.MILLISECOND, 0);

        event.put("dtstart", beginDT.getTimeInMillis());
        event.put("dtend", beginDT.getTimeInMillis());

        if (!calendar.isSaved()) {
            // The CSV date comes straight from the LocalDate, so no month correction is needed
            // here.
            event.put("CSV_DATE", Integer.toString(month) + "/" + day + "/" + year);
            // Hour and minute are zero-padded like the fast times. For example, 6:05 becomes "06:05".
            event.put("CSV_START_TIME", CommonUtils.padTwoDigits(defaultHour) + ":" + CommonUtils.padTwoDigits(defaultMinute));
            event.put("CSV_END_TIME", CommonUtils.padTwoDigits(defaultHour) + ":" + CommonUtils.padTwoDigits(defaultMinute));
        }
        return event;
    }

    /**
     * mI is a 1-based masa number. When type is true, the method reads the purnima array at tithi
     * 30 with the Gaura prefix; when false, the amavasya array at tithi 15 with the Krishna
     * prefix. It returns null when the chosen array or its entry is null, so callers must check
     * before inserting or adding a CSV row.
     */
    public final ContentValues buildMasaEvent(int mI, boolean type) {
        String tithi;
        ContentValues event;
        SolarDay[] solarDay_;
        int tithi_;
        if (type) {
            solarDay_ = Current.solarDayPurnimaArray_;
            tithi_ = 30;
        } else {
            solarDay_ = Current.solarDayAmavasyaArray_;
            tithi_ = 15;
        }
        if (solarDay_ == null) return null;
        SolarDay solarDay = solarDay_[mI - 1];
        if (solarDay == null) return null;

        // adjustMonthForAdhika takes 0-based masa and tithi indices, and 1 is added to its result,
        // which is later reduced by one to index the name arrays. For example, mI 3 with type true
        // calls it with (2, 29, false).
        int adjustMasaNumber = Current.chandravarsha.adjustMonthForAdhika(mI - 1, tithi_ - 1, false) + 1;
        // tithi_ 30 reads tithiNames[29] and tithi_ 15 reads tithiNames[14].
        tithi = CalendarUtils.tithiNames[tithi_ - 1];
        String monthName = Current.nameMasaArray_[adjustMasaNumber - 1];
        String pDivyan = Current.namePresidingDeityMasaArray_[adjustMasaNumber - 1];
        String monthPrefix = "Krishna";
        if (tithi_ > 15) monthPrefix = "Gaura";

        event = new ContentValues();
        event.put("calendar_id", calendar.calendarId);
        event.put("deleted", 0);
        event.put("isOrganizer", 1);
        event.put("hasExtendedProperties", 1);
        event.put("eventLocation", Current.location);
        event.put("eventTimezone", TimeZone.getTimeZone("UTC").getID());
        event.put("availability", 1);
        event.put("guestsCanInviteOthers", 1);
        event.put("guestsCanModify", 1);
        event.put("allDay", 0);
        int moonColor;
        // The event color is white for the purnima entries and black for the amavasya entries.
        if (type) moonColor = Color.WHITE;
        else moonColor = Color.BLACK;
        event.put("eventColor", moonColor);

        event.put("title", tithi + " " + monthName);

        double soldayTime = solarDay.jdMidnight;
        double adjust = LunarCalendar.adjustForDst(Current.jdCorrectionTZ, soldayTime + 0.5);
        // The event is placed at the configured default time on the solar day, after the same
        // DST adjustment as holiday events.
        Calendar beginDT = CalendarUtils.jdToGregorianCalendar(soldayTime + (defaultMinute / 60.0 + defaultHour) * (1.0 / 24.0) - adjust);
        beginDT.set(Calendar.SECOND, 0);
        beginDT.set(Calendar.MILLISECOND, 0);

        event.put("dtstart", beginDT.getTimeInMillis());
        event.put("dtend", beginDT.getTimeInMillis());

        // The date is the solar day's own (the place's date), not the UTC date of beginDT.
        Calendar solarDate = CalendarUtils.jdToGregorianCalendar(soldayTime + 0.5);
        int year = solarDate.get(Calendar.YEAR);
        int month = solarDate.get(Calendar.MONTH) + 1;
        int day = solarDate.get(Calendar.DAY_OF_MONTH);
        if (!calendar.isSaved()) {
            event.put("CSV_DATE", Integer.toString(month) + "/" + day + "/" + year);
            event.put("CSV_START_TIME", CommonUtils.padTwoDigits(defaultHour) + ":" + CommonUtils.padTwoDigits(defaultMinute));
            event.put("CSV_END_TIME", CommonUtils.padTwoDigits(defaultHour) + ":" + CommonUtils.padTwoDigits(defaultMinute));
        }
        // The description date is the same solar day's date as the exported start date.
        LocalDate dateTemp = LocalDate.of(year, month, day);

        StringBuilder descStringBuilder = new StringBuilder(250);
        descStringBuilder.append(" \u2022 ");
        descStringBuilder.append(resources.getString(R.string.calendar_dayview_tithi) + " - " + tithi);
        descStringBuilder.append(" \u2022 \n \u2022 ");
        descStringBuilder.append(resources.getString(R.string.calendar_dayview_masaGV) + " - " + pDivyan);
        descStringBuilder.append(" \u2022 \n \u2022 ");
        descStringBuilder.append(resources.getString(R.string.calendar_dayview_masaP) + " - " + monthName);
        descStringBuilder.append(" \u2022 \n \u2022 ");
        descStringBuilder.append(resources.getString(R.string.calendar_dayview_paksha) + " - " + monthPrefix);
        descStringBuilder.append(" \u2022 \n \u2022 ");
        // Both year values come from Current.chandravarsha, not from the event's own date.
        descStringBuilder.append(resources.getString(R.string.calendar_dayview_gaurabda) + " - " + Current.chandravarsha.yearNumber);
        descStringBuilder.append(" \u2022 \n \u2022 ");
        descStringBuilder.append(resources.getString(R.string.calendar_dayview_year) + " - " + Current.chandravarsha.getGregorianYear());
        descStringBuilder.append(" \u2022 \n \u2022 ");
        descStringBuilder.append(resources.getString(R.string.pref_top_location) + " - " + Current.location);
        descStringBuilder.append(" \u2022 \n \u2022 ");
        descStringBuilder.append(dateTemp.format(CalendarStyles.dateFormatters[Current.dtfmt_index]));
        descStringBuilder.append(" \u2022 \n");
        descStringBuilder.append(Current.appName + " ver. " + Current.PACKAGE_VERSION_);
        if (Current.prime_location_index == 0)
            descStringBuilder.append(".");
        event.put("description", descStringBuilder.toString());
        return event;
    }

    /**
     * Holds one calendar's identity and counts. There are three constructors: CSV-only with id 0,
     * so isSaved() is false; from a provider row, together with the counts; and a new calendar to
     * insert, with id -1 and values. Equality and hashing use account name, account type, display
     * name and id, so HashSets drop repeated rows.
     */
    public static final class CalendarInfo {
        public final String calendarTimezone, displayName, accountName;
        public final String ownerAccount, accountType;
        public int dirtyEventCount;
        /**
         * Holds the countExportedEvents result for a provider calendar; toString shows it before
         * the slash.
         */
        public int propertyCount;
        public int eventCount;
        public long calendarId;
        /**
         * Set only by the new-calendar constructor; the CalendarExporter constructor inserts these
         * values when the id is -1.
         */
        public ContentValues values;

        public CalendarInfo(String accountName) {
            this.accountType = "LOCAL";
            this.displayName = "CSVCalendarApp";
            this.accountName = accountName;
            this.ownerAccount = null;
            this.calendarTimezone = null;
            // Id 0 makes isSaved() false, so every builder adds the CSV_ fields for this calendar.
            this.calendarId = 0L;
        }

        /**
         * The cursor must sit on a row whose columns are in loadCalendars' projection order: id,
         * name, account name, account type, owner, time zone.
         */
        public CalendarInfo(Cursor cursor, int eventCount, int propertyCount, int changeCount) {
            this.calendarId = cursor.getLong(0);
            this.displayName = cursor.getString(1);
            this.accountName = cursor.getString(2);
            this.accountType = cursor.getString(3);
            this.ownerAccount = cursor.getString(4);
            this.calendarTimezone = cursor.getString(5);
            this.eventCount = eventCount;
            this.dirtyEventCount = changeCount;
            this.propertyCount = propertyCount;
        }

        public CalendarInfo(String calName, String calTimezone, ContentValues calValues) {
            this.calendarId = -1L;
            this.accountName = "Local Calendar";
            this.accountType = "LOCAL";
            this.displayName = calName;
            this.calendarTimezone = calTimezone;
            this.ownerAccount = "Local Calendar";
            this.values = calValues;
        }

        /**
         * Only id 0 counts as unsaved. An id of -1 counts as saved, and the CalendarExporter
         * constructor replaces it with the inserted row id.
         */
        public final boolean isSaved() {
            return this.calendarId != 0L;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (CalendarInfo.class != obj.getClass()) {
                return false;
            }
            final CalendarInfo other = (CalendarInfo) obj;
            if (this.accountName == null) {
                if (other.accountName != null) {
                    return false;
                }
            } else if (!this.accountName.equals(other.accountName)) {
                return false;
            }
            if (this.accountType == null) {
                if (other.accountType != null) {
                    return false;
                }
            } else if (!this.accountType.equals(other.accountType)) {
                return false;
            }
            if (this.displayName == null) {
                if (other.displayName != null) {
                    return false;
                }
            } else if (!this.displayName.equals(other.displayName)) {
                return false;
            }
            // Two new calendars that both still have id -1 are equal when their account and
            // display name match.
            if (this.calendarId == -1L) {
                return other.calendarId == -1L;
            } else return this.calendarId == other.calendarId;

        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.accountName == null) ? 0 : this.accountName.hashCode());
            result = prime * result + ((this.accountType == null) ? 0 : this.accountType.hashCode());
            result = prime * result + ((this.displayName == null) ? 0 : this.displayName.hashCode());
            // The id is hashed through its decimal string, and -1 contributes 0. Equal objects
            // share the same id, so equal objects still get equal hashes.
            result = prime * result + ((this.calendarId != -1L) ? Long.toString(this.calendarId).hashCode() : 0);
            return result;
        }

        @NonNull
        @Override
        public String toString() {
            // ArrayAdapter shows this text in the spinner. Exported 3 of 10 with 2 dirty, display
            // name "Work" and account name "me" gives "3/10(2) Work/me". A display name equal to
            // the account name gives "3/10 PRIMARY Work", and a null account name gives just the
            // display name.
            String accountName = this.accountName;
            String displayName = this.displayName;
            String counts = Integer.toString(this.propertyCount) + '/' + Integer.toString(this.eventCount);
            if (this.dirtyEventCount > 0) {
                counts += '(' + Integer.toString(this.dirtyEventCount) + ')';
            }
            if (accountName != null) {
                if (displayName.equals(accountName)) {
                    return counts + ' ' + "PRIMARY" + ' ' + displayName;
                } else {
                    return counts + ' ' + displayName + '/' + accountName;
                }
            } else {
                return displayName;
            }
        }
    }

    /**
     * Collects CSV rows behind a fixed header row. Each addRow call appends one 13-column row in
     * header order. The CSV_ fields exist only for events built while the calendar id is 0; for
     * other events, getAsString returns null in those columns.
     */
    public static final class CsvExporter {
        public final ArrayList<String[]> rows;
        public final CalendarInfo calendar;

        public CsvExporter(CalendarInfo calendar) {
            rows = new ArrayList<>();
            rows.add(new String[]{"Subject",
                    "Start Date",
                    "Start Time",
                    "End Date",
                    "End Time",
                    "All Day Event",
                    "Reminder On/Off",
                    "Reminder Date",
                    "Reminder Time",
                    "Meeting Organizer",
                    "Description",
                    "Location",
                    "Private"});
            this.calendar = calendar;
        }

        public final void addRow(ContentValues event) {
            // The start and end dates both use CSV_DATE, and the reminder is always on for that
            // date at 0:00. The organizer column takes the calendar's account name, and the
            // location column takes the event's eventLocation column, not the location text in the
            // description.
            rows.add(new String[]{event.getAsString("title"),
                    event.getAsString("CSV_DATE"),
                    event.getAsString("CSV_START_TIME"),
                    event.getAsString("CSV_DATE"),
                    event.getAsString("CSV_END_TIME"),
                    "false",
                    "true",
                    event.getAsString("CSV_DATE"),
                    "0:00",
                    calendar.accountName,
                    event.getAsString("description"),
                    event.getAsString("eventLocation"),
                    "false"});
        }

        /**
         * Writes every row with the opencsv defaults. If an IOException occurs, it is logged, and
         * whatever was already written is still returned.
         */
        public final String toCsv() {
            StringWriter out = new StringWriter();
            try {
                CSVWriter writer = new CSVWriter(out);
                writer.writeAll(this.rows);
                writer.close();
                out.close();
            } catch (IOException e) {
                Log.e("ExportCalendar", "IOException " + e.toString());
            }
            return out.toString();
        }

    }

    /**
     * Spinner adapter over CalendarInfo items whose text comes from their toString. Drop-down rows
     * are set bold, colored and padded on all sides; the closed view is centered vertically and
     * styled through LocationUtils.
     */
    public final static class CalendarAdapter extends ArrayAdapter<CalendarInfo> {

        public CalendarAdapter(@NonNull Context ctx, @NonNull ArrayList<CalendarInfo> calendars) {
            super(ctx, android.R.layout.simple_spinner_item, calendars);
        }

        @NonNull
        @Override
        public View getDropDownView(int position, View convertView,
                                    @NonNull ViewGroup parent) {
            TextView view = (TextView) super.getDropDownView(position, convertView, parent);
            view.setTypeface(CalendarStyles.boldTypeface);
            view.setTextColor(parent.getResources().getColor(R.color.main_text_edit_color));
            // The padding dimension is truncated to whole pixels and used on all four sides.
            int pp = (int) parent.getResources().getDimension(R.dimen.activity_padding);
            view.setPadding(pp, pp, pp, pp);
            return view;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            view.setGravity(Gravity.CENTER_VERTICAL);
            LocationUtils.styleTextView(view, false, R.color.main_text_edit_color, getContext().getResources());
            return view;
        }
    }

    /**
     * Pairs the range's Calendars with day offsets from adjustForDst. loadCalendars converts these
     * offsets to milliseconds and subtracts them from the matching end, and the default range
     * keeps both offsets at 0.
     */
    public static final class DateRange {
        public final double startJd, endJd;
        public final Calendar startDate, endDate;

        public DateRange(Calendar sD, double jSD, Calendar eD, double jED) {
            this.startDate = sD;
            this.endDate = eD;
            this.startJd = jSD;
            this.endJd = jED;
        }
    }

    /**
     * The two sets from loadCalendars, split by account type LOCAL; initAdapters reads both and
     * builds an adapter only for a non-empty set.
     */
    public static final class CalendarSets {
        @NonNull
        public final Set<CalendarInfo> localCalendars;
        @NonNull
        public final Set<CalendarInfo> otherCalendars;

        public CalendarSets(HashSet<CalendarInfo> localCalendars, HashSet<CalendarInfo> otherCalendars) {
            this.localCalendars = localCalendars;
            this.otherCalendars = otherCalendars;
        }
    }
}
