/*
 * Builds, in its constructor, a vertical view of one Gregorian date: a header with a moon-phase
 * image and the lunar year, masa, paksha and tithi, then a scrolling body. The body holds a
 * panchanga table, a table of sun and moon times with earth-sky and celestial columns, an Ekadashi
 * section when the date is an Ekadashi or the day after one, one coloured card per matching event,
 * and an optional add-event card. Every value is read from the shared state in Current and Single,
 * so that state must be filled before a view is built; with no ekadashi table the view stays
 * empty. Tapping an Ekadashi row opens EkadashiDialogFragment, and tapping an event card goes
 * through EventClickListener, which opens HolidayDialogFragment for event types 1 to 3. Both
 * dialogs take font-size results, and the Ekadashi one also language results, through the parent
 * fragment manager, and both share their text through a plain-text send chooser.
 */
package com.teltavio.calendar.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.preference.PreferenceManager;

import com.teltavio.calendar.R;
import com.teltavio.calendar.Util;
import com.teltavio.calendar.corelib.CalendarUtils;
import com.teltavio.calendar.corelib.Current;
import com.teltavio.calendar.corelib.EkadashiFast;
import com.teltavio.calendar.corelib.FontSizeDialogFragment;
import com.teltavio.calendar.corelib.LanguageDialogFragment;
import com.teltavio.calendar.corelib.LunarCalendar;
import com.teltavio.calendar.corelib.LunarDay;
import com.teltavio.calendar.corelib.Masa;
import com.teltavio.calendar.corelib.SolarDay;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.mhuss.AstroLib.AstroDate;
import com.teltavio.calendar.corelib.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Displays the panchanga, events and holidays of one day<br>
 *
 */

@SuppressLint("ViewConstructor")
public final class CalendarDayView extends LinearLayout
{
    /**
     * Collects most text views created below, in build order, and is public so holders of this
     * view can reach them afterwards. The header text, the two-line label under the lotus, the
     * event card texts and the add-event text are not added to it.
     */
    public final ArrayList<TextView> textViews = new ArrayList<>();

