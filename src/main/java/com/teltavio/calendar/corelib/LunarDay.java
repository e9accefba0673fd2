/*
 * Derives the lunar attributes of one civil date from the shared Current.chandravarsha: the month
 * and tithi at that date's midnight Julian day, and optionally a second reading for the prime
 * location. With the fast flag set it stops after the tithi. Otherwise it makes sure the tithi
 * data exist, builds a LocalSolarDay, and takes nakshatra, yoga and karana from the sidereal
 * longitudes of moon and sun at sunrise, plus a weekday number from the sunrise Julian day. When
 * no tithi is found it returns at once, leaving the later fields at their defaults and solarDay
 * null.
 */
package com.teltavio.calendar.corelib;

import com.mhuss.AstroLib.AstroDate;

import astro.SolarPosition;

import java.time.LocalDate;

public final class LunarDay {

 public final int gaurabdaYear;
 public final int masaNumber;
 public int tithiIndex = -1;   // -1 -- not found
 public int masaNameNumber;
 public boolean isKrishnaPaksha;
 
 public boolean hasAlternateTithi = false;
 public int alternateTithiIndex = -1;
 public int alternateMasaNameNumber;
 public boolean isAlternateKrishna;
 
 public int nakshatraIndex;
 
 public int yogaIndex;
 public int karanaIndex;
 public int weekday;

 /**
  * Set only on the full path, after the early returns, so it is null for fast or unmatched days.
  */
 public LocalSolarDay solarDay = null;

 
 
 public LunarDay(int year, int month, boolean requiresNothingMorePainfullySlow, int day) {
		// Midnight at the start of the given day, built with hours, minutes and seconds all zero.
		double jdMidnight__ = AstroDate.jd(new AstroDate(day, month, year, 0, 0, 0));

		gaurabdaYear = Current.chandravarsha.yearNumber;
		Masa m = Current.chandravarsha.findMasaAt(jdMidnight__, false);
		masaNumber = m.getNumber();
		tithiIndex = m.getTithiIntForJdMidnight(jdMidnight__, false);
		if (tithiIndex < 0 ) {
			return;
		}
		// The 1-based month number is made 0-based for adjustMonthForAdhika, and one is added back
		// to the result.
		masaNameNumber = Current.chandravarsha.adjustMonthForAdhika(masaNumber - 1, tithiIndex, false) + 1;
		// Tithi indices below 15 count as Krishna: an index of 3 gives Krishna and 20 gives Gaura,
		// as pakshaName reports.
		isKrishnaPaksha = tithiIndex < 15;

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
				alternateMasaNameNumber = Current.chandravarsha.adjustMonthForAdhika(alternateMasaNumber - 1, alternateTithiIndex, false) + 1;
				isAlternateKrishna = alternateTithiIndex < 15;
			}
		}
		if(requiresNothingMorePainfullySlow) return;
		
		// ensureTithi takes a 1-based tithi number, hence tithiIndex + 1; it is called only when
		// the slot is still null.
		if (m.arrTithi[tithiIndex] == null) {
			Current.chandravarsha.ensureTithi(masaNumber, tithiIndex + 1);
		}

		if(hasAlternateTithi && m1.arrTithi[alternateTithiIndex] == null) {
			Current.chandravarsha.ensureTithi(m1.getNumber(), alternateTithiIndex + 1);
		}

		solarDay = new LocalSolarDay(jdMidnight__);

		// Sidereal longitude (body 10) at sunrise
		double riseLocalTime = solarDay.jdMidnight + solarDay.riseSun;
		double moonPrasad = Math.toDegrees(new SolarPosition(SolarPosition.MOON, riseLocalTime, solarDay.geoPosition).eclipticLongitude(SolarPosition.MOON, riseLocalTime)) - Current.CalculationsAlgorithmAyanamsha;
		// Degrees are cut into 27 parts of 13.3333333 each: a sidereal longitude of 100 degrees
		// gives floor(7.5) = 7.
		nakshatraIndex = (int)Math.floor(CommonUtils.normalizeDegrees(moonPrasad) / 13.3333333);

		// Sidereal longitude (body 0) at sunrise
		riseLocalTime = solarDay.jdMidnight + solarDay.riseSun;
		double sunPrasad = Math.toDegrees(new SolarPosition(0, riseLocalTime, solarDay.geoPosition).eclipticLongitude(0, riseLocalTime)) - Current.CalculationsAlgorithmAyanamsha;
		// Yoga uses the same 27 parts on the sum of both longitudes; karana divides their
		// difference by 6, giving 0 to 59 for angles in 0 to 360.
		yogaIndex = (int)Math.floor(CommonUtils.normalizeDegrees(moonPrasad + sunPrasad) / 13.3333333);
		karanaIndex = (int)Math.floor(CommonUtils.normalizeDegrees(moonPrasad - sunPrasad) / 6);


		double jdDayBeginning = solarDay.longSunriseJd() + 1;
		// The sunrise Julian day plus one is rounded up and taken mod 7: 2460000.3 becomes
		// 2460001, which gives 5.
		weekday = (int)Math.ceil(jdDayBeginning) % 7;


	}

 public final String pakshaName(boolean getAlternateFlag) {
  if(getAlternateFlag) {
			return isAlternateKrishna ? "Krishna" : "Gaura";
  } else {
            return isKrishnaPaksha ? "Krishna" : "Gaura";
        }
    }

		   // "*" if the day of month is one day after the date, "**" if two days after
		   public static String duplicateDayMarker(LocalDate date, int tithiDayOfMonth) {
			   // Works across month ends: for the last day of a month, a tithiDayOfMonth of 1
			   // gives "*".
			   if (date.plusDays(1).getDayOfMonth() == tithiDayOfMonth) {
				   return "*";
			   } else if (date.plusDays(2).getDayOfMonth() == tithiDayOfMonth) {
				   return "**";
    }
			   return "";
}
}
