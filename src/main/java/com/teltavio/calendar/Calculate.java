/*
 * Fills the shared caches in Current lazily: per-masa tithi days in solarDayAmavasyaArray_ and
 * solarDayPurnimaArray_, and EkadashiFast objects in fastEkadashiArray_, two per masa.
 * prepareEventArraysForPosition maps a Gregorian month to its masa range and fills those caches
 * through calculateLunarEventArrays and ensureArraysFilled. It then copies the resulting days into
 * the LocalDate lists, once per position. Masa and entry numbers are 1-based, so array slot k-1
 * holds number k.
 */
package com.teltavio.calendar;

import com.teltavio.calendar.gui.AbstractEvent;
import com.teltavio.calendar.corelib.CalendarUtils;
import com.teltavio.calendar.corelib.Current;
import com.teltavio.calendar.corelib.EkadashiFast;
import com.teltavio.calendar.corelib.EkadashiFastFactory;
import com.teltavio.calendar.corelib.LocationUtils;
import com.teltavio.calendar.corelib.LunarCalendar;
import com.teltavio.calendar.corelib.SolarDay;
import com.mhuss.AstroLib.AstroDate;

import java.time.LocalDate;

public class Calculate {

    /**
     * Computes each cache entry only while its slot is still null, so repeated calls for the same
     * masa do no further work. mS must lie in 1..masaCount, and iLYear1 and iLYear2 within the
     * fast array's length.
     */
    public static void ensureArraysFilled(int mS, int iLYear1, int iLYear2) {
        if(Current.solarDayAmavasyaArray_[mS - 1] == null) {
            SolarDay amDay = Current.chandravarsha.getTithiDate(mS, 15, 0);
            Current.solarDayAmavasyaArray_[mS - 1] = amDay;
        }
        if(Current.solarDayPurnimaArray_[mS - 1] == null) {
            SolarDay pDay = Current.chandravarsha.getTithiDate(mS, 30, 0);
            Current.solarDayPurnimaArray_[mS - 1] = pDay;
        }
        // Each stored fast has already had updateWindow called on it.
        if(Current.fastEkadashiArray_[iLYear1 - 1] == null) {
            EkadashiFast efi = EkadashiFastFactory.create(iLYear1);
            efi.updateWindow();
            Current.fastEkadashiArray_[iLYear1 - 1] = efi;
        }
        if(Current.fastEkadashiArray_[iLYear2 - 1] == null) {
            EkadashiFast efi = EkadashiFastFactory.create(iLYear2);
            efi.updateWindow();
            Current.fastEkadashiArray_[iLYear2 - 1] = efi;
        }
    }

    public static void calculateAllArrays() {
        for(int mS = 1; mS <= Current.chandravarsha.masaCount; mS++) {

            // Masa mS owns fast entries 2mS-1 and 2mS; for example, mS=3 uses entries 5 and 6,
            // which are array slots 4 and 5.
            int iLYear2 = mS * 2;
            int iLYear1 = iLYear2 - 1;

            ensureArraysFilled(mS, iLYear1, iLYear2);
            Util.fillLocalDateForLunar123EventsInMasaVISIBLE (mS, iLYear1, iLYear2);
        }
    }

    public static void calculateLunarEventArrays(int mS1, int mS2) {
        // Clamps the range to 1..masaCount; if mS1 ends up above mS2, the loop does nothing.
        if(mS1 < 1) mS1 = 1;
        if(mS2 > Current.chandravarsha.masaCount) mS2 = Current.chandravarsha.masaCount;

        for(int mS = mS1; mS <= mS2; mS++) {

            int iLYear2 = mS * 2;
            int iLYear1 = iLYear2 - 1;

            ensureArraysFilled(mS, iLYear1, iLYear2);
            Util.fillLocalDateForLunar123EventsInMasaVISIBLE (mS, iLYear1, iLYear2);
        }
    }
    public static void calculateSolarDayForMyEvent(AbstractEvent event){
        // Only lunar events need masa data, and only the event's own masa is computed.
        if(event.lunar()) {
            int mS = event.getM();
            calculateLunarEventArrays(mS, mS);
        }
    }

