/*
 * Computes sunrise, sunset and an approximate noon as fractions of a day after a given midnight
 * Julian day, for either a fixed location or the current location. The constructor picks the
 * coordinates and time zone correction, asks CalendarUtils.computeSunData for rise and set, and
 * falls back to nearby days when an event is missing. It then folds the times into one day,
 * derives noon, keeps the raw times, may replace rise and set with a fixed twelve-hour day around
 * noon, and picks a sunrise correction. longSunriseJd, shortSunriseFraction and logDetails read
 * these fields after construction.
 */
package com.teltavio.calendar.corelib;

import android.util.Log;

import astro.Angle;
import astro.ArcBounds;
import astro.Coordinates;

// Model a local solar day.
public class SolarDay {
    final public int primeLocationIndex;
	public double latitude = 0.0;
	public double longitude = 0.0;
	public Coordinates geoPosition = null;
	/**
	 * A fraction of a day: 0.22916666666666666 is 5.5 hours.
	 */
	public double tzCorrection = 0.0; // days
	public double jdMidnight = 0.0;
	public double sunriseCorrection = 0.0;
	public double riseSunRaw = 0, setSunRaw = 0;
	public double riseSun = 0, setSun = 0;
	public double noon = 0;
	/**
	 * Holds the last computeSunData result, which after a set retry may be for another day than
	 * the one riseSun came from.
	 */
	public ArcBounds riseSetResult = new ArcBounds();

	// Location index 1 uses a fixed location and time zone; any other index uses the current location.
	public SolarDay(int prime_location_index, double jdMidnight_)
	{
		this.primeLocationIndex = prime_location_index;
		jdMidnight = jdMidnight_;

		switch (prime_location_index)
		{
		case 1:
			latitude = 23.424267;
			longitude = 88.389694;
			tzCorrection = 0.22916666666666666; // in days
			break;

		default:
			// Current.latitude and Current.longitude are strings; a value that is not a number
			// makes parseDouble throw here.
			latitude = Double.parseDouble(Current.latitude);
			longitude = Double.parseDouble(Current.longitude);
			tzCorrection = Current.jdCorrectionTZ;
			break;
		}

		geoPosition = new Coordinates(
				new Angle(latitude),
				new Angle(longitude));

		// Retry on nearby days when no rise was found
		riseSetResult = CalendarUtils.computeSunData(jdMidnight_, geoPosition);
		// Days are tried in the order +1, -1, +3, -3; each check runs, but once a rise is found
		// the later ones are skipped.
		if (riseSetResult.rise == -1) {
			riseSetResult = CalendarUtils.computeSunData(jdMidnight_ + 1, geoPosition);
		}
		if (riseSetResult.rise == -1) {
			riseSetResult = CalendarUtils.computeSunData(jdMidnight_ - 1, geoPosition);
		}
		if (riseSetResult.rise == -1) {
			riseSetResult = CalendarUtils.computeSunData(jdMidnight_ + 3, geoPosition);
		}
		if (riseSetResult.rise == -1) {
			riseSetResult = CalendarUtils.computeSunData(jdMidnight_ - 3, geoPosition);
		}
		// The rise is read before the set retries, because those can replace riseSetResult.
		riseSun = riseSetResult.rise;
		if (riseSun > 1) riseSun -= 1;
		// When riseSun plus tzCorrection passes 1, the net effect is one day less: 0.9 with 0.229
		// gives 1.129, so riseSun becomes -0.1.
		if (riseSun + tzCorrection > 1) riseSun = (riseSun + tzCorrection) - tzCorrection - 1;

		// Retry on nearby days when no set was found
		if (riseSetResult.set == -1) {
			riseSetResult = CalendarUtils.computeSunData(jdMidnight_ + 1, geoPosition);
			if (riseSetResult.set == -1) {
				riseSetResult = CalendarUtils.computeSunData(jdMidnight_ - 1, geoPosition);
				if (riseSetResult.set == -1) {
					riseSetResult = CalendarUtils.computeSunData(jdMidnight_ + 3, geoPosition);
					if (riseSetResult.set == -1) {
						riseSetResult = CalendarUtils.computeSunData(jdMidnight_ - 3, geoPosition);
					}
				}
			}
		}
		setSun = riseSetResult.set;
		if (setSun > 1) setSun -= 1;
		if (setSun + tzCorrection > 1) setSun = (setSun + tzCorrection) - tzCorrection - 1;

		// noon = the halfway point  between sunrise and sunset (approximately)
		noon = setSun > riseSun ? (setSun + riseSun) / 2 : (setSun + 1 + riseSun) / 2;

		// The raw times are saved before the optional override below, so they always keep the
		// computed rise and set.
		riseSunRaw = riseSun;
		setSunRaw = setSun;

		if (Current.CalculationsAlgorithmCelestial) {
			// This mode swaps the computed times for a twelve-hour day centred on noon.
			riseSun = noon - 0.25;
			setSun = noon + 0.25;
		}

		// Indices 1, 2 and 3 share a fixed correction; every other index derives it from the time
		// zone and the sunrise moment.
		if (prime_location_index == 1 || prime_location_index == 2 || prime_location_index == 3)
			sunriseCorrection = 0.22916666666666666; // 5.5 / 24 days or 5.5 h
		else
			sunriseCorrection = LunarCalendar.adjustForDst(tzCorrection, jdMidnight_ + riseSun);
	}

