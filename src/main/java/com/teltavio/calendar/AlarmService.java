/*
 * Builds and posts a calendar notification from a background job, covering the current or next
 * ekadashi fast and the holidays of the coming days. onHandleWork runs doJob, which loads settings
 * from the intent or shared preferences into fields and the static Current state, builds a
 * LunarCalendar and makes one DayEntry per day. doJob then marks the fast and break days, has
 * fillDataArray append holiday lines, adds three keys matched by solar date, and formats the texts
 * with fill_array or fill_array_short. fireNotification posts the result under a fixed tag and id,
 * which cancel removes. A test intent posts a sample instead.
 */
package com.teltavio.calendar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.preference.PreferenceManager;

import com.teltavio.calendar.gui.AbstractEvent;
import com.teltavio.calendar.corelib.CalendarStyles;
import com.teltavio.calendar.corelib.CalendarUtils;
import com.teltavio.calendar.corelib.Current;
import com.teltavio.calendar.corelib.EkadashiFast;
import com.teltavio.calendar.corelib.EkadashiFastFactory;
import com.teltavio.calendar.corelib.LunarCalendar;
import com.teltavio.calendar.corelib.Masa;
import com.teltavio.calendar.corelib.MyLocationActivity;
import com.mhuss.AstroLib.AstroDate;

import com.teltavio.calendar.corelib.CommonUtils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Work arrives through enqueueWork and runs on the JobIntentService worker in onHandleWork. The
 * fields below are per-job settings that doJob overwrites at the start of each run and that
 * fillDataArray reads.
 */
public class AlarmService extends JobIntentService {
    static final String TAG = "AlarmService";

    /**
     * Holiday keys whose date comes from their own solar date rather than from a tithi. They are
     * paired by position with the type deque declared after them, so both must grow together.
     * doJob recreates both in each run.
     */
    ArrayDeque<Byte> listOfKeysWithExtendedProperties = null;
    ArrayDeque<Byte> listOfKeysTypeWithExtendedProperties = null;