    public static void prepareEventArraysForPosition (int posn, int month, int year)
    {
        // Julian days of the first of this month and the first of the next; the masas they fall in
        // bound the range to fill.
        double jd1 = AstroDate.jd(new AstroDate(1, month, year, 0));
        double jd2 = AstroDate.jd(new AstroDate(1, month+1, year, 0));
        int mS1 = Current.chandravarsha.findMasaIndex(jd1);
        int mS2 = Current.chandravarsha.findMasaIndex(jd2);

        calculateLunarEventArrays (mS1, mS2);

        // flags[posn] is keyed by position alone, so once it is set, later calls for that position
        // still fill the caches above but add no dates, whatever month is passed.
        if(!LocationUtils.flags[posn])  { // not yet calculated for this position
            // When the whole month maps to masa 1, the day before the range start is also added to
            // datePurnimaArray_.
            if(mS1 == 1 && mS2 == 1) {
                // Adding 0.5 turns the noon-based Julian day into the calendar date that starts at
                // midnight.
                AstroDate ad = new AstroDate(LunarCalendar.rangeStartJd + 0.5);
                // day before the range start
                LocalDate ld = LocalDate.of(ad.year, ad.month, ad.day).minusDays(1);
                if(!Current.datePurnimaArray_.contains(ld))
                    Current.datePurnimaArray_.add(ld);
            }
            for(int i = mS1; i <= mS2; i++) {
                int iLYear1 = i * 2 - 1;
                // Each masa also pulls in its neighbours' days; any j outside 1..masaCount is
                // skipped, so i=1 reads only masas 1 and 2.
                for(int j = i - 1; j <= i + 1; j++) {
                    LocalDate ld = null;
                    if( (j < 1) || (j > Current.chandravarsha.masaCount) )
                        continue;
                    SolarDay sDay = Current.solarDayAmavasyaArray_[j - 1];
                    if(sDay != null) {
                        AstroDate ad = new AstroDate(sDay.longSunriseJd() + 0.5);
                        ld = LocalDate.of(ad.year, ad.month, ad.day);
                        // The contains check keeps each date only once across masas and repeated
                        // calls.
                        if(!Current.dateAmavasyaArray_.contains(ld))
                            Current.dateAmavasyaArray_.add(ld);
                    }
                    sDay = Current.solarDayPurnimaArray_[j - 1];
                    if(sDay != null) {
                        AstroDate ad = new AstroDate(sDay.longSunriseJd() + 0.5);
                        ld = LocalDate.of(ad.year, ad.month, ad.day);
                            if(!Current.datePurnimaArray_.contains(ld))
                                Current.datePurnimaArray_.add(ld);
                    }
                }
                // Slots iLYear1-1 and iLYear1 hold masa i's two fast entries, 2i-1 and 2i, as
                // filled by ensureArraysFilled; each one's start day goes into dateEkadashiArray_.
                if(Current.fastEkadashiArray_[iLYear1 - 1] != null) {
                    LocalDate ld = CalendarUtils.jdToLocalDate(Current.fastEkadashiArray_[iLYear1 - 1].startArc.jdMidnight);
                    if(!Current.dateEkadashiArray_.contains(ld))
                        Current.dateEkadashiArray_.add(ld);
                }
                if(Current.fastEkadashiArray_[iLYear1] != null) {
                    LocalDate ld = CalendarUtils.jdToLocalDate(Current.fastEkadashiArray_[iLYear1].startArc.jdMidnight);
                    if(!Current.dateEkadashiArray_.contains(ld))
                        Current.dateEkadashiArray_.add(ld);
                }
            }
            LocationUtils.flags[posn] = true;  // done for this position
        }
    }
}