	public final double longSunriseJd()
	{
		// An absolute Julian day: midnight plus the day fraction plus the correction.
		return jdMidnight + riseSun + sunriseCorrection;
	}

	public final double shortSunriseFraction() {
		double val = riseSun + sunriseCorrection;
		// Wrap into the range 0..1
		if (val > 1) {
			// Only one wrap is applied, so this keeps values that start between -1 and 2 inside 0
			// to 1: 0.9 + 0.229 = 1.129 becomes 0.129.
			val -= 1;
		}
		if (val < 0) {
			val += 1;
		}
		return val;
	}

	// Dump log info about solar calculations.
	public final void logDetails() {

		double print_cpStart_ = jdMidnight;

		Log.e("SolarDay", "print(): SolarDay : " + print_cpStart_ + " -------------------------------------------------------------");
		System.out.println("3> calculateRiseSetSun(): " + CommonUtils.formatTimeOfDay(riseSun) + " " + String.valueOf(riseSun));

		System.out.println("prime_location_index = " + primeLocationIndex);

		System.out.println("riseSun_ = " + CommonUtils.formatTimeOfDay(riseSun) + " " + String.valueOf(riseSun));
		System.out.println("setSun_  = " + CommonUtils.formatTimeOfDay(setSun) + " " + String.valueOf(setSun));
		System.out.println("noon_    = " + CommonUtils.formatTimeOfDay(noon));
		CalendarUtils.printDateTime("jdMidnight start      : ", print_cpStart_);
		print_cpStart_ += riseSun;
		CalendarUtils.printDateTime("jdMidnight_ + riseSun_: " + String.valueOf(riseSun), print_cpStart_);
		CalendarUtils.printDateTime("     LONG   sunrise LT: ", longSunriseJd());

		System.out.println("  sum sunrise LT: = " + CommonUtils.formatTimeOfDay(riseSun + sunriseCorrection));
		System.out.println("short sunrise LT: = " + CommonUtils.formatTimeOfDay(shortSunriseFraction()));
		System.out.println("short sunrise   : = " + CommonUtils.formatTimeOfDay(riseSun));
		// This line shows the shared Current.jdCorrectionTZ, which can differ from this instance's
		// tzCorrection when the fixed location was chosen.
		System.out.println("Current.jdCorrectionTZ" + " = " + CommonUtils.formatTimeOfDay(Current.jdCorrectionTZ)
				+ ", jdCorrectionSunrize_ = " + CommonUtils.formatTimeOfDay(sunriseCorrection)
				+ " (" + (sunriseCorrection * 24) + ")");
		Log.e("SolarDay", "Current.jdCorrectionTZ = " + String.format("%+.1f", Current.jdCorrectionTZ * 24));

		Log.e("SolarDay", "print(): SolarDay ------------------------------------------------------------- END");
	}
}