    /**
     * The displayed date; every event's solar date is compared with it by equals, so only an exact
     * calendar-day match adds a card.
     */
    public final  LocalDate date;
    /**
     * Static, so it is shared by every instance and by the static helper createFastTitleView; each
     * constructor call overwrites it, which means the most recently built view decides the
     * typeface later helpers and dialogs use.
     */
    public static Typeface typeface = null;

//region CalendarDayView()
    /**
     * Constructs a view that will display the properties of a day<br>
     * Initial work is done here; the work of filling up the ScrollView.<br>
     * @param context passed by the adapter when we call this
     * @param date that will get displayed and interacted with
     * @param fragmentManager used to show the dialog fragments
     */
    public CalendarDayView(Context context, LocalDate date, FragmentManager fragmentManager, Typeface typeface)
    {
        super(context);

        this.date = date;
        // Writing the static field here is what makes the typeface reach createFastTitleView and
        // addEventView, which read it instead of taking a parameter.
        CalendarDayView.typeface = typeface;

        setOrientation(LinearLayout.VERTICAL);

        // Without the ekadashi table no part of the day can be computed, so the view is left as an
        // empty vertical layout; only date, typeface and orientation are set.
        if(Current.fastEkadashiArray_ == null)
            return;

        // ekadashiDay is set when the displayed date is an Ekadashi, eveofEkadashiDay when it is
        // the day after one; ekadashiNumber stays 0 unless one of them is set, and is otherwise
        // 1-based.
        boolean ekadashiDay     = false;
        boolean eveofEkadashiDay= false;
        int     ekadashiNumber  = 0;

        int dd = date.getDayOfMonth();
        int mm = date.getMonthValue();
        int yy = date.getYear();

        // we have to search through all the ekadashi-s in this chandravarsha
        int pakshaCount = Current.chandravarsha.masaCount * 2;

        // Pakshas are scanned in order and the first entry whose ekadashi falls on the displayed
        // date or on the day before stops the loop; with 13 masas, 26 entries are checked, and
        // entries that are null are skipped.
        for(int i = 0; i < pakshaCount; i++)
        {
            EkadashiFast e = Current.fastEkadashiArray_[i];

            if(e == null)
                continue;

            // 1-based so that 0 in ekadashiNumber can mean no match; every later lookup into the
            // ekadashi and name arrays subtracts 1 again.
            final int EKADASHI_NO = i + 1;

            // The displayed date at 0h and the ekadashi start get the same DST and time-zone
            // correction, so both become calendar days on one basis before being compared.
            AstroDate astroDate = new AstroDate(dd, mm, yy, 0);
            double jd = AstroDate.jd(astroDate);

            double correction = LunarCalendar.adjustForDst(Current.jdCorrectionTZ, jd);

            jd += correction;

            Calendar providedDate = CalendarUtils.jdToGregorianCalendar(jd);    // Date whose panchanga we want

            // The ekadashi's jdMidnight gets the correction for its own moment, so when a DST
            // change lies between it and the displayed date each side still gets the offset valid
            // on its own day.
            jd = e.startArc.jdMidnight + LunarCalendar.adjustForDst(Current.jdCorrectionTZ, e.startArc.jdMidnight);

            Calendar dateOfTithi = CalendarUtils.jdToGregorianCalendar(jd);     // Date of the Ekadashi

            // Compared field by field on year, month and day, so the time of day left over after
            // the correction plays no part in the match.
            if((dateOfTithi.get(Calendar.YEAR) == providedDate.get(Calendar.YEAR)) && (dateOfTithi.get(Calendar.MONTH) == providedDate.get(Calendar.MONTH)) &&
                    (dateOfTithi.get(Calendar.DATE) == providedDate.get(Calendar.DATE)))
            {
                ekadashiDay     = true; // Ekadashi candidate found
                ekadashiNumber  = EKADASHI_NO;
                break;
            }
            else if(CalendarUtils.calendarToLocalDate(dateOfTithi).plusDays(1).equals(CalendarUtils.calendarToLocalDate(providedDate)))
            {
                // E.g. an ekadashi on the 10th and a displayed date of the 11th take this branch;
                // the section further down then shows the break-fast (parana) rows instead of the
                // fast start.
                eveofEkadashiDay    = true; // day after the Ekadashi
                ekadashiNumber      = EKADASHI_NO;
                break;
            }
        }

        // All later panchanga values, sun and moon times included, are read from this one LunarDay
        // built from the displayed date.
        LunarDay lunarDay = new LunarDay(date.getYear(), date.getMonthValue(), false, date.getDayOfMonth());

        // Header: moon phase image, Gaurabda year, masa, paksha and tithi
        LinearLayout headerBar = new LinearLayout(context);
        // Added first so the header sits above the scrolling body, which is appended after it.
        addView(headerBar);
        headerBar.setOrientation(LinearLayout.HORIZONTAL);
        headerBar.setGravity(Gravity.CENTER_VERTICAL);

        // Margins set on LayoutParams are raw pixels, not dp, so the 30 and 60 pixel gaps look
        // narrower on denser screens.
        LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params1.leftMargin = 30;

        LayoutParams params2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params2.leftMargin = 60;

        // When the day carries an alternate tithi, the alternate tithi and paksha drive the header
        // image and text, while the panchanga table below keeps the primary tithiIndex and
        // pakshaName(false).
        int tithi_index = lunarDay.tithiIndex;

        if(lunarDay.hasAlternateTithi)
            tithi_index = lunarDay.alternateTithiIndex;

        boolean krishna = lunarDay.isKrishnaPaksha;

        if(lunarDay.hasAlternateTithi)
            krishna = lunarDay.isAlternateKrishna;

        {
            String krshnastr;

            if(krishna)
                krshnastr = "krishna";
            else
                krshnastr = "shukla";

            String lunaresstr = "luna_" + krshnastr ;   // shukla or krishna

            int nResID;

            // tithiIndex is zero-based over both pakshas; adding one and folding values above 15
            // gives the day within the paksha, e.g. index 19 becomes 20 and then 5, so the
            // drawable name is luna_krishna5 for a krishna day.
            tithi_index ++;

            if(tithi_index > 15)
                tithi_index -= 15;

            lunaresstr = lunaresstr + tithi_index;

            // getIdentifier returns 0 when no drawable has that name, and the header then simply
            // has no moon image.
            nResID = context.getResources().getIdentifier(lunaresstr, "drawable", Current.packageName);

            if(nResID != 0)
            {
                ImageView iv = new ImageView(context);
                headerBar.addView(iv, params1);
                iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), nResID));
            }
        }

        TextView     ekadashiView;
        ekadashiView = new TextView(context);

        if(typeface != null)
        {
            ekadashiView.setTypeface(typeface);
        }

        ekadashiView.setTextColor(getResources().getColor(R.color.ekadashi));

        // masaNameNumber is 1-based, hence the minus 1 when indexing the deity-name array; with an
        // alternate tithi the alternate masa number is used instead.
        int tithi_number = lunarDay.masaNameNumber;

        if(lunarDay.hasAlternateTithi)
        {
            tithi_number = lunarDay.alternateMasaNameNumber;
        }

        StringBuilder textline2 = new StringBuilder();

        // Four lines in one text view: Gaurabda year, masa, paksha and tithi; masa, paksha and
        // tithi each follow hasAlternateTithi, the year does not.
        textline2.append(lunarDay.gaurabdaYear)
            .append(" Gaurabda\n")
            .append(Current.namePresidingDeityMasaArray_[tithi_number - 1])
            .append(" masa\n")
            .append(lunarDay.pakshaName(lunarDay.hasAlternateTithi))
            .append(" paksha\n");

        if(lunarDay.hasAlternateTithi)
        {
            textline2.append(CalendarUtils.tithiNames[lunarDay.alternateTithiIndex]);
        }
        else
        {
            textline2.append(CalendarUtils.tithiNames[lunarDay.tithiIndex]);
        }

        ekadashiView.setText(textline2.toString());
        headerBar.addView(ekadashiView, params2);

        if(lunarDay.hasAlternateTithi) // IF a lunarDay has been switched, add Lotus Flower Text
        {
            LayoutParams params3 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            // A vertical block filling the rest of the header: the 128-pixel lotus drawable is
            // scaled to 64 by 64 and tinted in the ekadashi colour, with a small two-line label
            // right-aligned beneath it.
            LinearLayout lotusFlower = new LinearLayout(context);
            headerBar.addView(lotusFlower, params3);
            lotusFlower.setOrientation(LinearLayout.VERTICAL);

            Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.lotus128x128);
            Bitmap bitmapOrig = Bitmap.createScaledBitmap(bm, 64, 64, true);
            ImageView lotusFlowerIV = new ImageView(context);
            lotusFlowerIV.setColorFilter(context.getResources().getColor(R.color.ekadashi));
            lotusFlowerIV.setImageBitmap(bitmapOrig);
            LayoutParams params4 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params4.gravity = Gravity.RIGHT;
            lotusFlower.addView(lotusFlowerIV, params4);
            TextView textView = new TextView(context);
            textView.setTextSize(9);
            textView.setLines(2);
            textView.setText("ISKCON\nMayapur");
            textView.setTextColor(getResources().getColor(R.color.ekadashi));
            LayoutParams params5 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params5.gravity = Gravity.RIGHT;
            lotusFlower.addView(textView, params5);
        }

        LinearLayout myrowview;

        // addRow appends a full-width horizontal row to this view; the ScrollView goes into it so
        // the body scrolls below the fixed header.
        myrowview = addRow(this);

        // Now add a ScrollView to MyRowView
        ScrollView scrollView   = new ScrollView(context);
        scrollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        myrowview.addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // A ScrollView takes only one direct child, so all scrolled content is added to this
        // vertical layout rather than to the ScrollView.
        LinearLayout mSVChild = new LinearLayout(context);
        mSVChild.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(mSVChild, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        {
            View dialog4_divider;

            ViewGroup.MarginLayoutParams p3;

            // A 1-pixel black line with no margins at the top of the scrolled content; addDivider
            // draws the same line but with 10-pixel top and bottom margins.
            dialog4_divider = new View(context);
            p3 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);  // (int width, int height)
            p3.setMargins(0, 0, 0, 0); // (left, top, right, bottom);
            dialog4_divider.setLayoutParams(p3);
            dialog4_divider.setBackgroundColor(Color.parseColor("#000000")); // to add a visible line to the dialog

            mSVChild.addView(dialog4_divider); // add a visible line to the dialog
        }

        LinearLayout myViewInsideSV = new LinearLayout(context);
        mSVChild.addView(myViewInsideSV);

        myViewInsideSV.setOrientation(LinearLayout.HORIZONTAL);
        myViewInsideSV.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView panjikaline   = new TextView(context);

        if(typeface != null)
        {
            panjikaline.setTypeface(typeface);
        }

        String panjikaTxt = getResources().getString(R.string.calendar_dayview_panjika);
        // jdCorrectionTZ is a fraction of a day, so 24 times it gives hours; e.g. 0.2291666 gives
        // " UTC+5.5", always with a sign and one decimal.
        String utcStr   =  " UTC" + String.format("%+.1f", 24.0 * Current.jdCorrectionTZ);
        String panjikaTxt2 = panjikaTxt + ": " + Current.location + utcStr;
        panjikaline.setText(panjikaTxt2);

        this.textViews.add(panjikaline);
        myViewInsideSV.addView(panjikaline);

        //region PANCHANGA
        TableLayout tableLayout = new TableLayout(context);
        // Stretching and shrinking every column lets the columns share the full width and lets
        // long values wrap inside their cell instead of pushing past the edge.
        tableLayout.setStretchAllColumns(true);
        tableLayout.setShrinkAllColumns(true);

        // This single LayoutParams object is reused for every cell of both tables; only its
        // 16-pixel left margin is set.
        TableRow.LayoutParams layoutParams2 = new TableRow.LayoutParams();
        layoutParams2.leftMargin = 0x10;    // sets the left margin to 16 pixels

        TableRow.LayoutParams layoutParams3 = new TableRow.LayoutParams();
        layoutParams3.gravity = Gravity.CENTER_HORIZONTAL;

        {
            // Divider at the top of the table; the rows then alternate between the default
            // background and mywhite, starting with the default one here.
            addDivider(tableLayout);
            TextView textView;

            TableRow row = new TableRow(context);

            textView = new TextView(context);
            textView.setText(R.string.calendar_dayview_paksha);
            this.textViews.add(textView);

            row.addView(textView, layoutParams2);

            textView = new TextView(context);

            if(typeface != null)
            {
                textView.setTypeface(typeface);
            }

            // pakshaName(false) gives the primary paksha, whereas the header passes
            // hasAlternateTithi and may show the alternate one.
            textView.setText(lunarDay.pakshaName(false));
            this.textViews.add(textView);

            row.addView(textView, layoutParams2);

            tableLayout.addView(row);
        }
        {
//region Tithi
            TableRow row = new TableRow(context);
            row.setBackgroundColor(getResources().getColor(R.color.mywhite));

            TextView textView;

            textView = new TextView(context);
            textView.setText(R.string.calendar_dayview_tithi);
            this.textViews.add(textView);

            row.addView(textView, layoutParams2);

            textView = new TextView(context);

            if(typeface != null)
            {
                textView.setTypeface(typeface);
            }

            {
                Masa masaOfTithi = Current.chandravarsha.getMasa(lunarDay.masaNumber);
// Masa(i) --> The ith masa of this chandravarsha
                int    tithiIndex = lunarDay.tithiIndex;

                // End time of the current tithi as a Julian day in local time; Julian days begin
                // at noon, so half a day is added before building the AstroDate whose day and
                // clock time are shown.
                double d = masaOfTithi.getEndTimeOfTithiLT(tithiIndex, false);
                AstroDate lunarDay_end_date = new AstroDate(d + 0.5);
                boolean   TwoTithi = false;
                // The tithi after the current one within the 30 tithis; a result of 0 skips the
                // second-tithi check below and leaves TwoTithi false.
                int       secondTithiIndex = CalendarUtils.addModulo30(tithiIndex, 1);
                String    TextChanged;
                String    savedTextChanged;

                if(secondTithiIndex > 0) // Add the next Tithi and end date if second Tithi exists
                {
                    // The next tithi may not have been computed in this masa yet; ensureTithi is
                    // asked for it with 1-based numbers, the tithi number being the index plus 1,
                    // before its type is read.
                    if(masaOfTithi.arrTithi[secondTithiIndex] == null)
                    {
                        int masa_number = lunarDay.masaNumber;
                        int next_tithi_number = secondTithiIndex + 1;
                        Current.chandravarsha.ensureTithi(masa_number, next_tithi_number);
                    }

                    // Only a type of exactly 1 makes the row list a second tithi with its own end
                    // time; any other type shows just the current tithi.
                    TwoTithi = (masaOfTithi.getTypeOfGivenTithiInt(secondTithiIndex, false) == 1);
                }

                String endDate           = "";

                int numberOfTithi = tithiIndex;

                // Only the day-of-month values are compared; when they differ, duplicateDayMarker
                // gives a prefix placed before the end time.
                if(date.getDayOfMonth() != lunarDay_end_date.day)
                {
                    // The tithi ends on another day than the displayed one
                    endDate = LunarDay.duplicateDayMarker(LocalDate.of(date.getYear(), date.getMonthValue(), date.getDayOfMonth()),lunarDay_end_date.day);
                }

                String tithiName = CalendarUtils.tithiNames[numberOfTithi];
                // Gives text of the form "<tithi name> (up to 14:05:30)", with the day prefix from
                // endDate before the time when the end falls on another day.
                TextChanged =tithiName + " (up to " + endDate
                        + CommonUtils.padTwoDigits(lunarDay_end_date.hour())
                        + ":" + CommonUtils.padTwoDigits(lunarDay_end_date.minute())
                        + ":" + CommonUtils.padTwoDigits(lunarDay_end_date.second()) + ")";
                // Kept so the second tithi's line can be appended under the first one instead of
                // replacing it.
                savedTextChanged = TextChanged;

                if(TwoTithi)
                {
                    // From here numberOfTithi names the second tithi, so its end time and name
                    // come from the same masa.
                    numberOfTithi = secondTithiIndex;

                    double d1 = masaOfTithi.getEndTimeOfTithiLT(numberOfTithi, false);

                    AstroDate second_lunarDay_end_date;
                    second_lunarDay_end_date = new AstroDate(d1 + 0.5);

                    endDate = "";

                    // The second end day is compared with the first tithi's end day, not with the
                    // displayed date, so its prefix is relative to that first end.
                    if(lunarDay_end_date.day != second_lunarDay_end_date.day)
                    {
                        // The second tithi ends on another day than the first one
                        endDate = LunarDay.duplicateDayMarker(LocalDate.of(lunarDay_end_date.year, lunarDay_end_date.month, lunarDay_end_date.day), second_lunarDay_end_date.day);
                    }

                    {
                        tithiName = CalendarUtils.tithiNames[numberOfTithi];
                        TextChanged = new StringBuilder(savedTextChanged).append("\n")
                            .append(tithiName)
                            .append(" (up to ")
                            .append(endDate)
                            .append(CommonUtils.padTwoDigits(second_lunarDay_end_date.hour()))
                            .append(":")
                            .append(CommonUtils.padTwoDigits(second_lunarDay_end_date.minute()))
                            .append(":")
                            .append(CommonUtils.padTwoDigits(second_lunarDay_end_date.second()))
                            .append(")")
                            .toString();
                    }
                }

                textView.setText(TextChanged);
                this.textViews.add(textView);
                row.addView(textView, layoutParams2);
                tableLayout.addView(row);
            }
        }