    /**
     * Display switches copied from the intent or preferences by doJob. holidays_show_first_ to
     * holidays_show_fourth_ gate the four holiday types in fillDataArray.
     */
    boolean notifications_calendar_enable_ = false;
    boolean notification_message_show_full_ = false;
    boolean holidays_show_first_ = false;
    boolean holidays_show_second_ = false;
    boolean holidays_show_third_ = false;
    boolean holidays_show_fourth_ = false;
    /**
     * Number of days after today that the notification covers. doJob builds this value plus one
     * day entries, so 1 means today and tomorrow.
     */
    int notifications_calendar_days_before_ = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        // The UI language and locale are set before any work runs, so resource strings and date
        // formatters read later come out in the chosen language.
        CalendarUtils.applyUiLanguage(getApplicationContext());
        CalendarUtils.updateLocale(this, Current.language);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * All work for this service is enqueued under the same JOB_ID, because JobIntentService
     * expects a single id per service class.
     */
    public static void enqueueWork(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, AlarmService.class, JOB_ID, intent);
    }

    @Override
    public void onHandleWork(Intent intent) {
        // Any exception from doJob is logged here instead of leaving the worker, and no
        // notification is posted in that case. This includes a NumberFormatException from a stored
        // numeric preference.
        try {
            doJob(intent);
        } catch (Exception e) {
            Log.e(TAG, "doJob failed", e);
        }
        // This line is printed after the job, whether the job succeeded or failed.
        System.out.println(TAG + " intent=" + intent.toString());
    }

    /**
     * Appends lunar and solar holiday lines to each DayEntry's text and returns the header string,
     * which may have been updated. For each entry it first skips a repeated tithi. It then gathers
     * key/type pairs for this tithi and for any skipped tithis, adds solar events, and writes each
     * pair by type, raising eventCount. Types 1 to 3 are written only when
     * show_used_holidays_secondary_ is false, and type 4 only when show_used_holidays4_ is true.
     * Entries that doJob marked fastStarted keep their fast text. new_line_string separates lines
     * and is empty in short mode.
     */
    private String fillDataArray(DayEntry[] dayEntryArray, final EkadashiFast localEkadashiFast, String localEkadashiStr_, boolean show_used_holidays4_, boolean show_used_holidays_secondary_, String new_line_string) {

        Resources resources_ = getResources();
        final int numDays_ = dayEntryArray.length;
        int eventsPerDay_;
        // -1 means there is no previous day. It also stops the kshaya walk below from running for
        // the first entry.
        int lastTithi = -1;
        int newTithi;

        for (int i = 0; i < numDays_; ++i) {
            // Keys and their types in matching order, created fresh for each day.
            final ArrayDeque<Byte> listOfHolidays = new ArrayDeque<>(2);
            final ArrayDeque<Byte> listOfHolidaysTypes = new ArrayDeque<>(2);
            // Counts the type-1 holidays already written to this day. The count is used to move a
            // second one to the next day.
            eventsPerDay_ = 0;

            // An entry with the same tithi as the one before is the second day of that tithi. It
            // gets no holidays, so they appear only on the first of the two days. lastTithi is
            // already equal here, so no update is needed before continue.
            if (lastTithi == (newTithi = dayEntryArray[i].tithi)) {
                Log.e(TAG, "Skip processing second day of Vriddhi tithi = " + newTithi);
                continue;
            }

            if (Util.checkEventsForTithi(dayEntryArray[i].masaNum, newTithi)) {
                Util.filterEventsForMasaTithiFromVISIBLE(listOfHolidays,
                        listOfHolidaysTypes,
                        dayEntryArray[i].masaNum,
                        newTithi,
                        holidays_show_first_,
                        holidays_show_second_,
                        holidays_show_third_,
                        holidays_show_fourth_,
                        show_used_holidays_secondary_);
            }
            // also collect events of tithis skipped since the previous day (kshaya tithi)
            int lastMasaNum = i > 0 ? dayEntryArray[i - 1].masaNum : dayEntryArray[i].masaNum;
            // Kshaya handling: walk forward from the previous entry's tithi and masa up to
            // newTithi - 1, and collect events of every skipped tithi into this day. For example,
            // with lastTithi 5 and newTithi 7, tithi 6's events land here. The arithmetic is
            // modulo 30, so the walk wraps across the month end into the next masa. The first
            // entry never walks because lastTithi is still -1.
            while (lastTithi != -1 && lastTithi != CalendarUtils.addModulo30(newTithi, -1)) {
                final int lastTithiTmp = CalendarUtils.addModulo30(lastTithi, 1);
                lastMasaNum = CalendarUtils.adjustTithiMasa(lastMasaNum, lastTithi, lastTithiTmp);
                if (Util.checkEventsForTithi(lastMasaNum, lastTithiTmp))
                    Util.filterEventsForMasaTithiFromVISIBLE(listOfHolidays,
                            listOfHolidaysTypes,
                            lastMasaNum,
                            lastTithiTmp,
                            holidays_show_first_,
                            holidays_show_second_,
                            holidays_show_third_,
                            holidays_show_fourth_,
                            show_used_holidays_secondary_);
                lastTithi = lastTithiTmp;
            }
            // Solar events are taken only when type 4 is shown and this pass handles type 4. doJob
            // sets show_used_holidays4_ in exactly one of its two passes.
            if (holidays_show_fourth_ && show_used_holidays4_) {
                Util.filterSolarEvents(listOfHolidays, listOfHolidaysTypes, dayEntryArray[i].date);
            }
            // On the last entry, when it is tithi 22 of masa 1, the ramanavami option is on and a
            // fast is known, key 10 of type 1 is added by hand. The type-1 branch below then
            // places it relative to the fast day.
            if ((dayEntryArray[i].tithi == 22) && (dayEntryArray[i].masaNum == 1) && ((i + 1) == numDays_) && Current.calendar_compatibility_ramanavami && localEkadashiFast != null) {
                listOfHolidays.add((byte) 10);
                listOfHolidaysTypes.add((byte) 1);
            }
            // lastTithi is set before the empty check, so days with no holidays still advance the
            // starting point of the kshaya walk.
            lastTithi = newTithi;
            if (listOfHolidays.isEmpty())
                continue;
            // The two deques are read in lockstep, with key n paired with type n. Every add above
            // goes to both, which keeps typeIterator.next() aligned with each key.
            Iterator<Byte> typeIterator = listOfHolidaysTypes.iterator();
            for (final Byte holidayKey : listOfHolidays) {
                final Byte holidayType = typeIterator.next();
                switch (holidayType) {
                    case (byte) 2: {//type2
                        // Type 2 is written only in the primary pass. Its fast text is attached
                        // only when doJob has marked no fast on this entry, so the ekadashi fast
                        // text is never replaced.
                        if (!show_used_holidays_secondary_ && (holidays_show_second_)) {
                            final String hday = Util.getHolidayName(resources_, holidayType, holidayKey);
                            final String hday1 = Util.getHolidayFast(resources_, holidayType, holidayKey);
                            if (!dayEntryArray[i].text.isEmpty()) {
                                dayEntryArray[i].text = new StringBuilder().append(dayEntryArray[i].text).append(new_line_string).toString();
                            }
                            dayEntryArray[i].eventCount++;
                            dayEntryArray[i].text += "\u2003\u2022 " + hday;
                            if (!hday1.isEmpty() && !dayEntryArray[i].fastStarted) {
                                dayEntryArray[i].text += ". " + hday1;
                                dayEntryArray[i].fastText = hday1;

                                // On the first entry the header becomes a keep-fasting-today line.
                                // The only exception is a header that is already set while
                                // numDaysBeforeFastForActionBar_ is -1, which is the case where
                                // doJob's header already says to keep fasting today.
                                if (i == 0) {
                                    if (localEkadashiStr_.isEmpty() || (Current.numDaysBeforeFastForActionBar_ != -1))
                                        localEkadashiStr_ = resources_.getString(R.string.statusbar_title_keep_fasting_today) + ": " + hday1;
                                }
                            }
                        }
                        break;
                    }
                    case (byte) 1: {//type1
                        if (holidays_show_first_ && (!show_used_holidays_secondary_)) {
                            boolean actionBarStringAssigned_ = false;
                            final String hday = Util.getHolidayName(resources_, holidayType, holidayKey);
                            final String hday1 = Util.getHolidayFast(resources_, holidayType, holidayKey);

                            // With the two-main-holidays option off, a second type-1 holiday on
                            // the same day moves to the next entry with a suffix, and on the last
                            // entry it is dropped. Either way actionBarStringAssigned_ keeps it
                            // off this day, and eventsPerDay_ is not raised for it.
                            if ((eventsPerDay_ >= 1) && !Current.calendar_compatibility_two_main_holidays) {
                                if (i + 1 < numDays_) {
                                    if (!dayEntryArray[i + 1].text.isEmpty()) {
                                        dayEntryArray[i + 1].text = new StringBuilder().append(dayEntryArray[i + 1].text).append(new_line_string).toString();
                                    }
                                    dayEntryArray[i + 1].eventCount++;

                                    dayEntryArray[i + 1].text = new StringBuilder().append(dayEntryArray[i + 1].text)
                                            .append("\u2003\u2022 ").append(hday)
                                            .append(" (").append(resources_.getString(R.string.calendar_compatibility_two_main_holidays_OFF)).append(")").toString();
                                }
                                actionBarStringAssigned_ = true;
                            }
                            // Key 10 under the ramanavami option is placed by the fast's offset.
                            // When numDaysBeforeFastForActionBar_ equals i and i > 0, it goes to
                            // the entry before, which also gets the fast text, and the header
                            // becomes the holiday name. When the offset is i + 1, it stays on this
                            // entry with the suffix. For example, offset 1 with i = 1 moves it to
                            // entry 0.
                            if ((holidayKey == (byte) 10) && Current.calendar_compatibility_ramanavami && (localEkadashiFast != null)) {
                                if (Current.numDaysBeforeFastForActionBar_ == i) {
                                    if (i > 0) {
                                        if (!dayEntryArray[i - 1].text.isEmpty()) {
                                            dayEntryArray[i - 1].text = new StringBuilder().append(dayEntryArray[i - 1].text).append(new_line_string).toString();
                                        }
                                        dayEntryArray[i - 1].eventCount++;

                                        dayEntryArray[i - 1].text = new StringBuilder().append(dayEntryArray[i - 1].text)
                                                .append("\u2003\u2022 ").append(hday)
                                                .append(" (").append(resources_.getString(R.string.calendar_compatibility_ramanavami_ON)).append(")").toString();
                                        dayEntryArray[i - 1].text += ". " + hday1;
                                        dayEntryArray[i - 1].fastText = hday1;
                                        localEkadashiStr_ = hday;
                                    }
                                    actionBarStringAssigned_ = true;
                                } else if (Current.numDaysBeforeFastForActionBar_ - i == 1) {
                                    if (!dayEntryArray[i].text.isEmpty()) {
                                        dayEntryArray[i].text = new StringBuilder().append(dayEntryArray[i].text).append(new_line_string).toString();
                                    }
                                    dayEntryArray[i].eventCount++;

                                    dayEntryArray[i].text = new StringBuilder().append(dayEntryArray[i].text)
                                            .append("\u2003\u2022 ").append(hday)
                                            .append(" (").append(resources_.getString(R.string.calendar_compatibility_ramanavami_ON)).append(")").toString();
                                    dayEntryArray[i].text += ". " + hday1;
                                    dayEntryArray[i].fastText = hday1;
                                    actionBarStringAssigned_ = true;
                                }
                            }

                            // This is the normal path for a type-1 holiday, and only this path
                            // counts toward eventsPerDay_.
                            if (!actionBarStringAssigned_) {
                                if (!dayEntryArray[i].text.isEmpty()) {
                                    dayEntryArray[i].text = new StringBuilder().append(dayEntryArray[i].text).append(new_line_string).toString();
                                }
                                dayEntryArray[i].eventCount++;

                                dayEntryArray[i].text += "\u2003\u2022 " + hday;
                                ++eventsPerDay_;
                                if (!hday1.isEmpty() && !dayEntryArray[i].fastStarted) {
                                    dayEntryArray[i].text += ". " + hday1;
                                    dayEntryArray[i].fastText = hday1;

                                    if (i == 0) {
                                        if (localEkadashiStr_.isEmpty() || (Current.numDaysBeforeFastForActionBar_ != -1))
                                            localEkadashiStr_ = resources_.getString(R.string.statusbar_title_keep_fasting_today) + ": " + hday1;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case (byte) 3: {//type3
                        // Type 3 carries no fast text. Like types 1 and 2, it is skipped in the
                        // secondary pass.
                        if (holidays_show_third_ && (!show_used_holidays_secondary_)) {
                            final String hday = Util.getHolidayName(resources_, holidayType, holidayKey);
                            if (!dayEntryArray[i].text.isEmpty()) {
                                dayEntryArray[i].text = new StringBuilder().append(dayEntryArray[i].text).append(new_line_string).toString();
                            }
                            dayEntryArray[i].eventCount++;

                            dayEntryArray[i].text = new StringBuilder().append(dayEntryArray[i].text).append("\u2003\u2022 ").append(hday).toString();
                        }

                        break;
                    }
                    case (byte) 4: {//type4
                        // Type-4 lines are marked with a crescent moon or a sun sign, depending on
                        // Util.isMyEventLunar for the key.
                        if (holidays_show_fourth_ && Current.HOLIDAYS4_ARRAY_SIZE >= 1) {
                            if (show_used_holidays4_) {
                                final String hday = Util.getHolidayName(resources_, holidayType, holidayKey);
                                if (!dayEntryArray[i].text.isEmpty()) {
                                    dayEntryArray[i].text = new StringBuilder().append(dayEntryArray[i].text).append(new_line_string).toString();
                                }
                                dayEntryArray[i].eventCount++;

                                dayEntryArray[i].text = new StringBuilder().append(dayEntryArray[i].text).append(Util.isMyEventLunar(holidayKey) ? "\u2003\u263e " : "\u2003\u2600 ").append(hday).toString();
                            }
                        }

                        break;
                    }
                    // Any other type byte is only logged and produces no text.
                    default: {
                        Log.e(TAG, "Unknown type = " + holidayType);
                    }
                }
            }
        }

        // doJob keeps this returned value only from the primary pass.
        return localEkadashiStr_;
    }

    /**
     * Builds the long text form. It starts with a location header line, which uses the own-events
     * location when show_used_holidays4_ is set. The first entry is always listed with today's
     * label, tithi, paksha and masa name. Each later entry is listed only when it has events, and
     * each entry with events adds its text on its own line.
     */
    private String fill_array(Context context, final int numDays_, final DayEntry[] dayEntryArray, boolean show_used_holidays4_) {
        String message = "";

        if (show_used_holidays4_) {
            message += Util.getEventLocationForMyEvents(context) + "\n";
        } else {
            message += Util.getEventLocation(context) + "\n";
        }
        for (int i = 0; i < numDays_; ++i) {
            final String dateStr = dayEntryArray[i].date.format(CalendarStyles.dateFormatters[Current.dtfmt_index]);

            if (i == 0) {
                // krishna comes from tithi < 15. masaIndex is 1-based, so it is reduced by one to
                // index nameMasaArray_; for example, masaIndex 1 reads element 0.
                message += dateStr + " : " + context.getResources().getString(R.string.pref_notification_button_fire_today) + " " + CalendarUtils.tithiNames[dayEntryArray[i].tithi] + "," + (dayEntryArray[i].krishna ? "Krishna" : "Gaura") + "," + Current.nameMasaArray_[dayEntryArray[i].masaIndex - 1] + "\n";
            } else {
                if (dayEntryArray[i].eventCount > 0)
                    message += dateStr + " : " + CalendarUtils.tithiNames[dayEntryArray[i].tithi] + "\n";
            }

            if (dayEntryArray[i].eventCount > 0)
                message += dayEntryArray[i].text + "\n";
        }

        return message;
    }

    /**
     * Builds the short text form: one line per day that has events in either array. Each line
     * starts with the date, plus today's label on the first day, followed by the primary text and
     * then the secondary text with no separator. dayEntryArray2 may be null. When it is not null,
     * doJob has copied it entry by entry, so it has the same length as dayEntryArray.
     */
    private String fill_array_short(Context context, final int numDays_, final DayEntry[] dayEntryArray, final DayEntry[] dayEntryArray2) {
        String message = "";
        boolean show_secondary_ = false;
        for (int i = 0; i < numDays_; i++) {
            show_secondary_ = false;
            if ((null != dayEntryArray2) && dayEntryArray2[i].eventCount > 0)
                show_secondary_ = true;

            final String dateStr = dayEntryArray[i].date.format(CalendarStyles.dateFormatters[Current.dtfmt_index]);

            // Days with no events in either array add nothing, so the result can be empty.
            if ((dayEntryArray[i].eventCount > 0) || show_secondary_) {
                message += dateStr;

                if (i == 0) {
                    message += " " + context.getResources().getString(R.string.pref_notification_button_fire_today);
                }
            }

            if (dayEntryArray[i].eventCount > 0)
                message += dayEntryArray[i].text;

            if (show_secondary_)
                message += dayEntryArray2[i].text;

            if ((dayEntryArray[i].eventCount > 0) || show_secondary_) {
                message += "\n";
            }
        }

        return message;
    }

    private static final String NOTIFICATION_TAG = "com.teltavio.calendar.Notification";

    /**
     * new_message is the collapsed text and the expanded title, msg_history is the expanded body,
     * and nextEventLine is the title and summary. Tapping the notification opens MainActivity,
     * reusing an instance already on top. A share action sends the app name and both texts as
     * plain text through a chooser.
     */
    private void fireNotification(final Context context, final String new_message, final String msg_history, final String nextEventLine) {
        Resources resources = context.getResources();

        final Intent main = new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Apps targeting Android 12 or later must give FLAG_IMMUTABLE or FLAG_MUTABLE when
        // creating a PendingIntent.
        final PendingIntent pendingIntentMain = PendingIntent.getActivity(context, 0, main, PendingIntent.FLAG_IMMUTABLE);

        // The bitmap is decoded once and used for both the large icon and the wearable background.
        final Bitmap thisIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_ekadashi);

        // On Android 8 and later, the notification appears only if a channel with this id has been
        // registered with the NotificationManager.
        Notification.Builder builder = new Notification.Builder(context, "my_channel_01")
                .setBadgeIconType(Notification.BADGE_ICON_SMALL)
                .setColor(resources.getColor(R.color.ekadashi, getTheme()))
                .setSmallIcon(R.drawable.ic_ekadashi)
                .setContentTitle(nextEventLine)
                .setContentText(new_message)
                .extend(new Notification.WearableExtender().setBackground(thisIcon))
                .setLargeIcon(thisIcon)
                .setContentIntent(pendingIntentMain)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(msg_history)
                        .setBigContentTitle(new_message)
                        .setSummaryText(nextEventLine));
        {
            String title_share = resources.getString(R.string.menu_share);
            String text = Current.appName + "\n" + new_message + "\n" + msg_history;
            Intent intentS = new Intent(android.content.Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(android.content.Intent.EXTRA_TEXT, text)
                    .putExtra(android.content.Intent.EXTRA_SUBJECT, new_message);
            Intent shareIntent =
                    Intent.createChooser(intentS, resources.getString(R.string.url_select_browser_message));
            // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so the
            // share text follows the latest message.
            PendingIntent pendingIntentShare = PendingIntent.getActivity(context, 0, shareIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            builder.addAction(
                    new Notification.Action(
                            R.drawable.ic_action_share,
                            title_share, pendingIntentShare));
        }
        builder.setAutoCancel(true);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed tag and id 0 make each new notification replace the previous one, and cancel
        // uses the same pair.
        notificationManager.notify(NOTIFICATION_TAG, 0, builder.build());
    }

    /**
     * Runs one notification pass in one of three modes. fireTest posts a sample once the calendar
     * is built and then returns. fireDate takes settings and an optional date from the intent and
     * posts even when no events are found. Otherwise settings come from preferences, the date is
     * today, and nothing is posted when no events are found. The pass returns early for a location
     * index outside 0 to 63, for notifications turned off outside a test, or when applyLocation
     * returns 0.
     */
    public void doJob(final Intent intent) {
        final Context appCtx = getApplicationContext();
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appCtx);

        // The enable switch is read from preferences in both branches. Only the location index and
        // display switches come from the intent for fireDate or fireTest.
        boolean fireDate = intent.getBooleanExtra("fireDate", false);
        boolean fireTest = intent.getBooleanExtra("fireTest", false);

        if (fireDate || fireTest) {
            Current.indexCurrentLocation = intent.getIntExtra("indexCurrentLocation", -1);
            Current.prime_location_index = sharedPref.getInt("prime_location_index", 0);
            Current.use_prime_location_for_my_events = sharedPref.getBoolean("use_prime_location_for_my_events", false);
            notifications_calendar_enable_ = sharedPref.getBoolean("notifications_calendar_enable", true);

            notification_message_show_full_ = intent.getBooleanExtra("notification_message_show_full", false);
            holidays_show_first_ = intent.getBooleanExtra("holidays_show_first", true);
            holidays_show_second_ = intent.getBooleanExtra("holidays_show_second", true);
            holidays_show_third_ = intent.getBooleanExtra("holidays_show_third", true);
            holidays_show_fourth_ = intent.getBooleanExtra("holidays_show_fourth", true);
        } else {
            Current.indexCurrentLocation = sharedPref.getInt("location_index", -1);
            Current.prime_location_index = sharedPref.getInt("prime_location_index", 0);
            Current.use_prime_location_for_my_events = sharedPref.getBoolean("use_prime_location_for_my_events", false);
            notifications_calendar_enable_ = sharedPref.getBoolean("notifications_calendar_enable", true);

            notification_message_show_full_ = sharedPref.getBoolean("notification_message_show_full", false);
            holidays_show_first_ = sharedPref.getBoolean("holidays_show_first", true);
            holidays_show_second_ = sharedPref.getBoolean("holidays_show_second", true);
            holidays_show_third_ = sharedPref.getBoolean("holidays_show_third", true);
            holidays_show_fourth_ = sharedPref.getBoolean("holidays_show_fourth", true);
        }

        if ((Current.indexCurrentLocation < 0) || (Current.indexCurrentLocation >= 64))
            return;

        // This setting is stored as a string. A non-numeric value throws NumberFormatException,
        // which ends the job inside onHandleWork.
        notifications_calendar_days_before_ =
                Integer.parseInt(sharedPref.getString("notifications_calendar_days_before", "1"));
        Log.d(TAG, "notifications_calendar_days_before_ = " + notifications_calendar_days_before_);

        // The pass continues only for a test or when notifications are enabled.
        if (fireTest || notifications_calendar_enable_) {
        } else
            return;

        Current.theme_index = 0;
        Current.dtfmt_index = Integer.parseInt(sharedPref.getString("dt_format", "0"));
        final DateTimeFormatter[] dateFormatters = CalendarStyles.dateFormatters;
        // The array from CalendarStyles is changed in place, so its first seven formatters keep
        // this locale for every later user of the array.
        for (int i = 0; i < 7; ++i) {
            dateFormatters[i] = dateFormatters[i].withLocale(Current.locale);
        }

        Current.packageName = appCtx.getPackageName();
        Current.appTitle = appCtx.getResources().getString(R.string.title_activity_main);
        Current.appName = appCtx.getResources().getString(R.string.app_name_calendar);

        Current.calendar_compatibility_ramanavami = sharedPref.getBoolean("calendar_compatibility_ramanavami", true);
        Current.calendar_compatibility_two_main_holidays = sharedPref.getBoolean("calendar_compatibility_two_main_holidays", true);

        AstroDate asd;
        // All three date extras must be present, or the current date is used; a missing extra
        // reads as -1. The given date is built at hour 12.
        if (fireDate) {
            final short fireDay = intent.getShortExtra("notifications_fireDay", (short) -1);
            final short fireMonth = intent.getShortExtra("notifications_fireMonth", (short) -1);
            final short fireYear = intent.getShortExtra("notifications_fireYear", (short) -1);
            if (fireDay != -1 && fireMonth != -1 && fireYear != -1)
                asd = new AstroDate(fireDay, fireMonth, fireYear, 12, 0, 0);
            else
                asd = CalendarUtils.getCurrentAstroDate();
        } else {
            asd = CalendarUtils.getCurrentAstroDate();
        }

        if (MyLocationActivity.applyLocation(appCtx, Current.indexCurrentLocation) == 0)
            return;
        // The calendar is built after applyLocation, from the time-zone correction and DST index
        // then held in Current, and is stored back in Current for the code below.
        Current.chandravarsha = new LunarCalendar(asd, Current.jdCorrectionTZ, Current.dstIndex);

        // A test runs after the location is applied, because fireTestNotification reads
        // Current.chandravarsha.gregorianDate.
        if (fireTest) {
            fireTestNotification(appCtx, true, holidays_show_first_, holidays_show_second_, holidays_show_third_, holidays_show_fourth_);
            return;
        }

        Util.prepareEnvironmentForCurrentChandravarsha(appCtx);

        final double day_jdUT = CalendarUtils.roundToHalf(Current.chandravarsha.julianDay);
        final LocalDate first_date = Current.chandravarsha.gregorianDate;

        // For example, notifications_calendar_days_before_ 1 gives numDays_ 2, which covers
        // first_date and the next day.
        final int numDays_ = notifications_calendar_days_before_ + 1;
        List<DayEntry> dayEntryList = new ArrayList<>();
        // This flag is true only for prime_location_index 1, and it is passed to every masa and
        // tithi lookup below.
        final boolean isPrimeLocation = (1 == Current.prime_location_index);

        for (int i = 0; i < numDays_; ++i) {
            // Each day steps the start, rounded by roundToHalf, forward by one Julian day.
            final double jdMidnight = day_jdUT + i * 1.0;
            final Masa masa = Current.chandravarsha.findMasaAt(jdMidnight, isPrimeLocation);
            final int masaNum = masa.getNumber();
            final int tithiInt = masa.getTithiIntForJdMidnight(jdMidnight, isPrimeLocation);
            // A day past the end of this Gaurabda year has no tithi here (-1), so the list ends
            // with the year.
            if (tithiInt < 0)
                break;

            // Only for the first day: if the previous tithi is of type 1, an extra entry with the
            // same date is added ahead of today's. The array can then hold numDays_ + 1 entries,
            // and dates are not unique. On the year's first tithi the previous one lies in the
            // year before, which this calendar does not hold, so it is not looked at.
            if (i == 0 && (masaNum > 1 || tithiInt > 0)) {
                // For example, tithiInt 0 gives lastTithi 29, which lies in the masa before;
                // adjustTithiMasa finds that masa.
                int lastTithi = CalendarUtils.addModulo30(tithiInt, -1);
                final int lastMasaNum = CalendarUtils.adjustTithiMasa(masaNum, tithiInt, lastTithi);
                Current.chandravarsha.ensureTithi(lastMasaNum, lastTithi + 1);
                final Masa lastMasa = Current.chandravarsha.getMasa(lastMasaNum);
                if (lastMasa.getTypeOfGivenTithiInt(lastTithi, isPrimeLocation) == 1) {
                    dayEntryList.add(new DayEntry(first_date.plusDays(i), lastMasaNum, lastTithi));
                }
            }
            dayEntryList.add(new DayEntry(first_date.plusDays(i), masaNum, tithiInt));
        }

        // size, not numDays_, is the true length from here on, because of the possible extra first
        // entry and the year's end.
        final int size = dayEntryList.size();
        // The list is copied into an array because later code reads neighbouring entries at i - 1
        // and i + 1.
        final DayEntry[] dayEntryArray = dayEntryList.toArray(new DayEntry[size]);
        dayEntryList.clear();

        // secondary entries hold the events of the other location
        final DayEntry[] dayEntryArray2;
        final boolean show_secondary_;
        // A secondary array is made only when prime_location_index is not 0 and own events do not
        // use the prime location. Its entries share dates and tithis with the primary ones but
        // start with no events.
        if (Current.prime_location_index == 0 || Current.use_prime_location_for_my_events) {
            dayEntryArray2 = null;
            show_secondary_ = false;
        } else {
            dayEntryArray2 = new DayEntry[size];
            for (int i = 0; i < size; ++i) {
                dayEntryArray2[i] = new DayEntry(dayEntryArray[i]);
            }
            show_secondary_ = true;
        }

        final Resources resources = appCtx.getResources();
        final String fastTitle = resources.getString(R.string.title_main);

        //---- look for the current or next ekadashi
        final LunarCalendar chandravarsha = Current.chandravarsha;
        // searchMasa is the masa at the local time now, and searchVal picks 11 or 26 as the
        // position passed to EkadashiFast. Before the start computed for 16, the search uses 11 if
        // that start is not yet past, and otherwise 26. From 16 on it keeps 26, unless that start
        // has passed and masaCount is above searchMasa. In that case it moves to 11 of the next
        // masa.
        final double jdNow = chandravarsha.localJulianDay;
        int searchMasa = chandravarsha.findMasaIndex(jdNow);
        int searchVal = 26;
        if (jdNow < Current.chandravarsha.computeTithiStart(searchMasa, 16)) {//krishna
            if (!(Current.chandravarsha.computeTithiStart(searchMasa, 11) < jdNow)) {
                searchVal = 11;
            }
        } else {//gaura
            if (chandravarsha.masaCount > searchMasa && chandravarsha.computeTithiStart(searchMasa, 26) < jdNow) {
                searchMasa++;
                searchVal = 11;
            }
        }
        EkadashiFast localEkadashiFast = new EkadashiFast(searchMasa, searchVal);
        localEkadashiFast.updateWindow();
        int pakshaNum = localEkadashiFast.isKrishna ? 1 : 2;//1 is Krishna, 2 is Gaura
        int ekadashiNum = localEkadashiFast.masaNumber;
        // For example, masaNumber 3 in Gaura gives 2 + 2 × 2 = 6, stored at index 5 of
        // fastEkadashiArray_. Masa 1 in Krishna gives 1.
        int numPaksha = (pakshaNum) + (2 * (ekadashiNum - 1));

        Current.fastEkadashiArray_[numPaksha - 1] = localEkadashiFast;
        // For example, a fast date two days after first_date gives 1. A value of 0 means tomorrow,
        // -1 today and -2 yesterday.
        int numDaysBeforeFast = (int) (ChronoUnit.DAYS.between(first_date, localEkadashiFast.date) - 1L);
        // When the found fast is 11 or more days away, the previous paksha's fast is checked; it
        // is created and cached if it is missing. If that fast falls tomorrow, today or yesterday
        // (0, -1 or -2), it replaces the found one. At exactly 11 days the check is skipped when
        // the previous fast has fastAtSunrise set and fastOnNextDay not set.
        if (numPaksha > 1 && numDaysBeforeFast >= 11) {
            EkadashiFast previousFast = Current.fastEkadashiArray_[(numPaksha - 1) - 1];
            if (previousFast == null) {
                previousFast = EkadashiFastFactory.create(numPaksha - 1);
                previousFast.updateWindow();
                Current.fastEkadashiArray_[(numPaksha - 1) - 1] = previousFast;
            }
            if (numDaysBeforeFast < 12 && ((numDaysBeforeFast != 11) ||
                    !(!previousFast.flags.fastAtSunrise | previousFast.flags.fastOnNextDay))) {
            } else {
                final int previousDaysBeforeFast = (int) (ChronoUnit.DAYS.between(first_date, previousFast.date) - 1L);
                if (previousDaysBeforeFast == 0 || previousDaysBeforeFast == -1 || previousDaysBeforeFast == -2) {
                    --numPaksha;
                    localEkadashiFast = previousFast;
                    numDaysBeforeFast = previousDaysBeforeFast;
                }
            }
        }
        // These values are published in Current, so fillDataArray reads the chosen fast's paksha
        // number and day offset from there.
        Current.numPakshaForActionBar_ = numPaksha;
        Current.numDaysBeforeFastForActionBar_ = numDaysBeforeFast;

        String localEkadashiStr_ = "";
        // For example, with notifications_calendar_days_before_ 1, a fast in three days gives
        // numDaysBeforeFast 2, and 3 > 1, so no fast header is built. A fast tomorrow gives 0, so
        // 1 > 1 fails and the header is built. Negative offsets always pass this check.
        if ((numDaysBeforeFast + 1 > 0) && (numDaysBeforeFast + 1 > notifications_calendar_days_before_)) {
            Log.e(TAG, "Will not fire notification about this Ekadashi.");
        } else {
            if (numDaysBeforeFast != -1 && numDaysBeforeFast != -2)
                localEkadashiStr_ = CalendarUtils.getNotificationMessage(numDaysBeforeFast, resources);
            else {
                if (numDaysBeforeFast == -1) {
                    localEkadashiStr_ = resources.getString(R.string.statusbar_title_keep_fasting_today);
                } else if (numDaysBeforeFast == -2) {
                    localEkadashiStr_ = resources.getString(R.string.statusbar_title_break_fasting_today);
                }
            }
            // The name is indexed by numPakshaForActionBar_, so it follows the fast even after it
            // was replaced by the previous one.
            final String ekadashiName = Current.nameEkadashiArray_[Current.numPakshaForActionBar_ - 1];
            localEkadashiStr_ = localEkadashiStr_ + " " + resources.getString(R.string.new_message_notification_name, ekadashiName);

            double fastBreakTime = localEkadashiFast.endTime;
            // A break end at or before the window start is replaced by 1.0 before it is formatted.
            if (fastBreakTime <= localEkadashiFast.lowerBound) {
                fastBreakTime = 1.0;
            }
            // The loop walks the entries up to the fast date. With -2 the fast day was yesterday
            // and is not in the list, so the first entry gets the break window and the loop ends.
            // Otherwise the matching entry gets the fast line, and the next entry with a later
            // date gets the break line. fastStarted on these entries stops fillDataArray from
            // attaching another fast text.
            for (int i = 0; i < size; ++i) {
                if (!dayEntryArray[i].date.isEqual(localEkadashiFast.date)) {//not fast day
                    if (numDaysBeforeFast == -2) {
                        dayEntryArray[i].fastText = fastTitle;
                        dayEntryArray[i].eventCount++;

                        dayEntryArray[i].text = "\u2003\u2022 " + CommonUtils.formatTimeOfDay(localEkadashiFast.lowerBound) + "-" + CommonUtils.formatTimeOfDay(fastBreakTime) + " " + localEkadashiStr_;
                        dayEntryArray[i].fastStarted = true;

                        break;
                    }
                    continue;
                }
                //this fast day
                dayEntryArray[i].fastText = fastTitle;
                dayEntryArray[i].eventCount++;

                dayEntryArray[i].text = "\u2003\u2022 " + fastTitle + " " + ekadashiName + ". " + resources.getString(R.string.title_fast_begin_time) + " " + CommonUtils.formatTimeOfDay(localEkadashiFast.startArc.shortSunriseFraction());
                dayEntryArray[i].fastStarted = true;

                // An extra first entry shares the fast day's date, so the break goes to the entry
                // after the next one, the day after the fast.
                if (i + 1 < size && dayEntryArray[i + 1].date.isEqual(localEkadashiFast.date))
                    ++i;
                if (i + 1 < size) {
                    dayEntryArray[i + 1].fastText = fastTitle;
                    dayEntryArray[i + 1].eventCount++;

                    dayEntryArray[i + 1].text = "\u2003\u2022 " + fastTitle + " " + ekadashiName + ". " + resources.getString(R.string.title_fast_break_time) + " " + CommonUtils.formatTimeOfDay(localEkadashiFast.lowerBound) + " " + resources.getString(R.string.title_fast_break_time2) + " " + CommonUtils.formatTimeOfDay(fastBreakTime);
                    dayEntryArray[i + 1].fastStarted = true;
                }
                break;
            }
        }

        // These three type-3 keys are matched to days by their solar date further below rather
        // than by tithi.
        listOfKeysWithExtendedProperties = new ArrayDeque<>(3);
        listOfKeysTypeWithExtendedProperties = new ArrayDeque<>(3);

        listOfKeysTypeWithExtendedProperties.add((byte) 3);
        listOfKeysWithExtendedProperties.add((byte) 41);
        listOfKeysTypeWithExtendedProperties.add((byte) 3);
        listOfKeysWithExtendedProperties.add((byte) 42);
        listOfKeysTypeWithExtendedProperties.add((byte) 3);
        listOfKeysWithExtendedProperties.add((byte) 43);
        // When a secondary array exists, its pass writes only type 4, because types 1 to 3 are
        // skipped when its secondary flag is true. The primary pass then gets show_used_holidays4_
        // false, so type-4 events go to exactly one array. The header returned by the secondary
        // pass is dropped. In full mode lines are separated by newlines, while in short mode they
        // run together.
        if (holidays_show_first_ || holidays_show_second_ || holidays_show_third_ || holidays_show_fourth_) {
            if (show_secondary_ && holidays_show_fourth_ && Current.HOLIDAYS4_ARRAY_SIZE > 0) {
                fillDataArray(dayEntryArray2, null, "", show_secondary_, true, notification_message_show_full_ ? "\n" : "");
            }
            localEkadashiStr_ = fillDataArray(dayEntryArray, localEkadashiFast, localEkadashiStr_, !show_secondary_, false, notification_message_show_full_ ? "\n" : "");
        }

        if (listOfKeysWithExtendedProperties != null &&
                !listOfKeysWithExtendedProperties.isEmpty()) {
            Iterator<Byte> typeIterator = listOfKeysTypeWithExtendedProperties.iterator();
            for (final Byte holidayKey : listOfKeysWithExtendedProperties) {
                final Byte holidayType = typeIterator.next();

                final AbstractEvent holidayPointer = Util.getHolidayPointer(resources, holidayType, holidayKey);
                // Null when this holiday type is turned off, as its array is then not built.
                if (holidayPointer == null)
                    continue;
                // For holidays with duration -8, the solar date is computed here from the tithi
                // date at the prime location index. Adding 0.5 turns the Julian day, which starts
                // at noon, into a calendar date.
                if (holidayPointer != null && holidayPointer.duration == -8) {
                    final double jdEvent = Current.chandravarsha.getTithiDate(holidayPointer.m, holidayPointer.d, Current.prime_location_index).longSunriseJd();
                    final AstroDate eventAstroDate = new AstroDate(jdEvent + .5);//.5 has to be added
                    holidayPointer.setSolarDate(LocalDate.of(eventAstroDate.year, eventAstroDate.month, eventAstroDate.day));
                }
                final LocalDate holidayDate = holidayPointer.getSolarDate();

                // Only the first entry with a matching date gets the holiday. When an extra first
                // entry exists, that entry is the one.
                for (int i = 0; i < size; ++i) {
                    if (holidayDate.equals(dayEntryArray[i].date)) {
                        final String hday = Util.getHolidayName(resources, holidayType, holidayKey);
                        if (!dayEntryArray[i].text.isEmpty()) {
                            dayEntryArray[i].text = new StringBuilder().append(dayEntryArray[i].text).append(notification_message_show_full_ ? "\n" : "").toString();
                        }
                        dayEntryArray[i].eventCount++;

                        dayEntryArray[i].text += "\u2003\u2022 " + hday;
                        break;
                    }
                }
            }
        }
        int eventCountSum1 = 0;
        for (int i = 0; i < size; ++i) {
            eventCountSum1 += dayEntryArray[i].eventCount;
        }
        int eventCountSum2 = 0;
        if (show_secondary_ && holidays_show_fourth_ && Current.HOLIDAYS4_ARRAY_SIZE > 0) {
            for (int i = 0; i < size; ++i) {
                eventCountSum2 += dayEntryArray2[i].eventCount;
            }
        }

        // Without fireDate, an empty result posts nothing. With fireDate, a notification is still
        // posted with zero events.
        if (0 == eventCountSum1 + eventCountSum2 && !fireDate)
            return;

        //today is empty, to avoid text cropping show latest message about ekadashi or about fasting
        if (localEkadashiStr_.isEmpty()) {
            for (int i = 1; i < size; ++i) {
                if (!dayEntryArray[i].fastText.isEmpty()) {
                    // The entry's date gives the days ahead (an extra first entry shares today's
                    // date), and getNotificationMessage counts 0 as tomorrow. For example, fast
                    // text two days ahead gives message(1).
                    localEkadashiStr_ = CalendarUtils.getNotificationMessage((int) ChronoUnit.DAYS.between(first_date, dayEntryArray[i].date) - 1, resources) + ". " + dayEntryArray[i].fastText;
                    break;
                }
            }
        }

        String nextEventLine = "";
        {
            // For example, 0 or 2 gives "events" and 1 gives "event". The line ends with the
            // location name, and fireDate runs add a dot after it.
            final int eventCountSum = eventCountSum1 + eventCountSum2;
            final String eventsMsg = eventCountSum != 1 ? "events" : "event";
            nextEventLine += eventCountSum + " " + eventsMsg + " \u2022 " + Current.location;
        }
        if (fireDate)
            nextEventLine += ".";

        String msg_history = "";
        // Full mode lists each array that has events through fill_array. Short mode merges both
        // arrays day by day.
        if (notification_message_show_full_) {
            if (eventCountSum1 > 0)
                msg_history += fill_array(appCtx, size, dayEntryArray, false);
            if (eventCountSum2 > 0 && dayEntryArray2 != null)
                msg_history += fill_array(appCtx, size, dayEntryArray2, true);
        } else {
            msg_history += fill_array_short(appCtx, size, dayEntryArray, dayEntryArray2);
        }
        fireNotification(appCtx, localEkadashiStr_, msg_history, nextEventLine);
        return;
    }

    /**
     * Posts a sample notification without reading any holidays. It adds one numbered line per
     * enabled category, uses the app name as the message, and builds the title from the count and
     * the date of Current.chandravarsha, so that calendar must already exist. For example,
     * showEkadashi and showSecond alone give "2 events on" the date and lines numbered 1 and 2.
     */
    public void fireTestNotification(final Context context, boolean showEkadashi, boolean showFirst, boolean showSecond, boolean showThird, boolean showFourth) {
        int eventCount = 0;
        if (showEkadashi) {
            eventCount += 1;
        }
        if (showFirst) {
            eventCount += 1;
        }
        if (showSecond) {
            eventCount += 1;
        }
        if (showThird) {
            eventCount += 1;
        }
        if (showFourth) {
            eventCount += 1;
        }

        final String appName = context.getResources().getString(R.string.app_name_calendar);
        final String dateStr = Current.chandravarsha.gregorianDate.format(CalendarStyles.dateFormatters[Current.dtfmt_index]);
        // Any count up to 1, including 0, takes "event".
        final String eventsMsg = eventCount > 1 ? "events" : "event";
        final String nextEventLine = "" + eventCount + " " + eventsMsg + " on " + dateStr;
        String msg_history = "";
        int eventNumber = 0;

        if (showEkadashi) {
            eventNumber += 1;
            msg_history += "" + eventNumber + ". " + context.getResources().getString(R.string
                    .title_holiday_ekadashi) + "\n";
        }
        if (showFirst) {
            eventNumber += 1;
            msg_history += "" + eventNumber + ". " + context.getResources().getString(R.string
                    .title_holiday_type1) + "\n";
        }
        if (showSecond) {
            eventNumber += 1;
            msg_history += "" + eventNumber + ". " + context.getResources().getString(R.string
                    .title_holiday_type2) + "\n";
        }
        if (showThird) {
            eventNumber += 1;
            msg_history += "" + eventNumber + ". " + context.getResources().getString(R.string
                    .title_holiday_type3) + "\n";
        }
        if (showFourth) {
            eventNumber += 1;
            msg_history += "" + eventNumber + ". " + context.getResources().getString(R.string
                    .title_holiday_type4) + "\n";
        }

        fireNotification(context, appName, msg_history, nextEventLine);
    }

    /**
     * A single id is used for all work of this class.
     */
    private static final int JOB_ID = 264;

    /**
     * Removes the notification posted by fireNotification, matched by tag and id 0.
     */
    public static void cancel(Context context) {
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_TAG, 0);
    }

    /**
     * One day of the notification window. Its calendar position is fixed at construction, and its
     * text state is filled in by doJob and fillDataArray. As an inner class, each instance holds a
     * reference to the enclosing service.
     */
    public final class DayEntry {
        public final LocalDate date;
        public final int tithi;
        public final int masaNum;
        public final int masaIndex;
        public final boolean krishna;
        /**
         * eventCount counts the lines added to text, and fill_array, fill_array_short and the sums
         * in doJob use it to decide what to show. fastStarted marks entries that already carry
         * fast or break text.
         */
        public int eventCount;
        public String fastText;
        public String text;
        public boolean fastStarted;

        public DayEntry(final LocalDate date, final int masa, final int tithi) {
            this.date = date;
            this.tithi = tithi;
            this.masaNum = masa;
            // adjustMonthForAdhika takes a 0-based masa, and its result is shifted back to
            // 1-based. fill_array then uses masaIndex - 1 to index the masa names.
            this.masaIndex = 1 + Current.chandravarsha.adjustMonthForAdhika(masa - 1, tithi, false);
            // For example, tithi 14 gives krishna true and tithi 15 gives false.
            this.krishna = tithi < 15.0;
            eventCount = 0;
            fastText = "";
            text = "";
            fastStarted = false;
        }

        /**
         * Copy constructor
         */
        public DayEntry(final DayEntry dayEntry) {
            this.date = dayEntry.date;
            this.tithi = dayEntry.tithi;
            this.masaNum = dayEntry.masaNum;
            this.masaIndex = dayEntry.masaIndex;
            this.krishna = dayEntry.krishna;
            // Only the calendar fields are copied, and the copy starts with no events, so the
            // secondary pass fills it on its own.
            eventCount = 0;
            fastText = "";
            text = "";
            fastStarted = false;
        }

        @Override
        public final String toString() {
            return date.toString()
                    + " masaNum=" + masaNum
                    + " tithiInt=" + tithi
                    + " events=" + eventCount;
        }
    }
}
