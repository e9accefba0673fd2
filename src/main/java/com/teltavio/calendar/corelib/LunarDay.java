package com.teltavio.calendar.corelib;

import com.mhuss.AstroLib.AstroDate;

import astro.SolarPosition;
import com.teltavio.calendar.corelib.CommonUtils;

import java.time.LocalDate;

/**
 * Tithi, nakshatra and weekday for one civil date, computed from the Julian day at 00:00 of that
 * date.
 */
public final class LunarDay {

 public final int tithiOffset;
 public final int masaNumber;
 public int tithiIndex = -1;   // -1 -- not found
 public int tithiNumber;
 public boolean isShuklaPaksha;
 
 public boolean hasAlternateTithi = false;
 public int alternateTithiIndex = -1;
 public int alternateTithiNumber;
 public boolean isAlternateShukla;
 
 public int nakshatraIndex;
 
 public int sunriseTithiIndex;
 public int sunsetTithiIndex;
 public int weekday;

 public LocalSolarDay solarDay = null;

 
 
 /**
  * When requiresNothingMorePainfullySlow is true, work stops after the tithi numbers. solarDay
  * then stays null, and nakshatraIndex and weekday stay 0.
  */
 public LunarDay(int day, int month, boolean requiresNothingMorePainfullySlow, int year) {
		double jdMidnight__ = AstroDate.jd(new AstroDate(year, month, day, 0, 0, 0));

		tithiOffset = Current.chandravarsha.yearNumber;
		Masa m = Current.chandravarsha.findMasaAt(jdMidnight__, false);
		masaNumber = m.getNumber();
		tithiIndex = m.getTithiIntForJdMidnight(jdMidnight__, false);
		// A negative index means no tithi was found. All later fields keep their defaults.
		if (tithiIndex < 0 ) {
			return;
		}
		tithiNumber = Current.chandravarsha.adjustMonthForAdhika(masaNumber - 1, tithiIndex, false) + 1;
		// Indexes 0–14 fall in the first half of the month, and 15 and above in the second.
		isShuklaPaksha = (tithiIndex < 15) ? true : false;

		// At the prime location, a second tithi is computed with the alternate flag set.
		Masa m1 = m;
		if(Current.chandravarsha.isPrimeLocation) {
			hasAlternateTithi = true;
			m1 = Current.chandravarsha.findMasaAt(jdMidnight__, true);
			int alternateMasaNumber = m1.getNumber();
			alternateTithiIndex = m1.getTithiIntForJdMidnight(jdMidnight__, true);
			// On the year's first day the prime location's tithi can still belong to the year before.
			if (alternateTithiIndex < 0 ) {
				hasAlternateTithi = false;
			} else {
				alternateTithiNumber = Current.chandravarsha.adjustMonthForAdhika(alternateMasaNumber - 1, alternateTithiIndex, false) + 1;
				isAlternateShukla = (alternateTithiIndex < 15) ? true : false;
			}
		}
		if(requiresNothingMorePainfullySlow) return;
		
		if (m.arrTithi[tithiIndex] == null) {
			Current.chandravarsha.ensureTithi(masaNumber, tithiIndex + 1);
		}

		if(hasAlternateTithi && m1.arrTithi[alternateTithiIndex] == null) {
			Current.chandravarsha.ensureTithi(m1.getNumber(), alternateTithiIndex + 1);
		}

		solarDay = new LocalSolarDay(jdMidnight__);

		// Sidereal longitude (body 10) at sunrise
		double riseLocalTime = solarDay.jdMidnight + solarDay.riseSun;
		double moonPrasad = Math.toDegrees(new SolarPosition(10, riseLocalTime, solarDay.geoPosition).eclipticLongitude(10, riseLocalTime)) - Current.CalculationsAlgorithmAyanamsha;
		// 13.3333333° is 360/27, so the index runs from 0 to 26. For example, 100° / 13.333 = 7.5,
		// which floors to 7.
		nakshatraIndex = (int)Math.floor(CommonUtils.normalizeDegrees(moonPrasad) / 13.3333333);

		// Sidereal longitude (body 0) at sunrise
		riseLocalTime = solarDay.jdMidnight + solarDay.riseSun;
		double sunPrasad = Math.toDegrees(new SolarPosition(0, riseLocalTime, solarDay.geoPosition).eclipticLongitude(0, riseLocalTime)) - Current.CalculationsAlgorithmAyanamsha;
		sunriseTithiIndex = (int)Math.floor(CommonUtils.normalizeDegrees(moonPrasad + sunPrasad) / 13.3333333);
		sunsetTithiIndex = (int)Math.floor(CommonUtils.normalizeDegrees(moonPrasad - sunPrasad) / 6);


		double jdDayBeginning = solarDay.longSunriseJd() + 1;
		// The result lies in 0..6 for any positive Julian day.
		weekday = (int)Math.ceil(jdDayBeginning) % 7;


	}

 public final String pakshaName(boolean getAlternateFlag) {
  if(getAlternateFlag) {
			return isAlternateShukla ? "Krishna" : "Gaura";
  } else {
            return isShuklaPaksha ? "Krishna" : "Gaura";
        }
    }

		   // "*" if the day of month is one day after the date, "**" if two days after
		   public static String duplicateDayMarker(LocalDate date, int tithiDayOfMonth) {
			   if (date.plusDays(1).getDayOfMonth() == tithiDayOfMonth) {
				   return "*";
			   } else if (date.plusDays(2).getDayOfMonth() == tithiDayOfMonth) {
				   return "**";
    }
			   return "";
}
}