//endregion
{
            TableRow row = new TableRow(context);

            TextView textView;

            textView = new TextView(context);
            textView.setText(R.string.calendar_dayview_nakshatra);
            this.textViews.add(textView);

            row.addView(textView, layoutParams2);

            textView = new TextView(context);

            if(typeface != null)
            {
                textView.setTypeface(typeface);
            }

            // nakshatraIndex picks both the nakshatra name and, in brackets, its deity from two
            // parallel arrays indexed the same way.
            textView.setText(CalendarUtils.nakshatraNames[lunarDay.nakshatraIndex] + " (" + CalendarUtils.deityNames[lunarDay.nakshatraIndex] + ")");
            this.textViews.add(textView);

            row.addView(textView, layoutParams2);

            tableLayout.addView(row);
        }

        {
            TableRow row = new TableRow(context);
            row.setBackgroundColor(getResources().getColor(R.color.mywhite));

            TextView textView;

            textView = new TextView(context);
            textView.setText(R.string.calendar_dayview_yoga);
            this.textViews.add(textView);

            row.addView(textView, layoutParams2);

            textView = new TextView(context);

            if(typeface != null)
            {
                textView.setTypeface(typeface);
            }

            textView.setText(CalendarUtils.yogaNames[lunarDay.yogaIndex]);
            this.textViews.add(textView);

            row.addView(textView, layoutParams2);

            tableLayout.addView(row);
        }

{
            TableRow row = new TableRow(context);

            TextView textView;

            textView = new TextView(context);
            textView.setText(R.string.calendar_dayview_karana);
            this.textViews.add(textView);

            row.addView(textView, layoutParams2);

            textView = new TextView(context);

            if(typeface != null)
            {
                textView.setTypeface(typeface);
            }

            textView.setText(CalendarUtils.karanaNames[lunarDay.karanaIndex]);
            this.textViews.add(textView);

            row.addView(textView, layoutParams2);

            tableLayout.addView(row);
        }

        {
            TableRow row = new TableRow(context);
            row.setBackgroundColor(getResources().getColor(R.color.mywhite));

            TextView textView;

            textView = new TextView(context);
            textView.setText(R.string.calendar_dayview_vaara);
            this.textViews.add(textView);

            row.addView(textView, layoutParams2);

            textView = new TextView(context);

            if(typeface != null)
            {
                textView.setTypeface(typeface);
            }

            // weekday is used directly as the index into varaNames.
            textView.setText(CalendarUtils.varaNames[lunarDay.weekday]);
            this.textViews.add(textView);
            row.addView(textView, layoutParams2);

            tableLayout.addView(row);
        }

        addDivider(tableLayout);

        {
            TableRow row = new TableRow(context);

            TextView textView;

            textView = new TextView(context);
            textView.setText(R.string.calendar_dayview_gaurabda);
            this.textViews.add(textView);

            row.addView(textView, layoutParams2);

            textView = new TextView(context);
            // The same Gaurabda year as the header, but without any switch for an alternate tithi.
            textView.setText(String.valueOf(lunarDay.gaurabdaYear));
            this.textViews.add(textView);

            row.addView(textView, layoutParams2);

            tableLayout.addView(row);
        }

        {
            TableRow row = new TableRow(context);
            row.setBackgroundColor(getResources().getColor(R.color.mywhite));

            TextView textView;

            textView = new TextView(context);
            textView.setText(R.string.calendar_dayview_year);
            this.textViews.add(textView);

            row.addView(textView, layoutParams2);

            textView = new TextView(context);
            textView.setText(String.valueOf(date.getYear()));

            this.textViews.add(textView);
            row.addView(textView, layoutParams2);
            tableLayout.addView(row);
        }

        {
            TableRow row = new TableRow(context);

            TextView textView;

            textView = new TextView(context);
            textView.setText(R.string.calendar_dayview_masaGV);
            this.textViews.add(textView);
            row.addView(textView, layoutParams2);

            textView = new TextView(context);
            // Primary masa name through the 1-based masaNameNumber, regardless of
            // hasAlternateTithi, unlike the header line.
            textView.setText(Current.namePresidingDeityMasaArray_[lunarDay.masaNameNumber - 1]);

            this.textViews.add(textView);
            row.addView(textView, layoutParams2);

            tableLayout.addView(row);
        }

        {
            TableRow row = new TableRow(context);
            row.setBackgroundColor(getResources().getColor(R.color.mywhite));

            TextView textView;

            textView = new TextView(context);
            textView.setText(R.string.calendar_dayview_masaP);
            this.textViews.add(textView);

            row.addView(textView, layoutParams2);

            textView = new TextView(context);
            // Same masaNameNumber as the row above, read from the second masa-name table.
            textView.setText(Current.nameMasaArray_[lunarDay.masaNameNumber - 1]);

            this.textViews.add(textView);
            row.addView(textView, layoutParams2);
            tableLayout.addView(row);
        }

        addDivider(tableLayout);
        // The finished panchanga table, closing divider included, is added to the scroll child
        // only after all its rows are built.
        mSVChild.addView(tableLayout);
//endregion PANCHANGA

        //region SOLARTIME
        tableLayout = new TableLayout(context);
        tableLayout.setStretchAllColumns(true);
        tableLayout.setShrinkAllColumns(true);

        TableRow row = new TableRow(context);
        // Empty first header cell above the label column, so the two method titles line up with
        // their value columns.
        TextView textView = new TextView(context);

        this.textViews.add(textView);
        row.addView(textView, layoutParams2);

        textView = new TextView(context);
        textView.setText(R.string.dict_earth_sky_);

        if(typeface != null && !Current.CalculationsAlgorithmCelestial)
        {
            textView.setTypeface(typeface);
        }

        this.textViews.add(textView);
        row.addView(textView, layoutParams2);

        textView = new TextView(context);
        textView.setText(R.string.dict_celestial_);

        if(typeface != null && Current.CalculationsAlgorithmCelestial)
        {
            textView.setTypeface(typeface);
        }

        this.textViews.add(textView);
        row.addView(textView, layoutParams2);

        tableLayout.addView(row);

{
            row = new TableRow(context);
            row.setBackgroundColor(getResources().getColor(R.color.mywhite));

            textView = new TextView(context);
            textView.setText(R.string.calendar_dayview_brahmamuhurta);
            this.textViews.add(textView);

            row.addView(textView, layoutParams2);

            textView = new TextView(context);
            // Solar times are fractions of a day; clockTime adds the time zone and DST. One fold
            // each way brings the value into range: sunrise 0.95 with correction 0.23 gives 1.18,
            // which becomes 0.18. A value of exactly 1.0 is kept because the test is strict.
            double e = clockTime(lunarDay.solarDay, lunarDay.solarDay.riseSunRaw);

            if(e > 1.0)
            {
                e -= 1.0;
            }

            if(e < 0.0)
            {
                e += 1.0;
            }

            {
                e -= 96.0 / 1440.0;  // 96 minutes before sunrise
            }

            // E.g. a folded sunrise of 0.25 (06:00) minus 96 / 1440 = 0.0667 gives 0.1833, shown
            // as about 04:24.
            textView.setText(CommonUtils.formatTimeOfDay(e));

            if(typeface != null && !Current.CalculationsAlgorithmCelestial)
            {
                textView.setTypeface(typeface);
            }

            this.textViews.add(textView);
            row.addView(textView, layoutParams2);

            textView = new TextView(context);

            // Celestial mode uses shortSunriseFraction as returned, without clockTime or folding;
            // earth-sky mode shows clock noon minus a quarter day, e.g. noon 0.52 gives 0.27
            // (about 06:29) and, after the 96 minutes, 0.2033 (about 04:53).
            if(Current.CalculationsAlgorithmCelestial)
            {
                e = lunarDay.solarDay.shortSunriseFraction();
            }
            else
            {
                e = clockTime(lunarDay.solarDay, lunarDay.solarDay.noon) - 0.25; // 6 AM appx
            }

            {
                e -= 96.0 / 1440.0;  // 96 minutes before sunrise
            }

            textView.setText(CommonUtils.formatTimeOfDay(e));

            if(typeface != null && Current.CalculationsAlgorithmCelestial)
            {
                textView.setTypeface(typeface);
            }

            this.textViews.add(textView);
            row.addView(textView, layoutParams2);

            tableLayout.addView(row);
        }

{
            row = new TableRow(context);

            textView = new TextView(context);
            textView.setText(R.string.calendar_dayview_sunrise);
            this.textViews.add(textView);

            row.addView(textView, layoutParams2);

            textView = new TextView(context);

            // The same correction and single fold as for the brahma muhurta row, without the
            // 96-minute shift.
            double e = clockTime(lunarDay.solarDay, lunarDay.solarDay.riseSunRaw);

            if(e > 1.0)
            {
                e -= 1.0;
            }

            if(e < 0.0)
            {
                e += 1.0;
            }

            textView.setText(CommonUtils.formatTimeOfDay(e));

            if(typeface != null && !Current.CalculationsAlgorithmCelestial)
            {
                textView.setTypeface(typeface);
            }

            this.textViews.add(textView);
            row.addView(textView, layoutParams2);

            textView = new TextView(context);

            if(Current.CalculationsAlgorithmCelestial)
            {
                e = lunarDay.solarDay.shortSunriseFraction();
            }
            else
            {
                e = clockTime(lunarDay.solarDay, lunarDay.solarDay.noon) - 0.25; // 6 AM appx
            }

            textView.setText(CommonUtils.formatTimeOfDay(e));

            if(typeface != null && Current.CalculationsAlgorithmCelestial)
            {
                textView.setTypeface(typeface);
            }

            this.textViews.add(textView);
            row.addView(textView, layoutParams2);

            tableLayout.addView(row);
        }

{
            row = new TableRow(context);
            row.setBackgroundColor(getResources().getColor(R.color.mywhite));

            textView = new TextView(context);
            textView.setText(R.string.calendar_dayview_noon);
            this.textViews.add(textView);

            row.addView(textView, layoutParams2);

            textView = new TextView(context);

            // Both value columns show this same noon value; only the typeface differs between
            // them.
            double e = clockTime(lunarDay.solarDay, lunarDay.solarDay.noon); // Noon Celestial/Earthbound
            textView.setText(CommonUtils.formatTimeOfDay(e));

            if(typeface != null && !Current.CalculationsAlgorithmCelestial)
            {
                textView.setTypeface(typeface);
            }

            this.textViews.add(textView);
            row.addView(textView, layoutParams2);

            textView = new TextView(context);

            textView.setText(CommonUtils.formatTimeOfDay(e));

            if(typeface != null && Current.CalculationsAlgorithmCelestial)
            {
                textView.setTypeface(typeface);
            }

            this.textViews.add(textView);
            row.addView(textView, layoutParams2);

            tableLayout.addView(row);
        }

{
            row = new TableRow(context);

            textView = new TextView(context);
            textView.setText(R.string.calendar_dayview_sunset);
            this.textViews.add(textView);

            row.addView(textView, layoutParams2);

            textView = new TextView(context);

            double e = clockTime(lunarDay.solarDay, lunarDay.solarDay.setSunRaw);

            if(e > 1.0)
            {
                e -= 1.0;
            }

            if(e < 0.0)
            {
                e += 1.0;
            }

            textView.setText(CommonUtils.formatTimeOfDay(e));

            if(typeface != null && !Current.CalculationsAlgorithmCelestial)
            {
                textView.setTypeface(typeface);
            }

            this.textViews.add(textView);
            row.addView(textView, layoutParams2);

            textView = new TextView(context);

            if(Current.CalculationsAlgorithmCelestial)
            {
                // celestialSunset is corrected by clockTime and folded like the earth-based
                // times, whereas celestialSunrise() is used as returned.
                e = clockTime(lunarDay.solarDay, lunarDay.solarDay.setSun);

                if(e > 1.0)
                {
                    e -= 1.0;
                }

                if(e < 0.0)
                {
                    e += 1.0;
                }
            }
            else
            {
                // E.g. clock noon 0.52 plus a quarter day gives 0.77, shown as about 18:29.
                e = clockTime(lunarDay.solarDay, lunarDay.solarDay.noon) + 0.25; // 6 PM Appx
            }

            textView.setText(CommonUtils.formatTimeOfDay(e));

            if(typeface != null && Current.CalculationsAlgorithmCelestial)
            {
                textView.setTypeface(typeface);
            }

            this.textViews.add(textView);
            row.addView(textView, layoutParams2);

            tableLayout.addView(row);
        }

{
            row = new TableRow(context);
            row.setBackgroundColor(getResources().getColor(R.color.mywhite));

            textView = new TextView(context);
            textView.setText(R.string.calendar_dayview_moonrise);
            this.textViews.add(textView);

            row.addView(textView, layoutParams2);

            textView = new TextView(context);

            // Moon rows have a single value column; riseOffset and setOffset get the same clock
            // correction and one-step fold as the sun times.
            double e = clockTime(lunarDay.solarDay, lunarDay.solarDay.riseOffset);

            if(e > 1.0)
            {
                e -= 1.0;
            }

            if(e < 0.0)
            {
                e += 1.0;
            }

            textView.setText(CommonUtils.formatTimeOfDay(e));
            this.textViews.add(textView);

            row.addView(textView, layoutParams2);
            tableLayout.addView(row);
        }

{
            row = new TableRow(context);

            textView = new TextView(context);
            textView.setText(R.string.calendar_dayview_moonset);
            this.textViews.add(textView);
            row.addView(textView, layoutParams2);

            textView = new TextView(context);

            double e = clockTime(lunarDay.solarDay, lunarDay.solarDay.setOffset);

            if(e > 1.0)
            {
                e -= 1.0;
            }

            if(e < 0.0)
            {
                e += 1.0;
            }

            textView.setText(CommonUtils.formatTimeOfDay(e));
            this.textViews.add(textView);

            row.addView(textView, layoutParams2);

            tableLayout.addView(row);
        }

        // The solar table is appended below the panchanga table, inside the same scroll child.
        mSVChild.addView(tableLayout);

        //endregion SOLARTIME

        //region EKADASHI-SECTION
        if (ekadashiDay || eveofEkadashiDay)    // an Ekadashi is on this date or on the day before
        {
            addDivider(mSVChild);

            EkadashiFast       e   = Current.fastEkadashiArray_[ekadashiNumber - 1]; // since ekadashiNumber start = 1 ... 26, and the indices to use are 0...25

            // lowerBound and endTime are the first and last times of the window shown in the
            // parana row below; an endTime at or before lowerBound is replaced by 1.0, the end of
            // the day fraction.
            double todaya = e.endTime;

            if(e.endTime <= e.lowerBound)
                todaya = 1.0;

            String ekadashiStartTime = CommonUtils.formatTimeOfDay(e.lowerBound);
            String ekadashiEndTime   = CommonUtils.formatTimeOfDay(todaya);

            // Three rows follow, each made clickable by createFastTitleView to open the Ekadashi
            // dialog: a title row, then a fast-start row or a name row, then the parana row.
            LinearLayout highlightInfo = addRow(mSVChild);

            TextView textViewItem = createFastTitleView(context, fragmentManager, highlightInfo, ekadashiNumber, true);

            String ekadashiName = "";

            if(ekadashiDay)
            {
                // On the Ekadashi itself the title carries the ekadashi's name; on the day after
                // it is only the plain title string.
                ekadashiName = getResources().getString(R.string.title_main) + "  " + Current.nameEkadashiArray_[ekadashiNumber - 1];
            } else
            {
                ekadashiName = getResources().getString(R.string.title_main);
            }

            textViewItem.setText(ekadashiName);
            textViewItem.setTextColor(Current.colorEkadashi);
            this.textViews.add(textViewItem);
            // Weight 0 keeps the text at its own width, so the row's centre gravity, set in
            // createFastTitleView, places it in the middle.
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
            highlightInfo.addView(textViewItem, params);

            highlightInfo = addRow(mSVChild);
            textViewItem = createFastTitleView(context, fragmentManager, highlightInfo, ekadashiNumber, true);

            if(ekadashiDay)
            {
                // The fast begins at the short sunrise of the ekadashi's start arc, the same value
                // describeEkadashi uses for the begin time.
                ekadashiName =
                        getResources().getString(R.string.title_fast_begin_time)
                                + " " + CommonUtils.formatTimeOfDay(e.startArc.shortSunriseFraction());
            } else
            {
                // On the day after, the second row names the previous day's ekadashi, since the
                // title row no longer does.
                ekadashiName = Current.nameEkadashiArray_[ekadashiNumber - 1];
            }

            textViewItem.setText(ekadashiName);
            this.textViews.add(textViewItem);
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
            highlightInfo.addView(textViewItem, params);

            highlightInfo  = addRow(mSVChild); // Parana Date/Time
            // false leaves this row in the default typeface, unlike the two rows above.
            textViewItem = createFastTitleView(context, fragmentManager, highlightInfo, ekadashiNumber, false);

            StringBuilder sblocalFastTitle = new StringBuilder();

            // On the Ekadashi the row reads the parana label with "start - end"; on the day after
            // it reads the break-time text, the start, a second connecting text and the end.
            if(ekadashiDay)
            {
                sblocalFastTitle.append(getResources().getString(R.string.dict_parana))
                   .append(" ")
                   .append(ekadashiStartTime)
                   .append(" - ");
            }
            else
            {
                sblocalFastTitle.append(getResources().getString(R.string.title_fast_break_time))
                   .append(" ")
                   .append(ekadashiStartTime)
                   .append(" ")
                   .append(getResources().getString(R.string.title_fast_break_time2))
                   .append(" ");
            }

            sblocalFastTitle.append(ekadashiEndTime);

            textViewItem.setText(sblocalFastTitle.toString());
            this.textViews.add(textViewItem);
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
            highlightInfo.addView(textViewItem, params);
        }
//endregion EKADASHI-SECTION

        //region PLACEHOLDERS_EVENT_LIST
        // The lists contain the keys of the events that fall on the displayed date

        ArrayList<Integer> e1list = new ArrayList<>();
        ArrayList<Integer> e2list = new ArrayList<>();
        ArrayList<Integer> e3list = new ArrayList<>();
        ArrayList<Integer> e4list = new ArrayList<>();
//endregion PLACEHOLDERS_EVENT_LIST

        { //region E1ARRAY
            if(Single.e1Array_ != null)
            {
                // The loop reads exactly 14 entries and calls getSolarDate without a null check,
                // so e1Array_ must hold at least 14 non-null entries; keys are stored 1-based
                // (index plus 1).
                for(int i = 0; i < 14; i++)
                {
                    LocalDate ld = Single.e1Array_[i].getSolarDate();

                    if(ld != null && ld.equals(date))
                    {
                        // Entries whose solar date is null never match; several events on the same
                        // date each add their own key.
                        e1list.add(i + 1);
                    }
                }
            }
        } //endregion E1ARRAY

        { //region E2ARRAY
            if(Single.e2Array_ != null)
            {
                // Same scan as for e1Array_, over exactly 92 entries, each of which must be
                // non-null.
                for(int i = 0; i < 92; i++)
                {
                    LocalDate ld = Single.e2Array_[i].getSolarDate();

                    if(ld != null && ld.equals(date))
                    {
                        e2list.add(i + 1);
                    }
                }
            }
        } //endregion E2ARRAY

        { //region E3ARRAY
            if(Single.e3Array_ != null)
            {
                // read all e3 events into the e3 list container if they fall on selected day
                for(int i = 0; i < 43; i++)
                {
                    // Same scan over exactly 43 entries, each of which must be non-null.
                    LocalDate ld = Single.e3Array_[i].getSolarDate();

                    if(ld != null && ld.equals(date))
                    {
                        e3list.add(i + 1);
                    }
                }
            }
        } //endregion E3ARRAY

        { //region E4ADHOC
            if(Single.e4Array_ != null)
            {
                // Type-4 entries may be null or hidden and are then skipped; a visible one can
                // carry several dates, and its key is added once per matching date, so a date
                // listed twice gives two cards.
                for(int i = 0; i < Current.HOLIDAYS4_ARRAY_SIZE; i++)
                {
                    if(Single.e4Array_[i] != null && Single.e4Array_[i].isVisible())
                    {
                        // read all e4 events into the e4 list container if they fall on selected day
                        {
                            for(LocalDate ld : Single.e4Array_[i].getSolarDateArray())
                            {
                                if(ld != null && ld.equals(date))
                                {
                                    e4list.add(i + 1);
                                }
                            }
                        }
                    }
                }
            }
        } //endregion E4ADHOC

        //region ADDVIEWS_TO_SCROLLVIEW

        // EVENT-1

        for(int i = 0; i < e1list.size(); i++)
        {
            // Cards are added in type order 1, 2, 3, 4 and, within a type, by array index; the
            // flag is true on an Ekadashi and on the day after, and suppresses the fast line of
            // types 1 and 2.
            addEventView(context, mSVChild,e1list.get(i),fragmentManager,1, (ekadashiDay || eveofEkadashiDay));
        }

// EVENT-2

        for(int i = 0; i < e2list.size(); i++)
        {
            addEventView(context, mSVChild,e2list.get(i),fragmentManager,2, (ekadashiDay || eveofEkadashiDay));
        }

// EVENT-3

        for(int i = 0; i < e3list.size(); i++)
        {
            addEventView(context, mSVChild,e3list.get(i),fragmentManager,3, (ekadashiDay || eveofEkadashiDay));
        }

// EVENT-4
        for(int i = 0; i < e4list.size(); i++)
        {
            addEventView(context, mSVChild,e4list.get(i),fragmentManager,4, (ekadashiDay || eveofEkadashiDay));

        }

//endregion ADDVIEWS_TO_SCROLLVIEW

//region ADD_NEW_EVENT

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The add-event card appears only when the holidays_show_fourth preference is true; it is
        // false when the preference was never written.
        boolean fourth_for_check_in_preferences = sharedPreferences.getBoolean("holidays_show_fourth",false);

        if (fourth_for_check_in_preferences)
        {
            LinearLayout.LayoutParams add4rl = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
            add4rl.topMargin = 2;
            add4rl.bottomMargin = 2;

            addDivider(mSVChild);
            LinearLayout add4LL = new LinearLayout(context);
            mSVChild.addView(add4LL);
            add4LL.setOrientation(LinearLayout.HORIZONTAL);
            add4LL.setGravity(Gravity.CENTER_VERTICAL);

            GradientDrawable gd4 = new GradientDrawable();
            gd4.setShape(GradientDrawable.RECTANGLE);
            // Eight radii, an x and y pair per corner, round all four corners of the card by 33
            // pixels; the same shape is used for event cards.
            gd4.setCornerRadii(new float[]{33, 33, 33, 33, 33, 33, 33, 33});
            gd4.setColor(getResources().getColor(R.color.lighter_gray));
            add4LL.setBackground(gd4);

            add4LL.setOnClickListener(new AddEventClickListener(this, context));

            int resIDadd;
            // The om icon is optional: when no drawable has that name the card shows only the
            // text.
            resIDadd = context.getResources().getIdentifier("ic_om_192", "drawable", Current.packageName);

            if(resIDadd != 0)
            {

                LayoutParams add4_i1_l1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                add4_i1_l1.bottomMargin = 8;
                add4_i1_l1.topMargin = 8;
                add4_i1_l1.leftMargin = 8;

                ImageView add4 = new ImageView(context);
                add4.setImageBitmap(BitmapFactory.decodeResource(getResources(), resIDadd));
                add4LL.addView(add4, add4_i1_l1);
            }

            TextView addtv_4 = new TextView(context);
            addtv_4.setTextAppearance(android.R.style.TextAppearance_Small);
            addtv_4.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC));
            addtv_4.setGravity(Gravity.CENTER_HORIZONTAL);
            // White text on the light-grey card background, in a small italic sans-serif.
            addtv_4.setTextColor(getResources().getColor(R.color.mywhite));
            addtv_4.setText(context.getResources().getString(R.string.dict_add_new_event_) + "...");

            LayoutParams add4_i2_l1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            add4_i2_l1.gravity = Gravity.CENTER_VERTICAL;

            add4LL.addView(addtv_4, add4_i2_l1);
        }

//endregion ADD_NEW_EVENT

        addDivider(mSVChild); // We need a divider at the end; otherwise there is displacement of ScrollView
    } // End of DayView constructor

    // ----------------- HELPER FUNCTIONS --------------------- //

//region DESCRIPTION - i.e. Text of the Dialog Fragment - same code used twice.
    public static String describeEkadashi(final int ekadashiNumber, Resources resources)
    {
        // Builds the plain-text summary shared from the Ekadashi dialog: title and location, the
        // name, the fast begin date and time, and the parana date with its time window. A null
        // Resources, a number below 1 or an ekadashi not computed gives an empty string.
        if((resources == null) || (ekadashiNumber < 1))
        {
            return "";
        }

        final EkadashiFast ekadashiFast = Current.fastEkadashiArray_[ekadashiNumber - 1];

        if(ekadashiFast == null)
        {
            return "";
        }

        String description = "";

        description = Current.appTitle + " (" + Current.location + ")\n";
        description = description + Current.nameEkadashiArray_[ekadashiNumber - 1];

        // The name line ends with a period only when prime_location_index is 0.
        if(Current.prime_location_index == 0)
        {
            description = description + ".";
        }

        description += "\n" + resources.getString(R.string.title_activity_fast_begin_time) + " - ";

        // Each date part is formatted with its own pattern in the default locale: two-digit day,
        // full month name, year, then the short weekday in brackets.
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd", Locale.getDefault());

        StringBuilder StartTime = new StringBuilder(ekadashiFast.date.format(dtf));

        StartTime.append( " " );
        dtf = DateTimeFormatter.ofPattern("MMMM", Locale.getDefault());
        StartTime.append(ekadashiFast.date.format(dtf));
        StartTime.append(" ");

        dtf = DateTimeFormatter.ofPattern("y", Locale.getDefault());
        StartTime.append(ekadashiFast.date.format(dtf));
        StartTime.append(" (");

        dtf = DateTimeFormatter.ofPattern("E", Locale.getDefault());
        StartTime.append(ekadashiFast.date.format(dtf));
        StartTime.append(") ");

        // The begin time is the start arc's short sunrise fraction, the same one the day view
        // shows in the fast-start row.
        double starttime = ekadashiFast.startArc.shortSunriseFraction();
        StartTime.append(CommonUtils.formatTimeOfDay(starttime));
        description = description + StartTime.toString() + "\n" + resources.getString(R.string.title_activity_fast_break_time) + " - ";

        // Time of Break (Parana) Fast and Date
        LocalDate nextday = ekadashiFast.date.plusDays(1);
        dtf = DateTimeFormatter.ofPattern("dd", Locale.getDefault());
        StringBuilder parana = new StringBuilder(nextday.format(dtf));

        parana.append( " " ); // Day incremented + 1
        dtf = DateTimeFormatter.ofPattern("MMMM", Locale.getDefault());
        parana.append(nextday.format(dtf));
        parana.append( " " );
        dtf = DateTimeFormatter.ofPattern("y", Locale.getDefault());
        parana.append(nextday.format(dtf));
        parana.append( " (" );
        dtf = DateTimeFormatter.ofPattern("E", Locale.getDefault());
        parana.append(nextday.format(dtf));
        parana.append( ") ");

        {
            // The same rule as in the day view: an end at or before lowerBound is shown as 1.0, so
            // the window never runs backwards.
            double starttimeparan = ekadashiFast.endTime;

            if (starttimeparan <= ekadashiFast.lowerBound)
                starttimeparan = 1.0;

            // lowerBound is the first time of the parana window and is printed unchanged.
            parana.append(CommonUtils.formatTimeOfDay(ekadashiFast.lowerBound));
            parana.append( " - " );
            parana.append(CommonUtils.formatTimeOfDay(starttimeparan));

            description = description + parana.toString();
        }
        return description;
    }
//endregion DESCRIPTION

    //region createFastTitleView()
    public static TextView createFastTitleView(Context context, FragmentManager fragmentManager,
                                                LinearLayout highlightInfo, final int  ekadashiNumber, boolean bold)
    {
        // The click opens EkadashiDialogFragment on the row, not on the returned text view,
        // passing the 1-based ekadashi number under the Bundle key the dialog reads in onCreate;
        // the caller must add the returned view to that row itself.
        highlightInfo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                EkadashiDialogFragment ekadashiDialogFragment = new EkadashiDialogFragment();

                Bundle args = new Bundle();
                args.putInt("NumberOfPackshaInTheChandraVarsha", ekadashiNumber);
                ekadashiDialogFragment.setArguments(args);

                ekadashiDialogFragment
                        .show(fragmentManager,"MyDialogFragmentFullScreen");
            }
        });

        // Centred gravity on the row puts the weight-0 text views added by the caller in the
        // middle.
        highlightInfo.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView textViewItem2 = new TextView(context);
        textViewItem2.setTextColor(Current.colorEkadashi);

        // bold only selects the shared custom typeface when one is set; no bold style is applied
        // either way.
        if(bold)
        {
            if(typeface != null)
            {
                textViewItem2.setTypeface(typeface);
            }
        }

        return textViewItem2;
    }
//endregion

/**
 * A time of the solar day, a fraction of the day after its jdMidnight, as the place's clock shows
 * it: the time zone plus the DST hour that adjustForDst gives for that moment, as for the fasts.
 */
    private static double clockTime(SolarDay solarDay, double time)
    {
        // The DST lookup uses jdMidnight + time, so a time after a DST switch within the same day
        // gets the offset valid at that moment; callers fold the sum back into 0..1 where needed.
        return time + LunarCalendar.adjustForDst(solarDay.tzCorrection, solarDay.jdMidnight + time);
    }

//region addDivider()
    public static void addDivider(LinearLayout item)
    {
        ViewGroup.MarginLayoutParams p3;

        View view = new View(item.getContext());
        // A 1-pixel black line with 10-pixel margins above and below, appended after whatever the
        // layout already holds.
        p3 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);  // (int width, int height)
        p3.setMargins(0, 10, 0, 10); // (left, top, right, bottom);
        view.setLayoutParams(p3);
        view.setBackgroundColor(Color.parseColor("#000000")); // to add a visible line to the dialog
        item.addView(view);
    }
//endregion

//region addRow()
    public static LinearLayout addRow(LinearLayout item)
    {
        LinearLayout rowview = new LinearLayout(item.getContext());
        rowview.setOrientation(LinearLayout.HORIZONTAL);
        // Full width and content height; weight 0 keeps the row from taking spare height in a
        // vertical parent.
        LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0);    // (w,h)
        item.addView(rowview, params1);
        return rowview;
    }
//endregion

//region addEventView()
    public final void addEventView(Context context, LinearLayout item, int key,
                              FragmentManager fragmentManager, int priority, boolean eveOfEkadashi)
    {
        LayoutParams add4rl = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
        add4rl.topMargin = 2;
        add4rl.bottomMargin = 2;

        // Each card is preceded by a divider, then drawn as a rounded box coloured by its type;
        // key is 1-based into the array chosen by priority.
        addDivider(item);
        LinearLayout add4LL = new LinearLayout(context);
        item.addView(add4LL);
        add4LL.setOrientation(LinearLayout.HORIZONTAL);
        add4LL.setGravity(Gravity.CENTER_VERTICAL);

        GradientDrawable gd4 = new GradientDrawable();
        gd4.setShape(GradientDrawable.RECTANGLE);
        gd4.setCornerRadii(new float[]{33, 33, 33, 33, 33, 33, 33, 33});

        {
            // A priority outside 1..4 leaves the box without a fill colour.
            switch(priority)
            {
                case 1:
                    gd4.setColor(getResources().getColor(R.color.event_type1));
                    break;
                case 2:
                    gd4.setColor(getResources().getColor(R.color.event_type2));
                    break;
                case 3:
                    gd4.setColor(getResources().getColor(R.color.event_type3));
                    break;
                case 4:
                    gd4.setColor(getResources().getColor(R.color.event_type4));
                    break;
            }
        }

        add4LL.setBackground(gd4);

        // The listener gets the type and the 1-based key; for types 1 to 3 it opens
        // HolidayDialogFragment, for type 4 it starts an activity.
        add4LL.setOnClickListener(new EventClickListener(priority, context, key, fragmentManager));

        // Now add the event ----------------------------- //
        {
            LayoutParams add4_i1_l1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            add4_i1_l1.bottomMargin = 8;
            add4_i1_l1.topMargin = 8;
            add4_i1_l1.leftMargin = 8;

            // Types 1 to 3 use an underscore plus the event's desc as the drawable name, the same
            // name HolidayDialogFragment uses for its raw text and image; type 4 gets a name from
            // Util for the event's lunar value. A name with no drawable gives id 0 and no icon.
            String resIDstr = "invalid";

            switch(priority)
            {
                case 1: {
                    resIDstr = "_" + Single.e1Array_[key - 1].getDesc();
                    break; }
                case 2: {
                    resIDstr = "_" + Single.e2Array_[key - 1].getDesc();
                    break; }
                case 3: {
                    resIDstr = "_" + Single.e3Array_[key - 1].getDesc();
                    break; }
                case 4: {
                    resIDstr = Util.getDrawableName(Single.e4Array_[key - 1].lunar());
                    break; }
            }

            int nResID = context.getResources().getIdentifier(resIDstr, "drawable", Current.packageName);

            if(nResID != 0)
            {
                ImageView iv = new ImageView(context);
                iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), nResID));
                add4LL.addView(iv, add4_i1_l1);
            }
        }

        // Now add the event text-view ----------------------------- //
        {
            TextView addtv_2;
            addtv_2 = new TextView(context);

            if(typeface != null)
            {
                addtv_2.setTypeface(typeface);
            }

            String evetv_text = "";
            String second_line_fast = "";

            // Only types 1 and 2 add a second line, from the fast arrays at the same 1-based key,
            // and only when eveOfEkadashi is false; an unknown type shows the key instead of a
            // name.
            switch(priority)
            {
                case 1: {
                    evetv_text = Single.e1Array_[key - 1].getName();

                    if(!eveOfEkadashi)
                        second_line_fast = Current.fast1Array_[key - 1];

                    break; }
                case 2: {
                    evetv_text = Single.e2Array_[key - 1].getName();

                    if(!eveOfEkadashi)
                        second_line_fast = Current.fast2Array_[key - 1];

                    break; }
                case 3: {
                    evetv_text = Single.e3Array_[key - 1].getName();
                    break; }
                case 4: {
                    evetv_text = Single.e4Array_[key - 1].getName();
                    break; }
                default: {
                    evetv_text = "Invalid key = " + key;
                    break; }
            }

            if(!second_line_fast.isEmpty())
            {
                evetv_text = evetv_text + "\n" + second_line_fast;
            }

            addtv_2.setTextAppearance(android.R.style.TextAppearance);
            addtv_2.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            addtv_2.setGravity(Gravity.CENTER);
            // The colour is set after setTextAppearance, which applies its own colour, so the
            // white text on the coloured card is kept.
            addtv_2.setTextColor(getResources().getColor(R.color.mywhite));
            addtv_2.setText(evetv_text);

            // Weights 0.95 and 0.05 give the text nearly all the spare width and leave a narrow
            // column for the lotus block.
            LayoutParams add4_i2_l1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            add4_i2_l1.weight = 0.95f;
            add4_i2_l1.gravity = Gravity.FILL_HORIZONTAL;

            add4LL.addView(addtv_2, add4_i2_l1);
        }

        // The lotus badge is added only for a nonzero prime_location_index, and on type-4 cards
        // only when use_prime_location_for_my_events is also set.
        if(Current.prime_location_index != 0)
        {   // Now finally, if we want to show Iskcon Mayapur info

            if((priority != 4) || ((priority == 4) && (Current.use_prime_location_for_my_events)))
            {
                LayoutParams params33       = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params33.gravity            = Gravity.FILL_HORIZONTAL;
                params33.weight             = 0.05f;
                LinearLayout lotusFlower    = new LinearLayout(context);
                add4LL.addView(lotusFlower, params33);

                lotusFlower.setOrientation(LinearLayout.VERTICAL);

                Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.lotus128x128);
                // The 128-pixel lotus is scaled to 64 by 64, as in the header, but tinted white to
                // stand out on the card colour.
                Bitmap bitmapOrig = Bitmap.createScaledBitmap(bm, 64, 64, true);

                ImageView lotusFlowerIV = new ImageView(context);
                lotusFlowerIV.setColorFilter(Color.argb(255, 255, 255, 255)); // White Lotus flower
                lotusFlowerIV.setImageBitmap(bitmapOrig);
                LayoutParams lfiv = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lotusFlower.addView(lotusFlowerIV, lfiv);

                TextView textView       = new TextView(context);
                textView.setTextSize(9);
                textView.setLines(2);
                textView.setText("ISKCON\nMayapur");
                textView.setTextColor(getResources().getColor(R.color.mywhite));

                LayoutParams lftv = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lotusFlower.addView(textView, lftv);
            }
        }
    }
//endregion addEventView

//region DialogFragment-Ekadashi
/**
 * DialogFragment displayed over the full screen.<br>
 * Displays the description of an Ekadashi fast of this chandravarsha<br>
 */

    public static class EkadashiDialogFragment extends DialogFragment
    {
        public int paksha_number = -1;  // Constructor argument (NumberOfPackshaInTheChandraVarsha)
        /**
         * Fields so the result listeners registered in onCreate can update the description and the
         * two buttons that onCreateView assigns.
         */
        public TextView fullDescriptionTextView = null;
        public String descriptionText = "";

        /**
         * Language button; its image is the language code rendered to a bitmap by
         * renderTextBitmap.
         */
        public FloatingActionButton fab = null;

        /**
         * Font-size button; its image is the current size rendered to a bitmap.
         */
        public FloatingActionButton fabFS2 = null;

        /**
         * Public no-argument constructor so the framework can recreate the fragment; all input
         * comes through the arguments Bundle.
         */
        public EkadashiDialogFragment()
        {

        }

        @Override
        public final void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();

            // A missing Bundle or key falls back to paksha 1.
            if(args != null)
                paksha_number = args.getInt("NumberOfPackshaInTheChandraVarsha", 1);
            else
                paksha_number = 1;

            String requestKey = "requestLanguageKey";
            String bundleKey = "bundleLanguageKey";

            // Registered with this fragment as lifecycle owner, so results are delivered only
            // while it is started; the language dialog must publish under requestLanguageKey with
            // the language string in bundleLanguageKey.
            getParentFragmentManager().setFragmentResultListener(requestKey, this, new FragmentResultListener()
            {
                @Override
                public void onFragmentResult(String key, Bundle result)
                {
                    String language = result.getString(bundleKey);

                    // The listener uses fab and fullDescriptionTextView, which onCreateView
                    // assigns, so a result is expected only after the view exists.
                    Context context = getActivity();

                    // A non-empty language re-renders the button, is remembered in
                    // DialogFragmentFullScreenTextLanguage, and is used to read the description
                    // through a context switched to that locale; an empty one just reloads the
                    // text in the current locale.
                    if(!language.isEmpty())
                    {
                        Bitmap fabBitmap = CalendarUtils.renderTextBitmap(language);
                        fab.setImageBitmap(fabBitmap);

                        Current.DialogFragmentFullScreenTextLanguage = language;

                        context = CalendarUtils.updateLocale(context, language);
                    }

                    descriptionText = CalendarUtils.readFastDescription(context.getResources(), paksha_number);
                    // Three trailing newlines keep the last lines clear of the bottom, as
                    // onCreateView does.
                    descriptionText += "\n\n\n";
                    fullDescriptionTextView.setText(descriptionText);

                    if(!language.isEmpty())
                    {                                       // Switch the locale back, for the main program
                        CalendarUtils.updateLocale(getActivity(), Current.language);
                    }
                }
            });

            requestKey = "requestFontSizeKey";  // Size rendered on Fab
            String fontSizeBundleKey = "bundleFontSizeKey";

            getParentFragmentManager().setFragmentResultListener(requestKey, this, new FragmentResultListener()
            {
                @Override
                public void onFragmentResult(String key, Bundle result)
                {
                    // 19 is used when the result carries no size; an unchanged size does nothing,
                    // otherwise the new size is stored in Current and in the
                    // text_description_font_size preference and applied in sp.
                    int fsize = result.getInt(fontSizeBundleKey, 19);

                    if(fsize != Current.TextDescriptionFontSize)
                    {
                        String fontSize = Integer.toString(fsize);

                        Bitmap fabBitmap = CalendarUtils.renderTextBitmap(fontSize);
                        fabFS2.setImageBitmap(fabBitmap);

                        { // Save
                            Current.TextDescriptionFontSize = fsize;
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            // commit writes the preference synchronously before returning, so the
                            // new size is stored before the text is resized.
                            sharedPreferences.edit().putInt("text_description_font_size", Current.TextDescriptionFontSize).commit();
                        }

                        fullDescriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Current.TextDescriptionFontSize);
                    }
                }
            });

            // Full-screen light style without a frame; setStyle takes effect only when called
            // before the dialog is created, hence its place in onCreate.
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState)
        {
            // Returning null gives the dialog no content when shared data is missing or the paksha
            // number lies outside 1..26.
            if((Current.chandravarsha == null) || (Current.nameEkadashiArray_ == null) || (Current.fastEkadashiArray_ == null))
            {
                return null;
            }

            if((paksha_number < 1) || (paksha_number > 26))
            {
                return null;
            }

            // Cleared on every view creation, so the first tap on the language button seeds it
            // from Current.language.
            Current.DialogFragmentFullScreenTextLanguage = "";

            View v = inflater.inflate(R.layout.fragment_dialog_fullscreen, container, false);

            TextView tvp = v.findViewById(R.id.fullPaksha);
            tvp.setText(String.valueOf(paksha_number));

// Read the description from the relevant raw file

            descriptionText = CalendarUtils.readFastDescription(getResources(), paksha_number);
            descriptionText += "\n\n\n";    // Lines

            fab = v.findViewById(R.id.fabFS);
            Bitmap fabBitmap = CalendarUtils.renderTextBitmap(Current.language);
            fab.setImageBitmap(fabBitmap);
            final Fragment editNameCurrentFragment = this; // target of the dialogs opened below

            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(Current.DialogFragmentFullScreenTextLanguage.isEmpty())
                        Current.DialogFragmentFullScreenTextLanguage = Current.language;

                    LanguageDialogFragment languageDialogFragment = new LanguageDialogFragment();
                    languageDialogFragment.setTargetFragment(editNameCurrentFragment, 300);

                    // getFragmentManager here is the same manager whose result listeners onCreate
                    // registered through getParentFragmentManager, so the language dialog's result
                    // reaches them.
                    languageDialogFragment.show(editNameCurrentFragment.getFragmentManager(), "DialogFragmentChangeEkadashiDescriptionLanguage");
                }
            });

            fabFS2 = v.findViewById(R.id.fabFS2);
            String fontSize = Integer.toString(Current.TextDescriptionFontSize);
            fabBitmap = CalendarUtils.renderTextBitmap(fontSize);
            fabFS2.setImageBitmap(fabBitmap);

            fabFS2.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    FontSizeDialogFragment fontSizeDialogFragment = new FontSizeDialogFragment();
                    fontSizeDialogFragment.setTargetFragment(editNameCurrentFragment, 300);

                    fontSizeDialogFragment.show(editNameCurrentFragment.getFragmentManager(), "DialogFragmentChangeDescriptionFontSize");
                }
            });

// Pick the drawable ekadashi_katha_<n> for this ekadashi

            String ekadashiImage = "ekadashi_katha_";
            String ekadashiImageNumber = "";
            EkadashiFast e = Current.fastEkadashiArray_[paksha_number - 1];

            if(e != null)
            {
                // The image number depends on where the paksha lies relative to the adhika masa.
                // With adhikaMasaIndex 4, upperLimit is (4 + 1) * 2 = 10. Pakshas 1..9 use 2 *
                // masaNumber minus 1 when isKrishna. Paksha 10 uses "25" and paksha 11 uses "26".
                // Pakshas 12 and later use masaNumber - 1. For example, masaNumber 8 and isKrishna
                // give 2 * 7 - 1 = 13.
                int adhikaMasa = Current.chandravarsha.hasAdhikaMasa ? 1 : 0;

                if(adhikaMasa != 0)
                {
                    int upperLimit = (Current.chandravarsha.adhikaMasaIndex + 1) * 2;

                    if(paksha_number <= (upperLimit - 1))
                    {
                        ekadashiImageNumber = String.valueOf((2 * e.masaNumber) - (e.isKrishna ? 1 : 0));
                    }
                    else if(paksha_number == upperLimit)
                    {
                        ekadashiImageNumber = "25";
                    }
                    else if(paksha_number == upperLimit + 1)
                    {
                        ekadashiImageNumber = "26";
                    }
                    else if(paksha_number > (upperLimit + 1))
                    {
                        ekadashiImageNumber = String.valueOf((2 * (e.masaNumber - 1)) - (e.isKrishna ? 1 : 0));
                    }
                }
                else
                {
                    // Without an adhika masa every paksha uses 2 * masaNumber minus 1 when
                    // isKrishna, e.g. masaNumber 3 in the krishna paksha gives 5.
                    ekadashiImageNumber = String.valueOf((2 * e.masaNumber) - (e.isKrishna ? 1 : 0));
                }

                if(!ekadashiImageNumber.isEmpty())
                {
                    ekadashiImage += ekadashiImageNumber;
                }
                else
                {
                    // When no branch produced a number, or the ekadashi itself is null, the name
                    // falls back to ekadashi_katha_3.
                    ekadashiImage += "3";
                }
            }
            else
            {
                ekadashiImage += "3";
            }

            ShapeableImageView im = v.findViewById(R.id.titleImage);

            // When no drawable matches, the layout's own image and corner shape stay as they are.
            final int nResID = getResources().getIdentifier(ekadashiImage, "drawable", Current.packageName);

            if(nResID != 0)
            {
                im.setImageDrawable(CalendarUtils.loadDrawable(getResources(), nResID, getActivity().getApplicationContext().getTheme()));
                ShapeAppearanceModel shapeAppearanceModel = im.getShapeAppearanceModel();
                ShapeAppearanceModel.Builder builder = new ShapeAppearanceModel.Builder(shapeAppearanceModel);

                // Only the bottom-right corner of the image is rounded by 33 pixels; the container
                // below rounds both bottom corners by the same amount.
                builder.setBottomRightCorner(CornerFamily.ROUNDED, 33);
                im.setShapeAppearanceModel(builder.build());
            }

// Now draw a border around the ImageView

            LinearLayout titleContainer = v.findViewById(R.id.titleContainer);

            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);
            // Radii pairs run top-left, top-right, bottom-right, bottom-left, so the top corners
            // stay square and the bottom ones are rounded.
            gd.setCornerRadii(new float[]{0, 0, 0, 0, 33, 33, 33, 33});
            gd.setColor(getResources().getColor(R.color.ekadashi));
            titleContainer.setBackground(gd);

            im.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Tapping the image shares describeEkadashi's summary, a blank line and the
                    // current description, which may be in the language picked through the
                    // language button.
                    String text = describeEkadashi(paksha_number, getResources());

                    text += "\n";
                    text += "\n" + descriptionText;

                    String title = getResources().getString(R.string.url_select_browser_message);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, Current.appName);
                    sendIntent.setType("text/plain");

                    // The chooser lets the user pick the receiving app each time; the subject is
                    // the app name.
                    startActivity(Intent.createChooser(sendIntent, title));
                }
            });

            fullDescriptionTextView = v.findViewById(R.id.fullInfo);
            fullDescriptionTextView.setTextIsSelectable(true);

            TextView titleStripTextView = v.findViewById(R.id.fullTitleStrip);
            String fulltitlestring = Current.nameEkadashiArray_[paksha_number - 1];
            titleStripTextView.setText(fulltitlestring);
            titleStripTextView.setTextIsSelectable(true);

            titleStripTextView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The title strip shares exactly the same text as the image.
                    String text = describeEkadashi(paksha_number, getResources());

                    text += "\n";
                    text += "\n" + descriptionText;

                    String title = getResources().getString(R.string.url_select_browser_message);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, Current.appName);
                    sendIntent.setType("text/plain");

                    startActivity(Intent.createChooser(sendIntent, title));
                }
            });

            final ScrollView scrollView = v.findViewById(R.id.scrollViewZoom);   // Make the whole text-info scroll, if it becomes too long and gets cut-off from the bottom

            if(scrollView != null)
            {
                final Runnable l_scrollView = new Runnable() // runs on the main thread, after layout
                {
                    @Override
                    public void run()
                    {
                        // The buttons are shown and the text scrolled to its top only once the
                        // posted runnable runs, after the view has been laid out.
                        fab.show();
                        fabFS2.show();

                        scrollView.smoothScrollTo(0, 0);
                    }
                };
                scrollView.post(l_scrollView);
            }

// Finally populate the description

            fullDescriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Current.TextDescriptionFontSize);
            fullDescriptionTextView.setText(descriptionText);
            return v;
        }
    }
//endregion DialogFragment-Ekadashi

//region HolidayDialogFragment
    /**
     * Displays the event text, image and description for Holiday/Times<br>
     * Opened by EventClickListener when the event type is not 4<br>
     */
    public static class HolidayDialogFragment extends DialogFragment
    {
        public int holidayNumber = 0;                          // Constructor argument (NumberOfHolidayInTheArray)
        public int priority = 0;                               // Constructor argument (PriorityOfTheKey)
        public TextView fullDescriptionTextView = null;
        public String descriptionText = "";

        public FloatingActionButton fabFS2 = null;

        public HolidayDialogFragment()
        {

        }

        @Override
        public final void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();

            // A missing Bundle falls back to number 1 with priority 1.
            if(args != null)
            {
                holidayNumber = args.getInt("NumberOfHolidayInTheArray", 1);
                priority = args.getInt("PriorityOfTheKey", 1);
            }
            else
            {
                holidayNumber = 1;
                priority = 1;
            }

            String requestKey = "requestFontSizeKey";
            String fontSizeBundleKey = "bundleFontSizeKey";

            getParentFragmentManager().setFragmentResultListener(requestKey, this, new FragmentResultListener() // receives the font size chosen in the font size dialog
            {
                @Override
                public void onFragmentResult(String key, Bundle result)
                {
                    // Handled as in the Ekadashi dialog: 19 when no size is given, nothing on an
                    // unchanged size, otherwise saved to Current and preferences and applied.
                    int int_size = result.getInt(fontSizeBundleKey, 19);

                    if(int_size != Current.TextDescriptionFontSize)
                    {
                        String fontSize = Integer.toString(int_size);
                        Bitmap fabBitmap = CalendarUtils.renderTextBitmap(fontSize);
                        fabFS2.setImageBitmap(fabBitmap);

                        { // Save
                            Current.TextDescriptionFontSize = int_size;
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            sharedPreferences.edit().putInt("text_description_font_size", Current.TextDescriptionFontSize).commit();
                        }

                        fullDescriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Current.TextDescriptionFontSize);
                    }
                }
            });

            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState)
        {
            // Only a missing chandravarsha or a number below 1 stops the view; the number indexes
            // e1Array_, e2Array_ or e3Array_ according to priority.
            if((Current.chandravarsha == null) || (holidayNumber < 1))
            {
                return null;
            }

            View v = inflater.inflate(R.layout.fragment_dialog_holiday_fullscreen, container, false);

            TextView titleStripTextView = v.findViewById(R.id.fullTitleStripHoliday);
            LinearLayout titleContainer = v.findViewById(R.id.titleContainerHoliday);
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);
            gd.setCornerRadii(new float[]{0, 0, 0, 0, 33, 33, 33, 33});

            // Priorities 1 to 3 take the matching event colour; any other priority keeps the
            // ekadashi colour.
            int color = R.color.ekadashi;

            switch(priority)
            {
                case 1:
                    color = R.color.event_type1;
                    break;
                case 2:
                    color = R.color.event_type2;
                    break;
                case 3:
                    color = R.color.event_type3;
                    break;
            }

            gd.setColor(getResources().getColor(color));
            titleContainer.setBackground(gd);

            fabFS2 = v.findViewById(R.id.fabFS2);
            String fontSize = Integer.toString(Current.TextDescriptionFontSize);
            Bitmap fabBitmap = CalendarUtils.renderTextBitmap(fontSize);
            fabFS2.setImageBitmap(fabBitmap);
            // The button is tinted with the same colour at alpha 128, about half opacity.
            fabFS2.setBackgroundTintList(ColorStateList.valueOf(ColorUtils.setAlphaComponent(getResources().getColor(color), 128)));
            final Fragment thisFragment = this;

            fabFS2.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    FontSizeDialogFragment fontSizeDialogFragment = new FontSizeDialogFragment();
                    fontSizeDialogFragment.setTargetFragment(thisFragment, 300);

                    fontSizeDialogFragment.show(thisFragment.getFragmentManager(), "DialogFragmentChangeDescriptionFontSize");
                }
            });

// Read the description from the raw resource named after the event
            Resources res = getResources();
            String rawFileName = "";
            int nResID;

            // The raw resource name is an underscore plus the event's desc, the same name
            // addEventView uses for the card icon; other priorities leave it empty and skip
            // reading.
            switch(priority)
            {
                case 1:
                    rawFileName = "_" + Single.e1Array_[holidayNumber - 1].getDesc();
                    break;
                case 2:
                    rawFileName = "_" + Single.e2Array_[holidayNumber - 1].getDesc();
                    break;
                case 3:
                    rawFileName = "_" + Single.e3Array_[holidayNumber - 1].getDesc();
                    break;
            }

            descriptionText = "";

            if(!rawFileName.isEmpty())
            {
                InputStream inputStream = null;

                try
                {
                    nResID = res.getIdentifier(rawFileName, "raw", Current.packageName);

                    // openRawResource runs only when an id was found; the stream is closed in
                    // finally whether reading succeeds or fails.
                    if((nResID != 0) && (inputStream = res.openRawResource(nResID)) != null)
                    {
                        // available() is only an estimate (0 for an empty resource), so only the
                        // bytes read are appended.
                        int size = Math.max(inputStream.available(), 1);
                        byte[] buffer = new byte[size];
                        int count;
                        while((count = inputStream.read(buffer)) != -1)
                        {
                            String result = new String(buffer, 0, count);
                            descriptionText += result;
                        }
                    }
                } catch(IOException e)
                {
                    // A read error is logged and keeps whatever text had been read before it.
                    Log.e("CalendarDayView", e.getMessage());
                } finally
                {
                    if(inputStream != null)
                    {
                        try
                        {
                            inputStream.close();
                        } catch(IOException e)
                        {
                            Log.e("CalendarDayView", e.getMessage());
                        }
                    }
                }
            }

            // An empty text, from a missing resource or an unknown priority, is replaced by a
            // placeholder padded with newlines.
            if(descriptionText.isEmpty())
            {
                descriptionText = "No text\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n.";
            }

            fullDescriptionTextView = v.findViewById(R.id.fullInfoHoliday);
            fullDescriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Current.TextDescriptionFontSize);
            fullDescriptionTextView.setText(descriptionText);
            fullDescriptionTextView.setTextIsSelectable(true);

            rawFileName = "";

            // The image name is built again from the same desc; for an unknown priority "invalid"
            // is used, and a name with no drawable leaves the image view as laid out.
            switch(priority)
            {
                case 1: {
                    rawFileName = "_" + Single.e1Array_[holidayNumber - 1].getDesc();
                    break; }
                case 2: {
                    rawFileName = "_" + Single.e2Array_[holidayNumber - 1].getDesc();
                    break; }
                case 3: {
                    rawFileName = "_" + Single.e3Array_[holidayNumber - 1].getDesc();
                    break; }
                default: {
                    rawFileName = "invalid";
                    break; }
            }

            ImageView im = v.findViewById(R.id.titleImageHoliday);
            nResID = getResources().getIdentifier(rawFileName, "drawable", Current.packageName);

            if(nResID != 0)
            {
                Drawable drawable = CalendarUtils.loadDrawable(getResources(), nResID, getActivity().getApplicationContext().getTheme());
                im.setImageDrawable(drawable);
            }

            // Types 1 and 2 add their fast text as a second title line, type 3 leaves it empty,
            // and any other priority keeps the "Invalid key" title.
            String fulltitlestring = "Invalid key = " + holidayNumber;
            String desc = "";

            switch(priority)
            {
                case 1: {
                    fulltitlestring = Single.e1Array_[holidayNumber - 1].getName();
                    desc = Current.fast1Array_[holidayNumber - 1];
                    break; }
                case 2:{
                    fulltitlestring = Single.e2Array_[holidayNumber - 1].getName();
                    desc = Current.fast2Array_[holidayNumber - 1];
                    break;}
                case 3:{
                    fulltitlestring = Single.e3Array_[holidayNumber - 1].getName();
                    break; }
            }

            fulltitlestring =
                    new StringBuilder("\n")
                            .append(fulltitlestring)
                            .append("\n")
                            .append(desc).toString();

            titleStripTextView.setText(fulltitlestring);
            titleStripTextView.setTextIsSelectable(true);

            // Copied into a final local so the anonymous click listener can capture it.
            final String finalFulltitlestring = fulltitlestring;

            titleStripTextView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String text = finalFulltitlestring;
                    text += "\n";
                    text += "\n" + descriptionText;
                    String title = getResources().getString(R.string.url_select_browser_message);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, Current.appName);
                    sendIntent.setType("text/plain");

                    startActivity(Intent.createChooser(sendIntent, title));
                }
            });

            final ScrollView scrollView = v.findViewById(R.id.scrollViewZoomHoliday);   // Make the whole text-info scroll, if it becomes too long and gets cut-off from the bottom

            if(scrollView != null)
            {
                final Runnable l_scrollView = new Runnable() // runs on the main thread, after layout
                {
                    @Override
                    public void run()
                    {
                        fabFS2.show();
                        scrollView.fullScroll(ScrollView.FOCUS_UP);

                        // The image width is known only after layout, which is why the title
                        // strip's height is set to it inside the posted runnable.
                        titleStripTextView.setHeight(im.getWidth());
                    }

                };
                scrollView.post(l_scrollView);
            }

            return v;
        }
    }
//endregion HolidayDialogFragment

//endregion CalendarDayView
}
